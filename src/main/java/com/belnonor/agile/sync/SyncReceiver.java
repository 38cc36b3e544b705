/*
 * Receives broadcasts, such as the sync-done broadcast that AgileSauceSyncHandler.postSync sends
 * with a TIME extra, and only logs each one.
 */
package com.belnonor.agile.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SyncReceiver extends BroadcastReceiver {
	
	private static final String TAG = "SyncReceiver";
	public static final String SYNC_DONE_ACTION = "come.sauce.agile.action.sync.done";
	public static final String TIME = "time";
	

	@Override
	public void onReceive(Context context, Intent intent) {


		
		
		Log.v(TAG, "SyncReceiver onRecieve");

	}
}
