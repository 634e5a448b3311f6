// Stand-in for androidx.core's ActivityCompat, written for this project (androidx is not served
// by the registries here): hands the request on to the framework's Activity.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
