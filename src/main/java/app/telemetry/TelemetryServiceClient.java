package app.telemetry;

import common.AnyClient;

/** Client of the host's telemetry service; TelemetrySendCallback logs through it. */
public final class TelemetryServiceClient implements AnyClient {
    private final TelemetryService service;

    public TelemetryServiceClient(TelemetryService service) {
        this.service = service;
    }

    @Override
    public TelemetryService getService() {
        return service;
    }
}
