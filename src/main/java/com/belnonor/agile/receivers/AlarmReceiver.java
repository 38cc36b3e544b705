/*
 * Relays a fired alarm to ScheduledTaskService, copying the task id, result receiver, alarm type
 * and scheduled time from the broadcast into a service intent, so the work runs in the service and
 * not in the short-lived receiver.
 */
package com.belnonor.agile.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.os.PowerManager;
import android.util.Log;

import com.belnonor.agile.services.ScheduledTaskService;

public class AlarmReceiver extends BroadcastReceiver {
	Context context;
	PowerManager.WakeLock wakeLock;
	int wid;
	int wsize;
	final String TAG = "AlarmReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(TAG, "Recieved Alarm" +  intent.getLongExtra("id", -1));
		Intent serviceIntent = new Intent(context, ScheduledTaskService.class);
		serviceIntent.putExtra("id", intent.getLongExtra("id", -1));
		serviceIntent.putExtra("receiver", (Parcelable)intent.getParcelableExtra("receiver"));
		// Missing extras fall back to -1 for the id and to 0 for the alarm type and time, which
		// the service accepts.
		serviceIntent.putExtra("alarmType", intent.getIntExtra("alarmType", 0));
		serviceIntent.putExtra("time", intent.getLongExtra("time", 0));
		context.startService(serviceIntent);		
	}
}
