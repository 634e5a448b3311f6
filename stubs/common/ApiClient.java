// Stand-in for Google Play services' telemetry API client type (TelemetryLoggingClient role),
// written for this project.
package common;

import tasks.Task;

public interface ApiClient {
    Task<Void> sendTelemetry(TelemetryData telemetryData);
}
