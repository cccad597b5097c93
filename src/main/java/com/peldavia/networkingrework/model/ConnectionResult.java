/*
 * Two-value outcome of a connection attempt: success or failure.
 */
package com.peldavia.networkingrework.model;

public enum ConnectionResult {
    SUCCESS,
    FAIL
}
