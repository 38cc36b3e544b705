/*
 * Schedules and cancels wake-up broadcasts to AlarmReceiver for a task id. createAlarm and
 * cancelAllAlarms both build their PendingIntent through formPendingIntentForAlarm, so the intents
 * match and a cancel finds the scheduled alarm. Android matches PendingIntents by component,
 * action, data URI and request code, but ignores extras.
 */
package com.belnonor.agile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.belnonor.agile.models.Alarms;
import com.belnonor.agile.receivers.AlarmReceiver;

import java.util.Date;

public class AlarmFactory {

	private static final String TAG = "AlarmFactory";
	private static final String ALARM_ACTION = "TASK_ALARM";

	private AlarmFactory() {

	}

	private static PendingIntent formPendingIntentForAlarm(long id, long epochTime,
			Alarms alarmType, Context context) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		// Appending the task id to the tasks content URI gives each task its own intent identity,
		// so alarms of different tasks do not replace each other.
		intent.setData(Uri.withAppendedPath(Taskler.Tasks.CONTENT_URI,
				String.valueOf(id)));
		intent.setAction(ALARM_ACTION);
		intent.putExtra("id", id);
		intent.putExtra("alarmType", alarmType.ordinal());
		intent.putExtra("time", epochTime);
		Log.v(TAG, "URI set to setData" + intent.getData());
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				(int) id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;
	}

	public static void createAlarm(long id, long epochTime, Alarms alarmType,
			Context context) {
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = formPendingIntentForAlarm(id, epochTime,
				alarmType, context);
		// RTC_WAKEUP treats epochTime as wall-clock milliseconds and wakes the device when it
		// fires.
		alarmManager.set(AlarmManager.RTC_WAKEUP, epochTime, pendingIntent);
		Log.v(TAG,
				"creating an alarm of type"
						+ alarmType
						+ " which goes off at :" + new Date(epochTime).toString());
	}

	/**
	 * to cancel all the alarms associated with the task with the given id
	 * 
	 * @param id
	 *            the id of the task
	 * @param mContext
	 */
	public static void cancelAllAlarms(long id, Context mContext) {
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		// Extras play no part in matching, so the 0 time and ONCE type only fill the arguments.
		PendingIntent pendingIntent = formPendingIntentForAlarm(id, 0, Alarms.ONCE, mContext);
		alarmManager.cancel(pendingIntent);
	}
}
