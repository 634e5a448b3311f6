// Stand-in for the Flutter engine's activity-aware plug-in interface, written for this project:
// d attaches to an activity, f detaches for a configuration change, h reattaches after it, b
// detaches.
package h6;

public interface a_2 {
	void d(c_2 binding);

	void f();

	void h(c_2 binding);

	void b();
}
