/*
 * When the instance ID token is refreshed, starts RegistrationIntentService to handle the new
 * token.
 */
package com.belnonor.agile.services;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;

public class IDListenerService extends InstanceIDListenerService {
	 private static final String TAG = "IDListenerService";

	    @Override
	    public void onTokenRefresh() {
	        Log.v(TAG, "tokenRefresh");
	        Intent intent = new Intent(this, RegistrationIntentService.class);
	        startService(intent);
	    }
}
