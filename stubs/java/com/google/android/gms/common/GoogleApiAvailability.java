package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' GoogleApiAvailability, which is not served here. The
 * stand-ins in this tree take the place of the services, so they always count as present.
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * No error can occur here, so none is resolvable by the user.
     */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }
}
