package app.telemetry;

import common.TelemetryData;

/** The telemetry service of the Play services host, as seen by this app. */
public interface TelemetryService {
    void logTelemetry(TelemetryData data);
}
