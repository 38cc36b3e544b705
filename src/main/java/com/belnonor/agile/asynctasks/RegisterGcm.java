/*
 * Makes sure a Google account id is known, then starts GCM registration. doInBackground returns
 * the id cached in default preferences or, if there is none, fetches it through the Sync API.
 * onPostExecute runs on the UI thread, caches the id and, when Play Services are available, starts
 * RegistrationIntentService.
 */
package com.belnonor.agile.asynctasks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.belnonor.agile.services.RegistrationIntentService;
import com.belnonor.sync.backend.sync.Sync;

import java.io.IOException;

public class RegisterGcm extends AsyncTask<Sync, Void, String> {
   private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
   private Context context;
   private static final String TAG = "RegisterGcm";

   public RegisterGcm(Context c) {
      context = c;
   }

   @Override
   protected String doInBackground(Sync... params) {
      // Callers must pass at least one Sync to execute; only the first is used, and an empty array
      // throws.
      Sync api = params[0];
      final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
      String userId = preferences.getString("google_account_id",null);
      if (userId == null) {
         try {
            // This network call is why the lookup runs in the background; an IOException leaves
            // userId null.
            userId = api.getUserInfo().execute().getUserId();
         } catch (IOException e) {
            Log.v(TAG, "could not get user info");
            userId = null;
         }
      }
      return userId;
   }

   @Override
   protected void onPostExecute(String userId) {
      // A null id from a failed lookup skips both the cache write and registration.
      if (userId != null) {

         PreferenceManager.getDefaultSharedPreferences(context).edit().putString("google_account_id", userId).apply();

         if (checkPlayServices()) {
            Log.v(TAG,"registering gcm");
            Intent intent = new Intent(context, RegistrationIntentService.class);
            context.startService(intent);
         }

      }

   }

   private boolean checkPlayServices() {
      final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
      final int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
      // Any result other than SUCCESS returns false; only errors the user cannot resolve are
      // logged.
      if (resultCode != ConnectionResult.SUCCESS) {
         if (!apiAvailability.isUserResolvableError(resultCode)) {
            Log.i(TAG, "This device is not supported.");
         }
         return false;
      }
      return true;
   }

}
