package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult, which is not served here: only the
 * SUCCESS status code.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
}
