// Stand-in for Google Play services' TaskCompletionSource type (the producer side of a Task),
// written for this project.
package tasks;

public final class TaskCompletionSource<T> {
    private final Task<T> task = new Task<>();

    public Task<T> getTask() {
        return task;
    }

    /** Completes the task with the result; throws IllegalStateException if already complete. */
    public void setResult(T result) {
        task.complete(result);
    }
}
