/*
 * Integer result codes returned by a key exchange.
 */
package com.peldavia.networkingrework.model;

public interface KeyExchangeResult {
    int RESULT_SUCCESS = 0;
    int RESULT_FAIL_PASSWORD = 1;
    int RESULT_FAIL_CONNECTION = 2;
}
