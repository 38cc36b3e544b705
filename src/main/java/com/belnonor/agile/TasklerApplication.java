/*
 * Holds app-wide state shared by the screens: the current project id in the "com.belnonor.taskler"
 * preferences, the signed-in account name in the default preferences, a Google account credential,
 * and a sync service client. getSignedInAccount checks the stored name against the system sync
 * account, rebuilds the service when an account exists, and logs out when only the stored name
 * remains. logout chains two async tasks, a server purge and then a GCM unregister, and clears the
 * stored name and sync state only when both report success. Other methods query the content
 * provider for task counts and for rows marked dirty.
 */
package com.belnonor.agile;

import android.accounts.Account;
import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.belnonor.agile.Taskler.Tasks;
import com.belnonor.agile.asynctasks.OnTaskCompleted;
import com.belnonor.agile.asynctasks.PurgeServerDataTask;
import com.belnonor.agile.asynctasks.UnregisterGcm;
import com.belnonor.agile.listeners.LogoutListener;
import com.belnonor.agile.sync.AccountUtils;
import com.belnonor.sync.backend.sync.Sync;
import com.belnonor.sync.utils.SauceSync;

import org.apache.commons.lang3.mutable.MutableBoolean;

public class TasklerApplication extends Application {
    private static final String TAG = "TasklerApplication";
    public static final int DEFAULT_SELECTED_TAB = 0;
    public static final int TODO_SELECTED_TAB = 1;
    public static final int DOING_SELECTED_TAB = 2;
    public static final String GOOGLE_ACCOUNT_NAME = "google_account_name";
    public static final String GOOGLE_ACCOUNT_ID = "google_account_id";
    /**
     * The backend's root URL, kept in the default preferences; runs and tests point it at a local
     * backend.
     */
    public static final String BACKEND_ROOT_URL = "backend_root_url";
    /**
     * Used by hasDirty for the projects query, which only needs to know whether any row comes
     * back.
     */
    private static final String[] PROJECT_PROJECTION = new String[]{
            Tasks._ID, Tasks.PROJECT_DESCRIPTION};

    /**
     * This key lives in the "com.belnonor.taskler" preferences, not in the default preferences where
     * the account name is kept.
     */
    private final String CURRENT_PROJECT = "current_project_id";
    /**
     * Used by hasDirty for the tasks query.
     */
    public static final String[] TASKS_PROJECTION = new String[]{Taskler.Tasks._ID, Taskler.Tasks.DIRTY_COLUMN};
    /**
     * Mirrors the last value returned by getCurrentProjectId.
     */
    private int currentProjectId;
    /**
     * Opened in onCreate on the "com.belnonor.taskler" file; it holds the current project id.
     */
    SharedPreferences preferences;
    private SharedPreferences settings;
    private SharedPreferences syncSettings;
    /**
     * Created in onCreate; its account name is filled in by setSelectedAccountName.
     */
    private GoogleAccountCredential credential;
    /**
     * Null until getSignedInAccount finds an account, and rebuilt on every such call.
     */
    private Sync service;

    /**
     * Every other method reads these fields, so onCreate must run first; the platform calls it
     * before any activity can reach the application.
     */
    public void onCreate() {
        super.onCreate();
        preferences = getSharedPreferences("com.belnonor.taskler", MODE_PRIVATE);
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        credential = GoogleAccountCredential.usingAudience(this,
                "server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com");

    }

    public int getCurrentProjectId() {
        // A missing key reads as -1. The first call then stores 1 and returns 1, so later calls
        // read 1 from storage.
        int id = preferences.getInt(this.CURRENT_PROJECT, -1);
        if (id == -1) {
            Log.v(TAG, "there was no project set in shared preferences");
            preferences.edit().putInt(this.CURRENT_PROJECT, 1).commit();
            id = 1;
        }
        currentProjectId = id;
        return currentProjectId;
    }

    /**
     * This compares against the stored id, read again through getCurrentProjectId. A repeated id
     * returns true without writing.
     */
    public boolean setCurrentProject(int id) {
        if (id == getCurrentProjectId()) {
            return true;
        }
        Log.v(TAG, "setting current project" + id);
        // commit writes synchronously and returns whether the write succeeded. If nothing was
        // stored, the check above has already written 1, so setCurrentProject(1) returns true
        // without a second write.
        return preferences.edit().putInt(this.CURRENT_PROJECT, id).commit();
    }

