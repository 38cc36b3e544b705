/*
 * Tests reminders end to end. A task row is written through the content resolver, an alarm is
 * scheduled with AlarmFactory, the alarm's PendingIntent is sent by hand, and the service started
 * by the receiver is run. The tests then check the notification, the rescheduled alarm and the
 * stored row. The shadow alarm and notification managers are shared by all steps of a test, so the
 * order of scheduling and firing inside each test decides which alarm is next.
 */
package com.belnonor.agile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.belnonor.agile.activity.SettingsActivity;
import com.belnonor.agile.activity.TasklerActivity;
import com.belnonor.agile.models.Alarms;
import com.belnonor.agile.models.Task;
import com.belnonor.agile.services.AlarmReregisterService;
import com.belnonor.agile.services.ScheduledTaskService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms =
            shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * The tests look up each notification under the id of its task.
     */
    private final ShadowNotificationManager notes =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void dueAlarmNotifiesMovesTheTaskToTopOfDoingAndRepeats() throws Exception {
        // Task 1 is put in type 2 of project 1 with swipe markers, so after the alarm the Doing
        // tab holds it together with the due task 2.
        update(1, swipedToDoing());
        long due = time(2025, Calendar.MARCH, 3);
        remind(2, due, Alarms.DAILY);

        fire();

        Notification note = notes.getNotification(2);
        // The text quotes the task's title; with default settings there is no sound and vibration
        // is on.
        assertEquals("'Tap to edit' is due", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(note.sound);
        assertTrue((note.defaults & Notification.DEFAULT_VIBRATE) != 0);
        // Android trims the large icon to 48 dp; a 4 px icon would stay 4 px.
        assertEquals(48 * app.getResources().getDisplayMetrics().density, note.getLargeIcon().getBitmap().getWidth(), 1);
        // Sending the content intent must start the board; built from that intent, the board opens
        // the second tab with the due task first.
        note.contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(TasklerActivity.class.getName(), open.getComponent().getClassName());
        TasklerActivity board = Robolectric.buildActivity(TasklerActivity.class, open).setup().get();
        Drive.idle();
        assertEquals(1, board.getCurrentTabPosition());
        assertEquals(Arrays.asList("Tap to edit", "Swipe task to move between lists"), Drive.rows(board));

        // A DAILY reminder due March 3 at 10:30 is rescheduled for March 4 at 10:30, with the same
        // alarmType extra, and the row's alarm_time follows.
        long next = time(2025, Calendar.MARCH, 4);
        ScheduledAlarm again = alarms.getNextScheduledAlarm();
        assertEquals(next, again.triggerAtTime);
        assertEquals(Alarms.DAILY.ordinal(), shadowOf(again.operation).getSavedIntent().getIntExtra("alarmType", -1));
        assertEquals(next, row(2).getAsLong("alarm_time").longValue());
    }

    @Test
    public void bootSchedulesEveryStoredAlarmOfTasksNotDeleted() {
        // Task 3 has an alarm but isDeleted = 1, so boot must reschedule only tasks 1 and 2.
        long t = time(2025, Calendar.MAY, 1);
        update(1, new Task(1).setAlarmTime(t).setAlarmType(Alarms.WEEKLY).getContentValues());
        update(2, new Task(2).setAlarmTime(t + 1000).setAlarmType(Alarms.ONCE).getContentValues());
        ContentValues deleted = new Task(3).setAlarmTime(t).setAlarmType(Alarms.DAILY).getContentValues();
        deleted.put("isDeleted", 1);
        update(3, deleted);

        // The boot broadcast makes the receiver start a service; runService then runs that started
        // intent as AlarmReregisterService.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Drive.idle();
        Drive.runService(shadowOf(app).getNextStartedService(), AlarmReregisterService.class);

        List<String> scheduled = new ArrayList<>();
        // Each alarm is written as id, offset from t in ms, and period, so task 2 shows as 1000
        // ONCE.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            scheduled.add(fired.getLongExtra("id", 0) + " " + (alarm.triggerAtTime - t) + " "
                    + Alarms.values()[fired.getIntExtra("alarmType", 0)]);
        }
        assertEquals(Arrays.asList("1 0 WEEKLY", "2 1000 ONCE"), scheduled);
    }

    @Test
    public void settingsTurnTheRingtoneOnAndTheVibrationOff() throws Exception {
        TasklerActivity board = Drive.launchBoard();
        Drive.clickMenu(board, "Settings");
        SettingsActivity settings = Drive.next(board, SettingsActivity.class);
        CheckBoxPreference ringtone = (CheckBoxPreference) settings.findPreference("notifications_ringtone");
        CheckBoxPreference vibrate = (CheckBoxPreference) settings.findPreference("notifications_vibrate");
        // Defaults: ringtone off, vibration on; each click below flips one of them.
        assertFalse(ringtone.isChecked());
        assertTrue(vibrate.isChecked());

        click(settings.getListView(), ringtone);
        click(settings.getListView(), vibrate);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("notifications_ringtone", false));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("notifications_vibrate", true));

        // A reminder fired after the change must carry the raw sound and no vibrate default.
        remind(2, time(2025, Calendar.JUNE, 1), Alarms.ONCE);
        fire();
        Notification note = notes.getNotification(2);
        assertEquals(Uri.parse("android.resource://com.belnonor.agile/2131099648"), note.sound);
        assertEquals(0, note.defaults & Notification.DEFAULT_VIBRATE);
        // The sound URI's id must name the app's raw notification_sound, and that resource must
        // begin with the four bytes "RIFF".
        assertEquals("com.belnonor.agile:raw/notification_sound", app.getResources().getResourceName(2131099648));
        byte[] head = new byte[4];
        try (InputStream in = app.getResources().openRawResource(2131099648)) {
            assertEquals(4, in.read(head));
        }
        assertArrayEquals("RIFF".getBytes(), head);
    }

    @Test
    public void eachPeriodRepeatsFromTheDueTimeOnceIsClearedDeletedGetsNothing() throws Exception {
        long due = time(2025, Calendar.JANUARY, 31);
        // A ONCE reminder is cleared after firing: alarm_time becomes -1, type becomes 2, and no
        // alarm is left.
        remind(3, due, Alarms.ONCE);
        fire();
        assertEquals(-1, row(3).getAsLong("alarm_time").longValue());
        assertEquals(2, row(3).getAsInteger("type").intValue());
        assertNull(alarms.peekNextScheduledAlarm());

        // Each period counts from the January 31 due time: DAILY gives February 1, WEEKLY February
        // 7, MONTHLY February 28 because February has no 31st, and YEARLY the next January 31.
        Object[][] periods = {{Alarms.DAILY, time(2025, Calendar.FEBRUARY, 1)},
                {Alarms.WEEKLY, time(2025, Calendar.FEBRUARY, 7)}, {Alarms.MONTHLY, time(2025, Calendar.FEBRUARY, 28)},
                {Alarms.YEARLY, time(2026, Calendar.JANUARY, 31)}};
        for (Object[] period : periods) {
            remind(3, due, (Alarms) period[0]);
            fire();
            assertEquals(period[0].toString(), period[1], alarms.peekNextScheduledAlarm().triggerAtTime);
            assertEquals(period[1], row(3).getAsLong("alarm_time"));
        }

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        ContentValues deleted = new ContentValues();
        deleted.put("isDeleted", 1);
        update(1, deleted);
        remind(1, due, Alarms.DAILY);
        fire();
        assertEquals(0, notes.size());
        // The only alarm left is task 3's yearly one, so firing the deleted task's alarm added no
        // repeat, and its row keeps type 1 and the due time.
        assertEquals(3, shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getLongExtra("id", 0));
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(1, row(1).getAsInteger("type").intValue());
        assertEquals(due, row(1).getAsLong("alarm_time").longValue());
    }

    /** 10:30 local time on the given day. */
    private static long time(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // clear() drops the current seconds and milliseconds, so the same date always gives the
        // same millis.
        c.clear();
        c.set(year, month, day, 10, 30);
        return c.getTimeInMillis();
    }

    private static ContentValues swipedToDoing() {
        // Task 1 in type 2 of project 1, with swiped_to_new_list set and old_task_type 1, as a
        // swipe from list 1 leaves it.
        ContentValues v = new Task(1).setType(2).setProjectId(1).getContentValues();
        v.put("swiped_to_new_list", true);
        v.put("old_task_type", 1);
        return v;
    }

    private void update(long id, ContentValues values) {
        // Addresses one task by appending its id to CONTENT_URI.
        app.getContentResolver().update(Uri.withAppendedPath(Taskler.Tasks.CONTENT_URI, "" + id), values, null, null);
    }

    /** Stores and schedules a reminder as the task form does. */
    private void remind(long id, long time, Alarms type) {
        // Writes the reminder to the row, then schedules it in AlarmManager.
        update(id, new Task(id).setAlarmTime(time).setAlarmType(type).getContentValues());
        AlarmFactory.createAlarm(id, time, type, app);
    }

    /** AlarmManager delivers the next alarm; the service the receiver starts runs. */
    private void fire() throws Exception {
        // getNextScheduledAlarm removes the alarm from the shadow's list, unlike
        // peekNextScheduledAlarm, so the same alarm is never sent twice.
        alarms.getNextScheduledAlarm().operation.send();
        Drive.idle();
        Drive.runService(shadowOf(app).getNextStartedService(), ScheduledTaskService.class);
    }

    private ContentValues row(long id) {
        // Copies the task's row into ContentValues through its item URI; callers expect the row to
        // exist.
        Cursor c = app.getContentResolver().query(Uri.withAppendedPath(Taskler.Tasks.CONTENT_URI, "" + id),
                null, null, null, null);
        ContentValues v = new ContentValues();
        c.moveToFirst();
        DatabaseUtils.cursorRowToContentValues(c, v);
        c.close();
        return v;
    }

    /** Taps the preference's row in the settings list. */
    private static void click(ListView list, Preference preference) {
        // Matches the adapter item by identity, then idles so the toggled value is saved before
        // the test reads it.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                Drive.idle();
                return;
            }
        }
        throw new AssertionError("no row for " + preference.getKey());
    }
}
