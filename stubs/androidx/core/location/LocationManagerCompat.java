// Stand-in for androidx.core's LocationManagerCompat, written for this project (androidx is not
// served by the registries here): hands on to the framework's LocationManager.
package androidx.core.location;

import android.location.LocationManager;

public class LocationManagerCompat {
	public static boolean isLocationEnabled(LocationManager manager) {
		return manager.isLocationEnabled();
	}
}
