/*
 * Undoes GCM registration using the account id, token and device id kept in default preferences.
 * It unsubscribes the token from the account's topic, unregisters from GCM, clears the three keys
 * and passes the outcome to the listener.
 */
package com.belnonor.agile.asynctasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class UnregisterGcm extends AsyncTask<Void, Void, Boolean> {

   private static final String TAG = "UnregisterGcm";
   private Context context;
   private OnTaskCompleted<Boolean> listener;
   private SharedPreferences preferences;

   public UnregisterGcm(Context context, OnTaskCompleted<Boolean> listener) {
      this.context = context;
      this.listener = listener;
      this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
   }

   @Override
   protected Boolean doInBackground(Void... params) {
      GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
      GcmPubSub pubSub = GcmPubSub.getInstance(context);

      String googleId = preferences.getString("google_account_id", null);
      String token = preferences.getString("GCM_TOKEN", null);
      String deviceId = preferences.getString("DEVICE_ID", null);
      // Work happens only when all three keys are present; if any one is missing the task does
      // nothing and still reports true.
      if (googleId != null && token != null && deviceId != null) {
         try {
            Log.v(TAG, "unsubscribing token");
            Log.v(TAG, "googleId:" + googleId);
            pubSub.unsubscribe(token, "/topics/" + googleId);
            gcm.unregister();
            Log.v(TAG, "unregistered");
            // The keys are cleared only after both calls succeed, so a failed attempt keeps them
            // for another try.
            preferences.edit().remove("google_account_id").apply();
            preferences.edit().remove("GCM_TOKEN").apply();
            preferences.edit().remove("DEVICE_ID").apply();

            return true;
         } catch (IOException e) {
            Log.e(TAG, "could not unregister from gcm, got IOException:", e);
            return false;
         }
      }
      return true;
   }

   @Override
   public void onPostExecute(Boolean result) {
      // There is no null check here, so callers must supply a listener.
      listener.onTaskCompleted(result);
   }

}
