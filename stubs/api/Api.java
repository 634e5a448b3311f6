// Stand-in for Google Play services' Api descriptor type (name, client builder, client key),
// written for this project.
package api;

import android.content.Context;
import java.util.Objects;

import common.AnyClient;
import common.ClientSettings;

public final class Api {
    private final String name;
    private final AbstractClientBuilder clientBuilder;
    private final ClientKey clientKey;

    public Api(String name, AbstractClientBuilder clientBuilder, ClientKey clientKey) {
        this.name = Objects.requireNonNull(name, "name");
        this.clientBuilder = Objects.requireNonNull(clientBuilder, "clientBuilder");
        this.clientKey = Objects.requireNonNull(clientKey, "clientKey");
    }

    public String getName() {
        return name;
    }

    public ClientKey getClientKey() {
        return clientKey;
    }

    public AbstractClientBuilder getClientBuilder() {
        return clientBuilder;
    }

    /** Identifies the client an Api builds. */
    public static final class ClientKey {
    }

    /** Builds the client that talks to the host's service for an Api. */
    public abstract static class AbstractClientBuilder {
        public abstract AnyClient buildClient(Context context, ClientSettings settings);
    }
}
