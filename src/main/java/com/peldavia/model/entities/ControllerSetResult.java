/*
 * Pairs a ControllerSetRequest with its outcome: either a success flag or a failure that carries
 * an exception. The exception constructor always sets result to false. The boolean constructor
 * leaves exception null, so a null exception alone does not mean the request succeeded.
 */
package com.peldavia.model.entities;

public class ControllerSetResult {
    private ControllerSetRequest request;
    private boolean result;
    private Exception exception;

    public ControllerSetResult(ControllerSetRequest request, boolean result) {
        this.request = request;
        this.result = result;
    }

    public ControllerSetResult(ControllerSetRequest request, Exception exception) {
        this.request = request;
        this.result = false;
        this.exception = exception;
    }

    public ControllerSetRequest getRequest() {
        return request;
    }

    public boolean isResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }

}
