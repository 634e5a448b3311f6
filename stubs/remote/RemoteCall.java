// Stand-in for Google Play services' RemoteCall type (the body of an API call, run with a client
// and a TaskCompletionSource), written for this project.
package remote;

public interface RemoteCall {
    void accept(Object client, Object taskCompletionSource);
}
