// Stand-in for Google Play services' GoogleApi base type (entry point that runs API calls),
// written for this project.
package api;

import android.content.Context;
import java.util.Objects;

import com.google.android.gms.common.api.internal.TaskApiCall;

import common.AnyClient;
import common.ClientSettings;
import tasks.Task;
import tasks.TaskCompletionSource;

public abstract class GoogleApi {
    private final Context context;
    private final Api api;
    private final ClientSettings clientSettings;

    protected GoogleApi(Context context, Api api, ClientSettings clientSettings, Settings settings) {
        this.context = context;
        this.api = Objects.requireNonNull(api, "api");
        this.clientSettings = clientSettings;
        Objects.requireNonNull(settings, "settings");
    }

    /**
     * Builds a client through the Api's client builder, runs the call's RemoteCall with that
     * client and a fresh TaskCompletionSource, and returns that source's Task. An exception from
     * the RemoteCall propagates to the caller.
     */
    protected final <R> Task<R> doWrite(TaskApiCall<R> call) {
        AnyClient client = api.getClientBuilder().buildClient(context, clientSettings);
        TaskCompletionSource<R> source = new TaskCompletionSource<>();
        call.getRemoteCall().accept(client, source);
        return source.getTask();
    }

    /** Per-instance options of a GoogleApi. */
    public static final class Settings {
        public static final Settings DEFAULT_SETTINGS = new Settings();
    }
}
