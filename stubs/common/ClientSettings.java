// Stand-in for Google Play services' client settings type (options given to an API client),
// written for this project.
package common;

public final class ClientSettings {
    private final String packageName;

    public ClientSettings(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
