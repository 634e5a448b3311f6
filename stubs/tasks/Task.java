// Stand-in for Google Play services' Task type (the pending result of an API call), written for
// this project.
package tasks;

public final class Task<T> {
    private boolean complete;
    private T result;

    Task() {
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    /** The result; throws IllegalStateException while the task is not complete. */
    public synchronized T getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        return result;
    }

    synchronized void complete(T value) {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
        result = value;
        complete = true;
    }
}
