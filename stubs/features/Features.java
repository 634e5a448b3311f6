// Stand-in for Google Play services' feature constants type (names of service features),
// written for this project.
package features;

public final class Features {
    public static final String TELEMETRY = "CLIENT_TELEMETRY";

    private Features() {
    }
}
