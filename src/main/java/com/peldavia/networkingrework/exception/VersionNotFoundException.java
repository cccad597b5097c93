/*
 * Checked exception carrying only a message, for a version that is not found.
 */
package com.peldavia.networkingrework.exception;

public class VersionNotFoundException extends Exception {
    public VersionNotFoundException(String msg) {
        super(msg);
    }
}