    /**
     * The uri picks which list is counted. The projection is a count(*) aggregate, so the provider
     * is expected to return exactly one row, whose column 0 holds the count. Only rows in the
     * current project whose isDeleted is not 1 are counted.
     */
    public int getTaskCount(Uri uri) {
        Cursor cursor = getContentResolver().query(uri,
                new String[]{"count(*) AS count"},
                Tasks.PROJECT_ID + " = " + getCurrentProjectId() + " AND isDeleted != 1", null, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();

        return count;
    }

    public long getLastSyncedClientTime() {
        // Reads the same "com.belnonor.taskler" file that the preferences field holds, returning
        // -1 when no sync time has been stored.
        SharedPreferences settings = this.getSharedPreferences("com.belnonor.taskler", MODE_PRIVATE);
        long lastSyncedTime = settings.getLong("CLIENT_SYNCED_TIME", -1);

        return lastSyncedTime;
    }

    /**
     * The sync account is removed at once, before the async work starts; the stored name and sync
     * state are cleared later, only if both async steps succeed.
     */
    public void logout(final LogoutListener listener) {
        Log.v(TAG, "logged out, kick off logoout task");
        String currentSignedInName = this.settings.getString(GOOGLE_ACCOUNT_NAME, null);
        if (currentSignedInName != null) {
            AccountUtils.deleteSyncAccount(this, currentSignedInName);
        }

        // Final MutableBoolean holders let the anonymous callbacks record results in locals they
        // capture.
        final MutableBoolean purgeResult = new MutableBoolean(false);
        final MutableBoolean unregisterGcmResult = new MutableBoolean(false);
        new PurgeServerDataTask(this, new OnTaskCompleted<Boolean>() {
            @Override
            public void onTaskCompleted(Boolean output) {
                purgeResult.setValue(output);
                // The unregister task starts only after the purge callback fires, whatever the
                // purge result was; both results are checked together afterwards.
                new UnregisterGcm(TasklerApplication.this, new OnTaskCompleted<Boolean>() {
                    @Override
                    public void onTaskCompleted(Boolean output) {
                        unregisterGcmResult.setValue(output);
                        Log.v(TAG, "PURGE RESULT:" + String.valueOf(purgeResult));
                        // If either step fails, the stored account name and sync state are kept,
                        // the listener is not called and no toast appears.
                        if (purgeResult.getValue() && unregisterGcmResult.getValue()) {
                            Log.v(TAG, "logout worked");
                            SharedPreferences.Editor editor = settings.edit();
                            editor.remove(GOOGLE_ACCOUNT_NAME);
                            editor.commit();

                            SauceSync.resetSyncState(TasklerApplication.this);

                            if (listener != null) {
                                listener.onLoggedOut();
                            }
                            Toast.makeText(TasklerApplication.this, "Signed out", Toast.LENGTH_SHORT).show();

                        }
                    }
                }).execute();
            }
        }).execute();

    }

    /**
     * The system sync account decides the answer; the stored name and the credential are brought
     * into line with it.
     */
    public Account getSignedInAccount() {
        Account account = AccountUtils.getSyncAccount(this);

        Log.v(TAG, "account returned:" + account);
        if (account == null) {
            Log.v(TAG, "current account name:" + this.settings.getString(GOOGLE_ACCOUNT_NAME, null));
            // A stored name with no sync account means the state is stale, so logout runs; the
            // method still returns null.
            if (this.settings.getString(GOOGLE_ACCOUNT_NAME, null) != null) {
                // there is no sync account and a current signed in account - logout
                logout(null);
            }
        } else {
            Log.v(TAG, "account to be selected:" + account);
            // Writes the account name to preferences and to the credential before the service is
            // built, so the service uses that account.
            setSelectedAccountName(account.name);
            if (credential.getSelectedAccountName() != null) {
                Log.v(TAG, "cred" + credential.getSelectedAccount());
                Log.v(TAG, "SIGNED IN");
            } else {
                Log.v(TAG, "NOT SIGNED IN");
            }

            Log.v(TAG, "service" + service);

            Sync.Builder builder = new Sync.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                    .setRootUrl(settings.getString(BACKEND_ROOT_URL, "https://app-backend.example/_ah/api/"));
            service = builder.build();
        }

        return account;
    }

    public GoogleAccountCredential getCreds() {
        return credential;
    }

    public void setSelectedAccountName(String accountName) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(GOOGLE_ACCOUNT_NAME, accountName);
        editor.commit();
        this.credential.setSelectedAccountName(accountName);
    }

    /**
     * Calling this has the side effects of getSignedInAccount: it may start a logout, writes the
     * account name, and rebuilds the service.
     */
    public boolean isSignedIn() {
        return getSignedInAccount() != null;
    }

    /**
     * Returns null when no sync account exists. Otherwise it returns the service that isSignedIn
     * has just rebuilt.
     */
    public Sync getAgileEndpointService() {
        if (isSignedIn()) {
            return this.service;
        }

        return null;
    }

    /**
     * Returns true as soon as one task, or failing that one project, has dirty = 1; the sort
     * orders do not affect the result. Each cursor is closed before the method returns.
     */
    public boolean hasDirty() {
        Cursor cursor = getContentResolver().query(Tasks.CONTENT_URI, TASKS_PROJECTION,
                Tasks.DIRTY_COLUMN + " = 1", null, Tasks.DEFAULT_SORT_ORDER);

        if (cursor.moveToNext()) {
            cursor.close();
            return true;
        } else {
            // no directly dirty tasks, check projects
            cursor.close();

            Cursor projectsCursor = getContentResolver().query(Tasks.CONTENT_URI_PROJECTS, PROJECT_PROJECTION,
                    Tasks.DIRTY_COLUMN + " = 1", null, Tasks.PROJECT_DEFAULT_SORT_ORDER);

            if (projectsCursor.moveToNext()) {
                projectsCursor.close();
                return true;
            } else {
                projectsCursor.close();
                return false;
            }
        }
    }
}
