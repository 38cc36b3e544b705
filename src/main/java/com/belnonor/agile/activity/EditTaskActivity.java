/*
 * Edits an existing task on the form inherited from TaskViewActivity. onCreate loads the title,
 * description, alarm time and alarm type of the row named by the "id" extra and fills the fields;
 * when an alarm time is stored it also shows that date and time and selects the matching
 * frequency. done validates, then reschedules or cancels the task's alarms through AlarmFactory
 * before updating the row. The Delete item asks for confirmation, then cancels the alarms and
 * deletes the row.
 */
package com.belnonor.agile.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.belnonor.agile.AlarmFactory;
import com.belnonor.agile.R;
import com.belnonor.agile.Taskler.Tasks;
import com.belnonor.agile.models.Alarms;
import com.belnonor.agile.models.Task;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class EditTaskActivity extends TaskViewActivity {
    private static final String TAG = "EditTaskActivity";
    /**
     * Columns are read by name below, so their order here does not matter.
     */
    private static final String[] PROJECTION = new String[]{Tasks._ID,
            Tasks.TITLE, Tasks.DESCRIPTION, Tasks.ALARM_TIME, Tasks.ALARM_TYPE, };

    private Task task;

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        this.getSupportActionBar().setTitle("Edit Task");

        // get intent data
        long id = getIntent().getLongExtra("id", -1);

        String title = "";
        String description = "";
        // These defaults are overwritten by the cursor read; the code assumes the row exists.
        Long alarmTime = Long.valueOf(-1);
        int alarmType = -1;
        // query for the task
        Cursor cursor = getContentResolver().query(
                Uri.parse(Tasks.CONTENT_URI + "/" + id), PROJECTION, null, null,
                Tasks.DEFAULT_SORT_ORDER);

        cursor.moveToFirst();
        title = cursor.getString(
                cursor.getColumnIndex(Tasks.TITLE));
        description = cursor.getString(
                cursor.getColumnIndex(Tasks.DESCRIPTION));
        alarmTime = cursor.getLong(
                cursor.getColumnIndex(Tasks.ALARM_TIME));
        alarmType = cursor.getInt(
                cursor.getColumnIndex(Tasks.ALARM_TYPE));

        cursor.close();

        task = new Task(title, description, id);

        titleText.setText(title);
        descriptionText.setText(description);


        Log.v(TAG, "alarmTime: " + alarmTime);
        Log.v(TAG, "alarmType:" + alarmType);
        //check if alarm is set
        if (alarmTime >= 0) {
            setAlarmActive();

            //set date and time
            GregorianCalendar alarmDate = new GregorianCalendar();
            alarmDate.setTimeInMillis(alarmTime);
            // The date is shown in the locale's short style, and the time in the device's 12- or
            // 24-hour format.
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
            dateFormat.setCalendar(alarmDate);

            getActionDateText().setText(dateFormat.format(alarmDate.getTime()));

            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
            timeFormat.setCalendar(alarmDate);
            getActionTimeText().setText(timeFormat.format(alarmDate.getTime()));

            // Setting the inherited calendar makes DAY_OF_MONTH set, so saving without touching
            // the picker keeps the alarm.
            date.setTimeInMillis(alarmTime);

            //set spinner
            setFrequencyState(alarmType - 1);
        }
    }

    @Override
    public void onBackPressed() {
        // Going back closes the screen without saving.
        finish();
    }

    public void done() {
        if (isValidInputAndHighlightErrors()) {

            // Reset first, so that with no date chosen the row gets -1, which onCreate reads as no
            // alarm.
            task.setAlarmTime(-1L);
            // A set DAY_OF_MONTH is taken to mean the user picked a date.
            if (date.isSet(Calendar.DAY_OF_MONTH)) {
                Alarms alarmType = Alarms.getEnumFromSpinner(frequencySelection);
                // The alarm is scheduled under the task's id. The same spinner index is turned
                // into an Alarms value here through getEnumFromSpinner, and into the stored type
                // below through values()[index + 1].
                AlarmFactory.createAlarm(task.getId(), date.getTimeInMillis(), alarmType, this);
                task.setAlarmTime(date.getTimeInMillis());
                task.setAlarmType(Alarms.values()[frequencySelection + 1]);
            } else {
                AlarmFactory.cancelAllAlarms(task.getId(), this);
            }

            Log.v(TAG, "date: " + date.getTimeInMillis());

            task.setTitle(titleText.getText().toString());
            task.setDescription(descriptionText.getText().toString());
            // The content values carry the new title, description and alarm fields, and the URI
            // names the row.
            this.getContentResolver()
                    .update(Uri
                                    .parse(Tasks.CONTENT_URI + "/" + task.getId()),
                            task.getContentValues(), null, null);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {

        menu.add("Delete")
                .setIcon(R.drawable.ic_delete_white_36dp)
                .setOnMenuItemClickListener(
                        new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(
                                    com.actionbarsherlock.view.MenuItem menuItem) {

                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // Alarms are cancelled before the row is deleted, so
                                                // none is left scheduled for a removed task.
                                                AlarmFactory.cancelAllAlarms(task.getId(), EditTaskActivity.this);
                                                getContentResolver().delete(
                                                        Uri
                                                                .parse(Tasks.CONTENT_URI + "/" + task.getId()),
                                                        null, null);
                                                finish();
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                //nothing
                                                break;
                                        }
                                    }
                                };

                                AlertDialog.Builder builder = new AlertDialog.Builder(EditTaskActivity.this);
                                builder.setMessage("Are you sure you want to delete this task?").setPositiveButton("Yes", dialogClickListener)
                                        .setNegativeButton("No", dialogClickListener).show();


                                return true;
                            }
                        }).setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add("Done")
                .setIcon(R.drawable.ic_check_white_36dp)
                .setOnMenuItemClickListener(
                        new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(
                                    com.actionbarsherlock.view.MenuItem menuItem) {
                                done();
                                return true;
                            }
                        })
                .setShowAsAction(
                        com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }
}
