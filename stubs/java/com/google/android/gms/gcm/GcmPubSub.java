package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Google Play services' GcmPubSub (play-services-gcm is not served here). Messaging
 * is a Google service that is not rebuilt: subscribed topics are recorded in SharedPreferences
 * ("gms_messaging", key "topics"), so a test can see the subscription.
 */
public class GcmPubSub {

    private static final String PREFS = "gms_messaging";
    private static final String KEY_TOPICS = "topics";

    private final SharedPreferences preferences;

    private GcmPubSub(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        Set<String> topics = new HashSet<String>(preferences.getStringSet(KEY_TOPICS, new HashSet<String>()));
        topics.add(topic);
        preferences.edit().putStringSet(KEY_TOPICS, topics).commit();
    }

    public void unsubscribe(String registrationToken, String topic) throws IOException {
        Set<String> topics = new HashSet<String>(preferences.getStringSet(KEY_TOPICS, new HashSet<String>()));
        topics.remove(topic);
        preferences.edit().putStringSet(KEY_TOPICS, topics).commit();
    }
}
