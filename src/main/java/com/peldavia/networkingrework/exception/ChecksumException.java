/*
 * Checked exception carrying only a message, for checksum failures.
 */
package com.peldavia.networkingrework.exception;

public class ChecksumException extends Exception {
    public ChecksumException(String msg) {
        super(msg);
    }
}
