/*
 * Starts AlarmReregisterService whenever a broadcast arrives, ignoring the intent's contents, so
 * that the alarms stored with tasks are scheduled again.
 */
package com.belnonor.agile.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belnonor.agile.services.AlarmReregisterService;

public class BootReceiver extends BroadcastReceiver{
	/**
	 * Built from the class's toString, so the tag includes the "class " prefix.
	 */
	public static final String TAG = BootReceiver.class.toString() ;
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(TAG, "boot message received!");
		Intent msgIntent = new Intent(context, AlarmReregisterService.class);
		context.startService(msgIntent);
		
	}
}
