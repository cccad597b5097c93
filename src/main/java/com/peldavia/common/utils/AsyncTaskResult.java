package com.peldavia.common.utils;

/**
 * Result of an AsyncTask: either a value or the exception that stopped it.
 */
public class AsyncTaskResult<T> {

    private T result;
    private Exception error;

    public AsyncTaskResult(T result) {
        this.result = result;
    }

    public AsyncTaskResult(Exception error) {
        this.error = error;
    }

    public T getResult() {
        return result;
    }

    public Exception getError() {
        return error;
    }
}
