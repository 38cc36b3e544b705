package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

/**
 * Stand-in for Google Play services' GoogleSignInResult, which is not served here. Sign-in goes
 * through Android's account chooser instead, so nothing produces a successful result.
 */
public class GoogleSignInResult {

    public boolean isSuccess() {
        return false;
    }

    public Account getSignInAccount() {
        return null;
    }
}
