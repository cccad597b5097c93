/*
 * Checked parse-failure exception; each constructor also writes its message to the shared log.
 */
package com.peldavia.networkingrework.exception;

import com.peldavia.common.logging.Logs;

public class ParseException extends Exception {

    public ParseException(String msg) {
        super(msg);
        // Logged at construction, so every ParseException created is logged, whether or not it is
        // ever thrown.
        Logs.getInstance().createLog(msg);
    }

    public ParseException(String msg, Exception innerException) {
        super(msg, innerException);
        Logs.getInstance().createLog(msg);
    }

}
