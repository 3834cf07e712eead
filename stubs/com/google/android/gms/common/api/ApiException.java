/*
 * Stand-in for Play services' ApiException: a failed call with its status code (e.g. 8
 * INTERNAL_ERROR, 10 DEVELOPER_ERROR, 16 CANCELED, 12500 SIGN_IN_FAILED, 12501 SIGN_IN_CANCELLED).
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {

    private final int statusCode;

    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
