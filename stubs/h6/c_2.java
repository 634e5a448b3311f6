// Stand-in for the Flutter engine's activity binding, written for this project: c adds a
// permission-result listener, f gives the Activity.
package h6;

import android.app.Activity;

import p6.p_2;

public interface c_2 {
	void c(p_2 listener);

	Activity f();
}
