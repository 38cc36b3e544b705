/*
 * Reads every task from the tasks provider's alarm-task query and asks AlarmFactory to schedule an
 * alarm for each one not marked deleted, using its stored time and type. It runs on the
 * IntentService worker thread, so the query and the scheduling happen off the main thread.
 */
package com.belnonor.agile.services;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.belnonor.agile.AlarmFactory;
import com.belnonor.agile.Taskler;
import com.belnonor.agile.models.Alarms;

public class AlarmReregisterService extends IntentService {
    public static final String TAG = "AlarmReregisterService";
    public AlarmReregisterService() {
        super("AlarmReregisterService");
    }


	@Override
	protected void onHandleIntent(Intent intent) {
		Log.v(TAG, "alarm reregistering service intent");
		Cursor cursor = getContentResolver().query(Taskler.Tasks.CONTENT_ALARM_TASKS, null, null, null,  null);
		Log.v(TAG, "cursor dump" +DatabaseUtils.dumpCursorToString(cursor));
		while(cursor.moveToNext()) {
			long id = cursor.getLong(cursor.getColumnIndex("_id"));
			long time = cursor.getLong(cursor.getColumnIndex("alarm_time"));
			long type = cursor.getLong(cursor.getColumnIndex("alarm_type"));
			// isDeleted is stored as an integer, and only 1 counts as deleted.
			boolean isDeleted = cursor.getInt(cursor.getColumnIndex("isDeleted")) == 1;
			
			if(isDeleted) continue;
			
			// The stored integer type is mapped to an Alarms value before scheduling.
			Alarms alarmType = Alarms.getAlarmFromDatabaseType((int)type);
			AlarmFactory.createAlarm(id, time, alarmType, this);
			Log.v(TAG, "task id:" + id);
			Log.v(TAG, "time:" + time);
			Log.v(TAG, "type:" + type);
			Log.v(TAG, "alarm type" + alarmType);
		}
		cursor.close();
		
	}
}
