/*
 * Stand-in for Play services' Task. Every stand-in task is complete when it is made (Tasks
 * forResult / forException), so a listener added to it is called at once, on the caller's thread.
 */
package com.google.android.gms.tasks;

public final class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (exception == null) listener.onSuccess(result);
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) listener.onFailure(exception);
        return this;
    }

    /**
     * The result, or the task's exception when it is of the given type; any other exception is
     * thrown wrapped in an IllegalStateException.
     */
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exception == null) return result;
        if (exceptionType.isInstance(exception)) throw exceptionType.cast(exception);
        throw new IllegalStateException(exception);
    }
}
