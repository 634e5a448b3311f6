// Stand-in for Google Play services' AnyClient type (a connected client of a host service),
// written for this project.
package common;

public interface AnyClient {
    /** The host service this client talks to. */
    Object getService();
}
