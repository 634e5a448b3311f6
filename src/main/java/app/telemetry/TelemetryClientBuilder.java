package app.telemetry;

import android.content.Context;

import api.Api;
import common.ClientSettings;
import common.HostTelemetryService;

/** Builds the TelemetryServiceClient that sends to the Play services host's telemetry service. */
public final class TelemetryClientBuilder extends Api.AbstractClientBuilder {
    @Override
    public TelemetryServiceClient buildClient(Context context, ClientSettings settings) {
        return new TelemetryServiceClient(HostTelemetryService::logTelemetry);
    }
}
