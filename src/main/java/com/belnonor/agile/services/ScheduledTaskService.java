/*
 * Handles a fired task alarm: it loads the task by id, posts a due notification and moves the task
 * into the doing list. A one-time alarm stores -1 as the alarm time. A repeating alarm is
 * rescheduled one period after the previous time through AlarmFactory, and the new time is saved
 * with the task. If the task was in another list, its old type is saved and it is flagged as
 * swiped to a new list. A deleted or missing task gets no notification and no update.
 */
package com.belnonor.agile.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.belnonor.agile.AlarmFactory;
import com.belnonor.agile.R;
import com.belnonor.agile.Taskler;
import com.belnonor.agile.activity.TasklerActivity;
import com.belnonor.agile.models.Alarms;
import com.belnonor.agile.models.Task;
import com.belnonor.agile.models.TasksDatabase;

import org.joda.time.DateTime;

public class ScheduledTaskService extends IntentService {
    private static final String TAG = "ScheduledTaskService";

    public ScheduledTaskService() {
        super("ScheduledTaskService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Defaults are id -1, alarm type 0 (the first Alarms value) and time 0.
        long id = intent.getLongExtra("id", -1);
        int alarmType = intent.getIntExtra("alarmType", 0);
        long oldTime = intent.getLongExtra("time", 0);
        getNotificationsPreferences();
        // A negative time aborts the intent with an exception before any query runs.
        if(oldTime < 0) {
            throw new RuntimeException("ScheduledTaskService got a time that was less than 0");
        }
        // The type is an Alarms ordinal; a value outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        Alarms alarm = Alarms.values()[alarmType];

        long timeToReregister;
        Log.v(TAG, "alarmType:" + alarm);
        Log.v(TAG, "alarmTypeOrdinal:" + alarmType);
        //Get task data base
        Cursor c = getContentResolver()
                .query(
                        Uri.parse(Taskler.Tasks.CONTENT_URI + "/" + id),
                        PROJECTION, null, null,
                        "position ASC");
        if(c.moveToFirst()) {
            // Columns are read by position in PROJECTION: 1 title, 2 description, 3 type, 4
            // project_id, 5 isDeleted.
            String title = c.getString(1);
            String description = c.getString(2);
            int type = c.getInt(3);
            int projectId = c.getInt(4);
            boolean isDeleted = c.getInt(5) == 1;
            if(!isDeleted) {
                Task t = new Task(title, description, id, type);
                t.setProjectId(projectId);
                makeNotification(t);
                // ONCE must not reach reRegisterAlarm, which throws for it, so -1 is stored as the
                // alarm time instead.
                if(alarm.equals(Alarms.ONCE)) {
                    t.setAlarmTime(-1L);
                }
                else {
                    timeToReregister = reRegisterAlarm(id, oldTime, alarm);
                    t.setAlarmTime(timeToReregister);
                }
                // Every fired task ends in the doing list, whatever its type was before.
                t.setType(TasksDatabase.DOING_VALUE);
                ContentValues values = t.getContentValues();

                // Compared against the type read from the row, not against t, because t was just
                // set to doing.
                if(!(type == TasksDatabase.DOING_VALUE)) {
                    Log.v(TAG, "type:" + type + "swiped to new list = true");
                    values.put("swiped_to_new_list", true);
                    values.put("old_task_type", type);
                }

                getContentResolver()
                        .update(Uri.parse(Taskler.Tasks.CONTENT_URI + "/" + t.getId()), values, null, null);

            }
        }
        c.close();

    }

    public void getNotificationsPreferences() {
    }

    /**
     * Adds one period to the last alarm time using Joda-Time, keeping the time of day and clamping
     * month ends, so that a day 31 plus one month lands on the last day of a shorter month. It
     * then schedules the alarm and returns the new millis. NONE and ONCE throw.
     */
    public long reRegisterAlarm(long id, long oldTime, Alarms alarm) {
        DateTime dateTime = new DateTime(oldTime);
        long newTime;
        Log.v(TAG, "oldTime:" + oldTime);
        Log.v(TAG, "alarmtype:" + alarm);
        Log.v(TAG, "reRegister gregorian calendar:" + dateTime);
        switch (alarm) {
            case NONE:
                throw new RuntimeException("this should never happen");
            case ONCE:
                //This is handled after figuring out if the task is rescheduled
                throw new RuntimeException("this should never happen");
            case DAILY:
                dateTime = dateTime.plusDays(1);
                break;
            case WEEKLY:
                dateTime = dateTime.plusWeeks(1);
                break;
            case MONTHLY:
                dateTime = dateTime.plusMonths(1);
                break;
            case YEARLY:
                dateTime = dateTime.plusYears(1);
                break;
            default:
                break;
        }
        Log.v(TAG, "dateTime after modification:" + dateTime);
        newTime = dateTime.getMillis();
        Log.v(TAG, "milis" + newTime);
        AlarmFactory.createAlarm(id, newTime, alarm, this);

        return newTime;
    }

    /**
     * Posts a notification titled with the app name and text such as "'Report' is due"; tapping it
     * opens TasklerActivity with selectedTab 1.
     */
    public void makeNotification(Task t){
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        int icon = R.drawable.alert_icon;

        Bitmap map = BitmapFactory.decodeResource(getResources(), icon);
        int height = (int)getResources().getDimension(android.R.dimen.notification_large_icon_height);
        int width = (int)getResources().getDimension(android.R.dimen.notification_large_icon_width);
        Log.v(TAG, "width before" + map.getWidth());
        Log.v(TAG, "height before" + map.getHeight());
        // The large icon is scaled to the platform's notification large-icon size.
        map =  Bitmap.createScaledBitmap(map, width, height, true);
        Log.v(TAG, "width after" + map.getWidth());
        Log.v(TAG, "height after" + map.getHeight());

        Context context = getApplicationContext();
        CharSequence contentTitle = getString(R.string.app_name);
        CharSequence contentText = "'" + t.getTitle() + "' is due" ;
        Intent notificationIntent = new Intent(this, TasklerActivity.class);
        notificationIntent.putExtra("selectedTab", 1); // this will open the right tab
        // Request code 0 with no flags means every notification reuses one PendingIntent; this
        // works because all of them carry the same extra.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // When unset, the ringtone defaults to off and vibration defaults to on.
        boolean isNotificationRingtone = preferences.getBoolean("notifications_ringtone", false);
        boolean isNotificationVibrate = preferences.getBoolean("notifications_vibrate", true);
        Log.v(TAG, "notifications ringtone:" + isNotificationRingtone);
        Log.v(TAG, "notifications vibrate:" + isNotificationVibrate);
        Notification notification = new NotificationCompat.Builder(context)
               .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setLargeIcon(map)
                .setSmallIcon(icon)
                .setContentIntent(contentIntent)
               .getNotification();

        // The sound is the bundled raw resource, addressed by its resource id in an
        // android.resource URI.
        if(isNotificationRingtone) notification.sound = Uri.parse("android.resource://"+ this.getPackageName() + "/" + R.raw.notification_sound);
        // Auto-cancel removes the notification once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        if(isNotificationVibrate) notification.defaults |= Notification. DEFAULT_VIBRATE;

        // Set the Light (if the phone has one)
        notification.flags |= Notification.FLAG_SHOW_LIGHTS; 
        // Green light, blinking 300 ms on and 1000 ms off.
        notification.ledARGB = 0xFF00FF00;
        notification.ledOnMS = 300;
        notification.ledOffMS = 1000;

        // The task id, cast to int, is the notification id, so a task that fires again replaces
        // its earlier notification.
        mNotificationManager.notify((int)t.getId(), notification);

    }
    /**
     * Column order matters, because onHandleIntent reads these columns by index.
     */
    private static final String[] PROJECTION = new String[]{"_id", "title", "description", "type", "project_id", "isDeleted"};
}
