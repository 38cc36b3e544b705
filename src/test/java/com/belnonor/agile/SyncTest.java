/*
 * Drives sign-in, sync and sign-out of the board against a SyncBackendStandIn that is started
 * before each test, with its root URL written to the backend setting, and stopped after it.
 * Sign-in goes through the board menu and a faked account chooser result. sync() runs a round as
 * the sync manager would: it binds SyncService, calls startSync on its adapter and waits on a
 * latch for onFinished. Assertions read the task and project provider through count and value, the
 * backend's entities per user, menu titles and preferences. Phone is a second client of the same
 * account, used to push changes and see what the server sends back.
 */
package com.belnonor.agile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;

import com.belnonor.agile.Taskler.Tasks;
import com.belnonor.agile.activity.TasklerActivity;
import com.belnonor.agile.services.RegistrationIntentService;
import com.belnonor.agile.sync.AccountUtils;
import com.belnonor.agile.sync.SyncAdapter;
import com.belnonor.agile.sync.SyncService;
import com.belnonor.agile.sync.syncables.SyncableProject;
import com.belnonor.agile.sync.syncables.SyncableTask;
import com.belnonor.sync.backend.SyncBackendStandIn;
import com.belnonor.sync.backend.sync.Sync;
import com.belnonor.sync.backend.sync.model.Conflict;
import com.belnonor.sync.utils.SauceSync;
import com.belnonor.sync.utils.SyncResponseHandler;
import com.belnonor.sync.utils.Syncable;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Jobs 15-17: sign in, sync and sign out, against the sync backend stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    static final String USER = "ann@gmail.com";
    static final String AUTHORITY = "com.belnonor.agile";
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
    final SyncBackendStandIn backend = new SyncBackendStandIn();
    /**
     * The app's own sync account, which sign-in must create under the Google account's name.
     */
    final Account syncAccount = new Account(USER, AccountUtils.ACCOUNT_TYPE);
    /**
     * Set by setUp from the started backend; Phone reads it when it is built, so a Phone must be
     * made after setUp.
     */
    String root;

    @Before
    public void setUp() throws Exception {
        // A fresh backend for each test, with its URL stored before any activity reads it.
        root = backend.start();
        settings.edit().putString(TasklerApplication.BACKEND_ROOT_URL, root).commit();
        // The device's Google account, as Android's account manager holds it.
        shadowOf(AccountManager.get(app)).addAccount(new Account(USER, "com.google"));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void signInCreatesTheSyncAccountRegistersMessagingAndRequestsASync() throws Exception {
        TasklerActivity board = Drive.launchBoard();
        Drive.clickMenu(board, "Sign in with Google");
        Intent chooser = shadowOf(board).getNextStartedActivity();
        // The menu opens Android's account chooser; the test answers it with the Google account
        // added in setUp.
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", chooser.getComponent().getClassName());
        shadowOf(board).receiveResult(chooser, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, USER).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        Drive.idle();

        // Sign-in must create exactly one sync account and request one sync for the authority.
        assertArrayEquals(new Account[]{syncAccount}, AccountManager.get(app).getAccountsByType(syncAccount.type));
        assertEquals(1, ShadowContentResolver.getStatus(syncAccount, AUTHORITY).syncRequests);
        // The stored account id must equal the user id that the backend reports for this account
        // through a Phone client.
        String userId = new Phone().client.getUserInfo().execute().getUserId();
        assertEquals(userId, settings.getString("google_account_id", null));

        // Sign-in also starts the registration service; running it subscribes to the user's topic
        // and copies the messaging token and instance id into the settings.
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        runIntentService(registration);
        SharedPreferences messaging = app.getSharedPreferences("gms_messaging", 0);
        assertEquals(Collections.singleton("/topics/" + userId), messaging.getStringSet("topics", null));
        assertNotNull(settings.getString("GCM_TOKEN", null));
        assertEquals(messaging.getString("token", null), settings.getString("GCM_TOKEN", null));
        assertEquals(messaging.getString("instance_id", null), settings.getString("DEVICE_ID", null));

        // The board finishes and a new one starts; subList(4, 7) takes menu items at indexes 4, 5
        // and 6: sync time, account and sign-out.
        assertTrue(board.isFinishing());
        assertEquals(Arrays.asList("* Last Synced just now", "Signed in as: " + USER, "* Sign out"),
                titles(Drive.next(board, TasklerActivity.class)).subList(4, 7));
    }

    @Test
    public void cancelledChooserChangesNothing() {
        TasklerActivity board = Drive.launchBoard();
        Drive.clickMenu(board, "Sign in with Google");
        // A cancelled result carries no data intent.
        shadowOf(board).receiveResult(shadowOf(board).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        Drive.idle();

        assertEquals(0, AccountManager.get(app).getAccountsByType(syncAccount.type).length);
        assertNull(settings.getString(TasklerApplication.GOOGLE_ACCOUNT_NAME, null));
        assertNull(ShadowContentResolver.getStatus(syncAccount, AUTHORITY)); // no sync requested
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("* Sign in with Google", last(titles(Drive.next(board, TasklerActivity.class))));
    }

    @Test
    public void requestedSyncSendsDirtyRowsAndTheBoardFollows() throws Exception {
        // The last sync time is set three hours back, so the menu shows "3 hours ago" before this
        // sync.
        app.getSharedPreferences("com.belnonor.taskler", 0).edit()
                .putLong("CLIENT_SYNCED_TIME", System.currentTimeMillis() - 3 * 3600 * 1000).commit();
        TasklerActivity board = signIn();
        assertTrue(titles(board).contains("* Last Synced 3 hours ago"));
        // The board's dirty check, 5 s after it started, asks Android for a sync.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Two requests: the first comes from sign-in, the second from the dirty check.
        assertEquals(2, ShadowContentResolver.getStatus(syncAccount, AUTHORITY).syncRequests);

        assertFalse(sync().hasError());
        // After the sync, no row is dirty or without a server id, and the backend holds 4
        // entities: the seeded project and its three tasks.
        assertEquals(0, count(Tasks.CONTENT_URI_PROJECTS, "dirty = 1 OR server_id IS NULL"));
        assertEquals(0, count(Tasks.CONTENT_URI, "dirty = 1 OR server_id IS NULL OR project_server_id IS NULL"));
        assertEquals(4, backend.entitiesOf(USER).size());
        // CLIENT_SYNCED_TIME must be within the last minute, and the menu must show "just now".
        long syncedAt = app.getSharedPreferences("com.belnonor.taskler", 0).getLong("CLIENT_SYNCED_TIME", -1);
        assertTrue(System.currentTimeMillis() - syncedAt < 60000);
        assertTrue(titles(board).contains("* Last Synced just now"));

        // Nothing dirty: the next check asks for nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, ShadowContentResolver.getStatus(syncAccount, AUTHORITY).syncRequests);
    }

    @Test
    public void signOutRemovesTheAccountSyncedRowsAndMessaging() throws Exception {
        TasklerActivity board = signIn();
        // Registration runs first, so sign-out has messaging data to clear.
        runIntentService(shadowOf(app).getNextStartedService());
        sync();
        assertNotNull(app.getSharedPreferences("com.belnonor.sync", 0).getString("SYNC_ID", null));

        Drive.clickMenu(board, "Sign out");
        Drive.idle();
        assertEquals(0, AccountManager.get(app).getAccountsByType(syncAccount.type).length);
        // Sign-out must clear the sync account, all projects and tasks, the messaging store, the
        // four account settings and the stored SYNC_ID.
        assertEquals(0, count(Tasks.CONTENT_URI_PROJECTS, null) + count(Tasks.CONTENT_URI, null));
        assertTrue(app.getSharedPreferences("gms_messaging", 0).getAll().isEmpty());
        for (String key : new String[]{TasklerApplication.GOOGLE_ACCOUNT_NAME, "google_account_id", "GCM_TOKEN", "DEVICE_ID"}) {
            assertNull(key, settings.getString(key, null));
        }
        assertNull(app.getSharedPreferences("com.belnonor.sync", 0).getString("SYNC_ID", null));
        assertTrue(board.isFinishing());
        assertEquals("* Sign in with Google", last(titles(Drive.next(board, TasklerActivity.class))));
    }

    @Test
    public void tasksOfProjectsNewInTheSameRoundAreLinkedByReference() throws Exception {
        signIn();
        sync();
        // Project 1 is already synced and is only renamed; Work is new, so it has no server id
        // yet.
        ContentValues rename = new ContentValues();
        rename.put("name", "Life and more");
        app.getContentResolver().update(Uri.parse(Tasks.CONTENT_URI_PROJECTS + "/1"), rename, null, null);
        ContentValues project = new ContentValues();
        project.put("name", "Work");
        long work = Long.parseLong(app.getContentResolver().insert(Tasks.CONTENT_URI_PROJECTS, project).getLastPathSegment());
        insertTask(work, "Plan");
        insertTask(1, "Walk");
        String lifeId = value(Tasks.CONTENT_URI_PROJECTS, "server_id", "_id = 1");
        // Calling getDirtyProjects and then getDirtyTasks directly shows the project id that each
        // task will carry before anything is sent.
        SyncAdapter adapter = new SyncAdapter(app, true);
        ContentProviderClient provider = app.getContentResolver().acquireContentProviderClient(AUTHORITY);
        List<String> sent = new ArrayList<>();
        for (SyncableTask task : adapter.getDirtyTasks(adapter.getDirtyProjects(provider), provider)) {
            sent.add(task.toTask().getTitle() + " " + task.getProjectId());
        }
        provider.release();
        // Sorted so that only the contents of the list are compared.
        Collections.sort(sent);
        // Plan reaches Work by reference alone; the synced project Life is not its project.
        assertEquals(Arrays.asList("Plan null", "Walk " + lifeId), sent);

        // After the round, Plan's project server id is Work's new id, both locally and in the
        // server entity's data, and no row is left dirty.
        assertFalse(sync().hasError());
        String workId = value(Tasks.CONTENT_URI_PROJECTS, "server_id", "name = 'Work'");
        assertNotNull(workId);
        assertEquals(workId, value(Tasks.CONTENT_URI, "project_server_id", "title = 'Plan'"));
        assertEquals(lifeId, value(Tasks.CONTENT_URI, "project_server_id", "title = 'Walk'"));
        assertEquals(workId, onServer("Plan").getAsJsonObject("data").get("projectId").getAsString());
        assertEquals(0, count(Tasks.CONTENT_URI, "dirty = 1") + count(Tasks.CONTENT_URI_PROJECTS, "dirty = 1"));
    }

    @Test
    public void deletionsReachTheServerAndLocalRowsGo() {
        signIn();
        sync();
        ContentValues deleted = new ContentValues();
        deleted.put("isDeleted", 1);
        // Task 2 is soft-deleted after the first sync, so it already has a server id to delete.
        app.getContentResolver().update(Uri.parse(Tasks.CONTENT_URI + "/2"), deleted, null, null);
        ContentValues project = new ContentValues();
        project.put("name", "Work");
        long work = Long.parseLong(app.getContentResolver().insert(Tasks.CONTENT_URI_PROJECTS, project).getLastPathSegment());
        insertTask(work, "Plan");
        // Work and Plan are synced first, so their deletion also has server entities to mark.
        sync();
        // A synced project is soft-deleted with its tasks; sync then deletes them on both sides.
        app.getContentResolver().delete(Uri.parse(Tasks.CONTENT_URI_PROJECTS_SOFT_DELETE + "/" + work), null, null);

        assertFalse(sync().hasError());
        // The deleted rows are gone locally, their server entities are flagged deleted, and two
        // seeded tasks remain.
        assertEquals(0, count(Tasks.CONTENT_URI, "_id = 2 OR title = 'Plan'"));
        assertEquals(0, count(Tasks.CONTENT_URI_PROJECTS, "name = 'Work'"));
        assertTrue(onServer("Tap to edit").get("deleted").getAsBoolean());
        assertTrue(onServer("Plan").get("deleted").getAsBoolean());
        assertEquals(2, count(Tasks.CONTENT_URI, "isDeleted = 0"));
    }

    @Test
    public void changesOfOneDeviceReachTheOtherOnItsNextSync() throws Exception {
        signIn();
        sync();
        String lifeId = value(Tasks.CONTENT_URI_PROJECTS, "server_id", "_id = 1");
        Phone phone = new Phone();
        // The phone's first sync receives all four seeded entities.
        phone.sync();
        assertEquals(4, phone.received.size());

        // The phone sends a new task, an edit of task 2 and a deletion of task 3, all in project
        // Life.
        SyncableTask added = new SyncableTask(null, lifeId, "Call mum", "", 2, 0, -1, 0, -1);
        SyncableTask edited = new SyncableTask(null, lifeId, "Tap to edit, edited", "", 1, 1, -1, 0, -1);
        edited.setId(value(Tasks.CONTENT_URI, "server_id", "_id = 2"));
        SyncableTask gone = SyncableTask.getDeletedSyncableTask(-1, value(Tasks.CONTENT_URI, "server_id", "_id = 3"), lifeId, null, null, 0);
        phone.sync(added, edited, gone);

        ContentValues moved = new ContentValues();
        moved.put("type", 3);
        // Task 1 changes locally to type 3 at the same time, so this round both sends and
        // receives.
        app.getContentResolver().update(Uri.parse(Tasks.CONTENT_URI + "/1"), moved, null, null);
        assertFalse(sync().hasError());
        // The phone's new task lands in local project 1 as a clean row.
        assertEquals("1", value(Tasks.CONTENT_URI, "project_id", "title = 'Call mum' AND type = 2 AND dirty = 0"));
        assertEquals("Tap to edit, edited", value(Tasks.CONTENT_URI, "title", "_id = 2"));
        assertEquals(0, count(Tasks.CONTENT_URI, "_id = 3"));

        // On its next sync the phone receives only the board's change to task 1.
        phone.sync();
        assertEquals(1, phone.received.size());
        assertEquals(3, ((SyncableTask) phone.received.get(0)).toTask().getType());
    }

    @Test
    public void freshInstallSigningInToAnAccountWithDataReceivesIt() throws Exception {
        Phone phone = new Phone();
        SyncableProject home = new SyncableProject(7, "Home");
        // The account already holds a project and a task from another device before this install
        // signs in.
        phone.sync(home, new SyncableTask(home, null, "Water plants", "", 1, 0, -1, 0, 8));

        signIn();
        assertFalse(sync().hasError());
        String homeId = value(Tasks.CONTENT_URI_PROJECTS, "server_id", "name = 'Home'");
        assertNotNull(homeId);
        assertEquals(homeId, value(Tasks.CONTENT_URI, "project_server_id", "title = 'Water plants' AND dirty = 0"));
        assertEquals(value(Tasks.CONTENT_URI_PROJECTS, "_id", "name = 'Home'"),
                value(Tasks.CONTENT_URI, "project_id", "title = 'Water plants'"));
        // Nothing of this install was stored yet: its own rows go on the next round.
        assertEquals(2, backend.entitiesOf(USER).size());
        // The three seeded tasks stay dirty; the next round adds them and their project to the 2
        // server entities, giving 6.
        assertEquals(3, count(Tasks.CONTENT_URI, "dirty = 1"));
        sync();
        assertEquals(6, backend.entitiesOf(USER).size());
        assertEquals(0, count(Tasks.CONTENT_URI, "dirty = 1"));
    }

    @Test
    public void failingServerLeavesRowsDirty() {
        signIn();
        // Stopping the backend makes the round fail with one I/O error; every seeded row stays
        // dirty without a server id, and no sync time is stored.
        backend.stop();
        SyncResult result = sync();
        assertEquals(1, result.stats.numIoExceptions);
        assertEquals(3, count(Tasks.CONTENT_URI, "dirty = 1 AND server_id IS NULL"));
        assertEquals(1, count(Tasks.CONTENT_URI_PROJECTS, "dirty = 1 AND server_id IS NULL"));
        assertEquals(-1, app.getSharedPreferences("com.belnonor.taskler", 0).getLong("CLIENT_SYNCED_TIME", -1));
    }

    /** Signs in through the board's menu and the chooser; returns the restarted board. */
    TasklerActivity signIn() {
        TasklerActivity board = Drive.launchBoard();
        Drive.clickMenu(board, "Sign in with Google");
        shadowOf(board).receiveResult(shadowOf(board).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, USER).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        Drive.idle();
        return Drive.next(board, TasklerActivity.class);
    }

    /** Runs a sync as Android's sync manager does: binds the sync service and starts its adapter. */
    SyncResult sync() {
        try {
            // onBind with the sync adapter action returns the binder, which asInterface wraps for
            // the startSync call.
            ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(SyncService.class)
                    .create().get().onBind(new Intent("android.content.SyncAdapter")));
            // The array and the latch carry the result out of onFinished, whichever thread it runs
            // on.
            final SyncResult[] done = new SyncResult[1];
            final CountDownLatch finished = new CountDownLatch(1);
            // startSync is made to look like a call from the system uid; the app's own uid is
            // restored right after.
            ShadowBinder.setCallingUid(Process.SYSTEM_UID);
            adapter.startSync(new ISyncContext.Stub() {
                public void sendHeartbeat() {
                }

                public void onFinished(SyncResult result) {
                    done[0] = result;
                    finished.countDown();
                }
            }, AUTHORITY, syncAccount, new Bundle());
            ShadowBinder.setCallingUid(Process.myUid());
            // Waits at most 60 s, then idles so that main-looper work posted by the sync runs
            // before the test asserts.
            assertTrue("sync did not finish", finished.await(60, TimeUnit.SECONDS));
            Drive.idle();
            return done[0];
        } catch (Exception e) {
            // Every failure becomes an AssertionError, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    /**
     * Creates and starts the service with the intent, then idles every looper so work on the
     * service's own thread finishes too.
     */
    void runIntentService(Intent intent) {
        Robolectric.buildService(RegistrationIntentService.class, intent).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    void insertTask(long projectId, String title) {
        // A type-1 task in the given local project with no server id, so the next sync sends it.
        ContentValues task = new ContentValues();
        task.put("title", title);
        task.put("type", 1);
        task.put("project_id", projectId);
        app.getContentResolver().insert(Tasks.CONTENT_URI, task);
    }

    /**
     * Counts the rows that match where; a null where counts them all.
     */
    int count(Uri uri, String where) {
        try (Cursor c = app.getContentResolver().query(uri, new String[]{"_id"}, where, null, "_id")) {
            return c.getCount();
        }
    }

    /**
     * Returns the column of the first matching row in _id order, or null when no row matches.
     */
    String value(Uri uri, String column, String where) {
        try (Cursor c = app.getContentResolver().query(uri, new String[]{column}, where, null, "_id")) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    JsonObject onServer(String title) {
        // Entities whose data has no title are skipped; the first title match is returned.
        for (JsonObject entity : backend.entitiesOf(USER)) {
            if (entity.getAsJsonObject("data").has("title")
                    && title.equals(entity.getAsJsonObject("data").get("title").getAsString())) {
                return entity;
            }
        }
        throw new AssertionError("not on the server: " + title);
    }

    static List<String> titles(Activity activity) {
        RoboMenu menu = Drive.menu(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    static String last(List<String> list) {
        // Throws on an empty list.
        return list.get(list.size() - 1);
    }

    /**
     * A second device signed in to the same Google account: the same sync library with its own
     * stored sync state, keeping what the server sends it.
     */
    class Phone implements SyncResponseHandler {
        final List<Syncable> received = new ArrayList<>();
        /**
         * Talks to the backend's root URL as USER, like the app's own client.
         */
        final Sync client = new Sync.Builder(new NetHttpTransport(), new GsonFactory(),
                GoogleAccountCredential.usingAudience(app, "server:client_id:phone").setSelectedAccountName(USER))
                .setRootUrl(root).build();
        /**
         * Each preferences name gets the "phone." prefix, so this client's stored sync state stays
         * apart from the app's and the two act as separate devices.
         */
        final SauceSync sauce = new SauceSync(new ContextWrapper(app) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                return super.getSharedPreferences("phone." + name, mode);
            }
        }, client, null);

        /**
         * Both syncable types are registered, so the library can build either kind from server
         * data.
         */
        Phone() {
            sauce.registerClass(SyncableProject.class);
            sauce.registerClass(SyncableTask.class);
        }

        /**
         * Clears what was received, sends the given changes and requires the library to report
         * success.
         */
        void sync(Syncable... changes) throws Exception {
            received.clear();
            assertTrue(sauce.sync(Arrays.asList(changes), this));
        }

        /**
         * Conflicts are not handled: the method returns false.
         */
        public boolean handleConflicts(List<Conflict> conflicts) {
            return false;
        }

        /**
         * Both a normal delta and a too-far-out-of-sync reply are kept in received, so tests see
         * the server's entities either way.
         */
        public boolean handleSyncDelta(List<? extends Syncable> entities) {
            received.addAll(entities);
            return true;
        }

        public boolean handleSyncedEntities(List<? extends Syncable> entities) {
            return true;
        }

        public boolean handleTooFarOutOfSync(List<? extends Syncable> entities) {
            received.addAll(entities);
            return true;
        }

        public void postSync() {
        }
    }
}
