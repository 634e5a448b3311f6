// Stand-in for the Flutter engine's permission-result listener, written for this project.
package p6;

public interface p_2 {
	boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
