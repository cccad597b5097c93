/*
 * Immutable holder for the four strings of a login reply, namely status, message, credentials and
 * token, all set once in the constructor and read back through getters without checks.
 */
package com.peldavia.model.entities;

public class LoginResponse {
    private String status;
    private String message;
    private String credentials;
    private String token;

    public LoginResponse(String status, String message, String credentials, String token) {
        this.status = status;
        this.message = message;
        this.credentials = credentials;
        this.token = token;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getCredentials() {
        return credentials;
    }

    public String getToken() {
        return token;
    }
}
