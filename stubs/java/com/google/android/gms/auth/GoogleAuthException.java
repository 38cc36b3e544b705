package com.google.android.gms.auth;

/**
 * Stand-in for Google Play services' GoogleAuthException, which is not served here. The token
 * stand-in never throws it; google-api-client-android catches it.
 */
public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
