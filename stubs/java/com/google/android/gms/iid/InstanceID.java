package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' InstanceID (play-services-iid is not served here).
 * Messaging is a Google service that is not rebuilt: this keeps a generated instance id and
 * registration token in SharedPreferences, so the same ones come back until messaging is
 * unregistered.
 */
public class InstanceID {

    private static final String PREFS = "gms_messaging";
    private static final String KEY_ID = "instance_id";
    private static final String KEY_TOKEN = "token";

    private final SharedPreferences preferences;

    private InstanceID(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getId() {
        return getOrCreate(KEY_ID);
    }

    /**
     * The sender and scope are not checked: one token stands for this instance.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        return getOrCreate(KEY_TOKEN);
    }

    private String getOrCreate(String key) {
        String value = preferences.getString(key, null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            preferences.edit().putString(key, value).commit();
        }
        return value;
    }
}
