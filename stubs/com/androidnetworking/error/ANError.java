// Stand-in for Fast Android Networking's error: code is the HTTP status, or 0 without a response.
package com.androidnetworking.error;

public class ANError extends Exception {
    private final int myErrorCode;

    public ANError(int errorCode) {
        super("HTTP " + errorCode);
        myErrorCode = errorCode;
    }

    public int getErrorCode() {
        return myErrorCode;
    }
}
