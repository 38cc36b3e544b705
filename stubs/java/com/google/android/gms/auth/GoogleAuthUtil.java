package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for Google Play services' GoogleAuthUtil, which is not served here. Sign-in is a Google
 * service that is not rebuilt: the token it hands out simply names the account, so the sync
 * backend stand-in can tell the user from the bearer token.
 */
public final class GoogleAuthUtil {

    /** A token is this prefix followed by the account name. */
    private static final String TOKEN_PREFIX = "stand-in-token:";

    private GoogleAuthUtil() {
    }

    /**
     * Returns the token for the account; the scope is not checked.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        return TOKEN_PREFIX + accountName;
    }

    /**
     * A token always names its account and never expires, so there is nothing to invalidate.
     */
    public static void invalidateToken(Context context, String token) {
    }
}
