// Stand-in for Google Play services' host-side telemetry logging service (receives client
// telemetry), written for this project.
package common;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class HostTelemetryService {
    private static final List<TelemetryData> RECEIVED = new ArrayList<>();

    private HostTelemetryService() {
    }

    /** Receives one TelemetryData and keeps it. */
    public static void logTelemetry(TelemetryData data) {
        Objects.requireNonNull(data, "data");
        synchronized (RECEIVED) {
            RECEIVED.add(data);
        }
    }

    /** A snapshot of every TelemetryData received so far, oldest first. */
    public static List<TelemetryData> received() {
        synchronized (RECEIVED) {
            return List.copyOf(RECEIVED);
        }
    }
}
