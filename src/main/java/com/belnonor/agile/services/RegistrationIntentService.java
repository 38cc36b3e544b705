/*
 * Runs on the IntentService worker thread, one intent at a time. It gets an instance-ID token for
 * the configured sender and subscribes that token to a topic named from the stored account id.
 * Only then does it save the token and the instance id to the default shared preferences, so a
 * failed token fetch or subscription stores nothing new.
 */
package com.belnonor.agile.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.belnonor.agile.R;

import java.io.IOException;

/**
 * Gets a messaging token, subscribes it to the signed-in user's topic and stores the token and the
 * device id under the keys UnregisterGcm reads back.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegistrationIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            GcmPubSub.getInstance(this).subscribe(token,
                    "/topics/" + preferences.getString("google_account_id", null), null);
            // Reached only after both network calls succeed; apply writes in the background, so
            // the values are visible in memory at once.
            preferences.edit().putString("GCM_TOKEN", token)
                    .putString("DEVICE_ID", instanceID.getId()).apply();
        } catch (IOException e) {
            // Failures are only logged at debug level; any token and device id stored earlier keep
            // their old values.
            Log.d(TAG, "registration failed", e);
        }
    }
}
