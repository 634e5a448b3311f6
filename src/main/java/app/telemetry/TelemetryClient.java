/*
 * Sends TelemetryData to a remote telemetry service as a write task. The static block builds one
 * Api, shared by every instance, from a new ClientKey and a TelemetryClientBuilder. sendTelemetry
 * wraps the data in a TelemetrySendCallback, tags the call with the telemetry feature and hands it
 * to doWrite. The returned Task completes when that callback sets its result.
 */
package app.telemetry;

import android.content.Context;

import com.google.android.gms.common.api.internal.TaskApiCall;

import features.Features;

import tasks.Task;

import api.Api;
import api.GoogleApi;

import common.ApiClient;
import common.ClientSettings;
import common.TelemetryData;

public final class TelemetryClient extends GoogleApi implements ApiClient {
    public static final int apiLevel;
    private static final Api.ClientKey clientKey;
    private static final Api telemetryApi;
    private static final Api.AbstractClientBuilder clientBuilder;

    static {
        apiLevel = 0;
        clientKey = new Api.ClientKey();
        clientBuilder = new TelemetryClientBuilder();
        telemetryApi = new Api("ClientTelemetry.API", clientBuilder, clientKey);
    }

    public TelemetryClient(Context context, ClientSettings clientSettings) {
        super(context, telemetryApi, clientSettings, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    @Override
    public final Task<Void> sendTelemetry(TelemetryData telemetryData) {
        TaskApiCall.Builder builder = TaskApiCall.builder();
        builder.setFeatures(Features.TELEMETRY);
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new TelemetrySendCallback(telemetryData));
        return doWrite(builder.build());
    }
}
