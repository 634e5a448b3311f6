// Stand-in for the Flutter engine's method call, written for this project: a the method name,
// b the decoded arguments.
package p6;

public final class j_2 {
	public final String a;
	public final Object b;

	public j_2(String method, Object arguments) {
		this.a = method;
		this.b = arguments;
	}
}
