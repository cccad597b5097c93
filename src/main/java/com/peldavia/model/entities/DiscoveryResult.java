/*
 * Wraps the outcome of a controller discovery: the list of controllers found, a RESULT_ status
 * code and, on failure, an error message. success() and fail() are the intended entry points. fail
 * replaces a null list with an empty one, so callers can iterate its result directly. success and
 * the public constructor keep the list as given, which may be null, and they leave errorMessage
 * null.
 */
package com.peldavia.model.entities;

import java.util.ArrayList;

public class DiscoveryResult {

    public static final int RESULT_OK = 0;
    public static final int RESULT_TIMOUT_ERROR = 1;
    public static final int RESULT_IO_ERROR = 2;
    public static final int RESULT_UNKNOWN_HOST = 3;
    public static final int RESULT_PARSE_ERROR = 4;


    private ArrayList<Controller> foundController;
    private int status;
    private String errorMessage;

    public static DiscoveryResult success(ArrayList<Controller> foundController) {
        return new DiscoveryResult(foundController, RESULT_OK);
    }

    /**
     * Any controllers passed in are kept alongside the error status and message.
     */
    public static DiscoveryResult fail(ArrayList<Controller> foundController, int status, String errorMessage) {
        if (foundController == null) {
            foundController = new ArrayList<>();
        }
        return new DiscoveryResult(foundController, status, errorMessage);
    }

    public DiscoveryResult(ArrayList<Controller> foundController, int status) {
        this.foundController = foundController;
        this.status = status;
    }

    private DiscoveryResult(ArrayList<Controller> foundController, int status, String errorMessage) {
        this.foundController = foundController;
        this.status = status;
        this.errorMessage = errorMessage;
    }

    public ArrayList<Controller> getFoundController() {
        return foundController;
    }

    public int getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
