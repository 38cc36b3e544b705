/*
 * Robolectric tests that drive the task form screens from the board and check the UI, the task
 * rows in the content provider and the scheduled alarms. They cover creating a task through the
 * "New Task" menu (including a blank title being refused), chaining forms with "New", and setting
 * a dated weekly reminder through the date, time and repeat dialogs. They also cover editing,
 * deleting and removing the reminder from a tapped row, and filling both text fields by speech
 * recognition. The helpers below open forms (newTask, tapRow), read rows back straight from the
 * provider (stored), find a shown dialog fragment (dialogOf) and expose the shadow AlarmManager
 * (alarms); the tests need no call order between them.
 */
package com.belnonor.agile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockDialogFragment;
import com.belnonor.agile.activity.EditTaskActivity;
import com.belnonor.agile.activity.NewTaskActivity;
import com.belnonor.agile.activity.TaskViewActivity;
import com.belnonor.agile.activity.TasklerActivity;
import com.belnonor.agile.models.Alarms;
import com.belnonor.agile.receivers.AlarmReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class TaskFormTest {

    /**
     * Picks "New Task" from the board's menu, takes the NewTaskActivity it starts and types both
     * fields. Nothing is saved yet: the caller must still pick "Done" or "New" on the returned
     * form.
     */
    private static NewTaskActivity newTask(TasklerActivity board, String title, String description) {
        Drive.clickMenu(board, "New Task");
        NewTaskActivity form = Drive.next(board, NewTaskActivity.class);
        ((EditText) form.findViewById(R.id.editTitle)).setText(title);
        ((EditText) form.findViewById(R.id.editDescription)).setText(description);
        return form;
    }

    /**
     * The item view and the id both come from the list's adapter, so the click listener gets the
     * same position and id that a real tap on row i would give it.
     */
    private static EditTaskActivity tapRow(TasklerActivity board, int i) {
        ListView list = Drive.list(board);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        return Drive.next(board, EditTaskActivity.class);
    }

    /** Columns title, description, type, project_id, alarm_time, alarm_type of the row with that title. */
    private static String[] stored(String title) {
        // The projection also asks for isDeleted, at index 6. Because the selection does not
        // filter on it, a soft-deleted row is still found and only a removed row yields null.
        // Values are read as strings, so numbers are compared as "2", "1" or "-1". When several
        // rows share a title, only the first is returned.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Taskler.Tasks.CONTENT_URI,
                new String[]{"title", "description", "type", "project_id", "alarm_time", "alarm_type", "isDeleted"},
                "title = ?", new String[]{title}, null);
        try {
            // No matching row gives null, which the delete test relies on.
            if (!c.moveToFirst()) return null;
            String[] r = new String[c.getColumnCount()];
            for (int i = 0; i < r.length; i++) r[i] = c.getString(i);
            return r;
        } finally {
            c.close();
        }
    }

    /**
     * Asserts that the fragment exists and that its dialog is showing, so a failure names the
     * missing tag. The cast assumes the tag belongs to a SherlockDialogFragment.
     */
    private static Dialog dialogOf(TaskViewActivity form, String tag) {
        SherlockDialogFragment f = (SherlockDialogFragment) form.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " not shown", f);
        assertTrue(f.getDialog().isShowing());
        return f.getDialog();
    }

    /**
     * The shadow of the application's AlarmManager, used to read what the forms scheduled or
     * cancelled.
     */
    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void newTaskGoesToTheTopOfTheCurrentList() {
        TasklerActivity board = Drive.launchBoard();
        ActionBar bar = board.getSupportActionBar();
        // Tab index 1 is the list whose type is stored as "2", as the check on the saved row below
        // shows.
        bar.selectTab(bar.getTabAt(1));
        Drive.idle();

        // A title of spaces only is refused like an empty one: the form stays open and the title
        // gets the edittext_border background.
        NewTaskActivity form = newTask(board, "   ", "d");
        Drive.clickMenu(form, "Done");
        assertFalse(form.isFinishing());
        assertEquals(R.layout.edittext_border,
                shadowOf(form.findViewById(R.id.editTitle).getBackground()).getCreatedFromResId());

        ((EditText) form.findViewById(R.id.editTitle)).setText("Call Bob");
        Drive.clickMenu(form, "Done");
        assertTrue(form.isFinishing());
        // The first four stored columns are title, description, type and project_id: the new task
        // is stored in the second list ("2") of project "1".
        assertEquals(Arrays.asList("Call Bob", "d", "2", "1"), Arrays.asList(stored("Call Bob")).subList(0, 4));

        form = newTask(board, "Write report", "");
        Intent opened = form.getIntent();
        // "New" saves and finishes, then starts a form again. filterEquals ignores extras, so the
        // type extra 2 is checked on its own.
        Drive.clickMenu(form, "New");
        assertTrue(form.isFinishing());
        Intent again = shadowOf(form).getNextStartedActivity();
        assertTrue(again.filterEquals(opened));
        assertEquals(2, again.getIntExtra("type", 0));
        Drive.idle();
        // Both saved tasks are in the shown list, with the most recent at the top.
        assertEquals(2, Drive.list(board).getAdapter().getCount());
        assertEquals("Write report", Drive.rows(board).get(0));
        assertEquals("Call Bob", Drive.rows(board).get(1));
    }

    @Test
    public void reminderIsStoredScheduledShownAndRemoved() {
        TasklerActivity board = Drive.launchBoard();
        NewTaskActivity form = newTask(board, "Dentist", "");
        form.findViewById(R.id.alarmToggle).performClick();
        Drive.idle();
        DatePickerDialog datePicker = (DatePickerDialog) dialogOf(form, "datePicker");
        // Month 4 is zero-based, as in the GregorianCalendar below, so both mean the same day in
        // May.
        datePicker.updateDate(2031, 4, 6);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Drive.idle();
        TimePickerDialog timePicker = (TimePickerDialog) dialogOf(form, "timePicker");
        timePicker.updateTime(9, 30);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Drive.idle();
        form.findViewById(R.id.actionRepeatButton).performClick();
        Drive.idle();
        AlertDialog repeat = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(repeat).clickOnItem(2); // weekly
        Drive.idle();
        Drive.clickMenu(form, "Done");

        GregorianCalendar when = new GregorianCalendar(2031, 4, 6, 9, 30);
        String[] row = stored("Dentist");
        // Compared at minute precision, so any seconds or milliseconds the stored time carries are
        // ignored.
        assertEquals(when.getTimeInMillis() / 60000, Long.parseLong(row[4]) / 60000);
        // The third repeat item (index 2) is stored as alarm_type "3".
        assertEquals("3", row[5]);
        ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The scheduled trigger time equals the stored alarm_time exactly, not just to the minute.
        assertEquals(Long.parseLong(row[4]), alarm.triggerAtTime);
        // The PendingIntent's saved intent must reach AlarmReceiver with action TASK_ALARM and the
        // weekly ordinal as alarmType.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals("TASK_ALARM", fired.getAction());
        assertEquals(Alarms.WEEKLY.ordinal(), fired.getIntExtra("alarmType", 0));
        ListView list = Drive.list(board);
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.alarmIcon).getVisibility());

        // Reopening the task must show the reminder: the date view is visible, the time text is
        // filled and the repeat button shows the weekly icon.
        EditTaskActivity edit = tapRow(board, 0);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.actionDateView).getVisibility());
        assertFalse(edit.getActionTimeText().getText().toString().isEmpty());
        assertEquals(R.drawable.repeat_week_white, shadowOf(
                ((ImageButton) edit.findViewById(R.id.actionRepeatButton)).getDrawable()).getCreatedFromResId());
        edit.findViewById(R.id.alarmRemove).performClick();
        Drive.clickMenu(edit, "Done");
        // Removing the reminder stores alarm_time as "-1" and cancels every scheduled alarm.
        assertEquals("-1", stored("Dentist")[4]);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // The old list reference is reused; a fresh row view from its adapter hides the icon as
        // INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.alarmIcon).getVisibility());
    }

    @Test
    public void tappedRowIsEditedAndDeleted() {
        TasklerActivity board = Drive.launchBoard();
        // Row 1 of the seeded first list is "Tap to edit"; it has no reminder, so the date view is
        // GONE.
        EditTaskActivity edit = tapRow(board, 1);
        EditText title = (EditText) edit.findViewById(R.id.editTitle);
        assertEquals("Tap to edit", title.getText().toString());
        assertEquals(View.GONE, edit.findViewById(R.id.actionDateView).getVisibility());
        title.setText("Edited");
        ((EditText) edit.findViewById(R.id.editDescription)).setText("more");
        Drive.clickMenu(edit, "Done");
        assertTrue(edit.isFinishing());
        // Editing keeps the task's type "1", and the edited row stays at index 1.
        assertEquals(Arrays.asList("Edited", "more", "1"), Arrays.asList(stored("Edited")).subList(0, 3));
        assertEquals("Edited", Drive.rows(board).get(1));

        edit = tapRow(board, 1);
        assertEquals("more", ((EditText) edit.findViewById(R.id.editDescription)).getText().toString());
        // An alarm is scheduled first, so the empty check after the delete shows that deleting
        // also leaves no alarm.
        AlarmFactory.createAlarm(2, new GregorianCalendar(2031, 4, 6).getTimeInMillis(), Alarms.ONCE, edit);
        Drive.clickMenu(edit, "Delete");
        Drive.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(edit.isFinishing());
        // Deleting from the form removes the row itself, since stored does not filter on
        // isDeleted.
        assertNull(stored("Edited"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // The three seeded rows of this list drop to two.
        assertEquals(2, Drive.list(board).getAdapter().getCount());
    }

    @Test
    public void microphoneFillsTitleAndDescription() {
        TasklerActivity board = Drive.launchBoard();
        NewTaskActivity form = newTask(board, "", "");
        shadowOf(form).getNextStartedActivityForResult(); // the board's start of this form
        // With activity checking on, only intents that resolve can be started, so the recognizer
        // registered below decides whether the microphone buttons work.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent recognize = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "com.example.speech";
        recognizer.activityInfo.name = "com.example.speech.Recognizer";
        ShadowPackageManager pm = shadowOf(form.getPackageManager());
        pm.addResolveInfoForIntent(recognize, recognizer);
        int[] buttons = {R.id.getTitleSpeach, R.id.getDescriptionSpeach};
        int[] fields = {R.id.editTitle, R.id.editDescription};
        // Index i pairs each microphone button with the field it fills.
        for (int i = 0; i < 2; i++) {
            form.findViewById(buttons[i]).performClick();
            IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
            assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
            // Two candidate phrases are returned; the assertion shows the first one goes into the
            // field.
            Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                    new ArrayList<>(Arrays.asList("buy milk " + i, "by milk")));
            // Delivers the result for the exact intent the form asked with, so its result handling
            // runs for that request.
            shadowOf(form).receiveResult(asked.intent, Activity.RESULT_OK, heard);
            assertEquals("buy milk " + i, ((EditText) form.findViewById(fields[i])).getText().toString());
        }

        // With no recognizer left, a tap starts nothing and shows a toast instead.
        pm.removeResolveInfosForIntent(recognize, "com.example.speech");
        form.findViewById(R.id.getTitleSpeach).performClick();
        assertNull(shadowOf(form).getNextStartedActivityForResult());
        assertEquals("Your device doesn't support Speech to Text", ShadowToast.getTextOfLatestToast());
    }
}
