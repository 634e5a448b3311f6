// Stand-in for Google Play services' TelemetryData type (one batch of client telemetry),
// written for this project.
package common;

import java.util.Objects;

public final class TelemetryData {
    private final int code;
    private final String message;

    public TelemetryData(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TelemetryData && code == ((TelemetryData) o).code
                && Objects.equals(message, ((TelemetryData) o).message);
    }

    @Override
    public int hashCode() {
        return 31 * code + Objects.hashCode(message);
    }
}
