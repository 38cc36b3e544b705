/*
 * Builds each home-screen widget: a header naming the task list, a project label, a list filled
 * through WidgetService, and buttons that open the app or the widget settings. Each widget's list
 * type and project are kept in the app's private SharedPreferences under keys that begin with the
 * widget id. initWidget reads these keys and the static setters write them. updateMyWidgets
 * broadcasts an update carrying all of this provider's widget ids, which onReceive routes into
 * update. It then tells each widget's list to reload.
 */
package com.belnonor.agile.receivers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;
import android.widget.RemoteViews;

import com.belnonor.agile.R;
import com.belnonor.agile.Taskler;
import com.belnonor.agile.activity.TasklerActivity;
import com.belnonor.agile.activity.WidgetConfigurationActivity;
import com.belnonor.agile.services.WidgetService;

import java.util.Arrays;

public class TaskWidgetProvider extends AppWidgetProvider {

	public static final String TAG = "TaskWidgetProvider";
	public static final String ACTION_WIDGET_SETTINGS = "ActionReceiverSettings";
	/**
	 * Extra names used by updateMyWidgets; onReceive looks for the ids extra to take over from the
	 * default AppWidgetProvider dispatch.
	 */
	public static final String WIDGET_IDS_KEY = "taskwidgetproviderwidgetids";
	public static final String WIDGET_DATA_KEY = "taskwidgetproviderwidgetdata";
	public static final String WIDGET_ID = "WIDGET_ID";
	/**
	 * Suffixes appended to the widget id to form per-widget preference keys, e.g. widget 7 gives
	 * "7_WIDGET_TASK_TYPE".
	 */
	private static final String WIDGET_TASK_TYPE = "_WIDGET_TASK_TYPE";
	private static final String WIDGET_PROJECT_TYPE = "_WIDGET_PROJECT_TYPE";
	private static final String[] PROJECT_PROJECTION = new String[]{"_id", "name"};

	@Override
	public void onUpdate(Context ctxt, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.v(TAG, "onUpdate");
		update(ctxt, appWidgetManager, appWidgetIds, null);
	}

	/**
	 * Rebuilds each listed widget in turn from its stored preferences; an empty array updates
	 * nothing.
	 */
	public void update(Context context,
			AppWidgetManager manager, int[] widgetIds, Object data) {
		Log.v(TAG, "WidgetIds"  + Arrays.toString(widgetIds) + "manager" + manager);
		for(int i  = 0; i < widgetIds.length; i++)
			initWidget(context, manager, widgetIds[i]);
	}

	private void initWidget(Context context, AppWidgetManager appWidgetManager, int widgetId){

		RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.app_widget);
		// Unset preferences default to task type 1, which shows the doing header, and project 0,
		// which shows all projects.
		int taskType = getWidgetTaskTypePref(context, widgetId);
		int projectId = getWidgetProjectPref(context, widgetId);

		widget.setTextViewText(R.id.widget_projects, getProjectTextFromId(context, projectId));

		// Types 0, 1 and 2 pick the to-do, doing and done headers; any other value leaves the
		// title as laid out.
		switch(taskType) {
		case 0:
			widget.setTextViewText(R.id.widget_title, context.getText(R.string.widget_todo_header));
			break;
		case 1:
			widget.setTextViewText(R.id.widget_title, context.getText(R.string.widget_doing_header));
			break;
		case 2:
			widget.setTextViewText(R.id.widget_title, context.getText(R.string.widget_done_header));
			break;
		}
		//This is what wires up the asseted listView in the widget
		Intent svcIntent = new Intent(context, WidgetService.class);
		svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

		// Encoding the intent into its own data URI makes the intents for different widget ids
		// distinct, because extras are ignored when the system compares intents; without it,
		// several widgets could end up sharing one adapter.
		svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
		widget.setRemoteAdapter(R.id.words, svcIntent);

		initAppLauncherButton(context, widget, widgetId, projectId);
		initSettingsButton(context, widget, widgetId);

		//THis is the template for the individual items in the widget's listview
		Intent clickIntent = new Intent(context, TasklerActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT gives every widget the same template; each list
		// item's fill-in intent completes it when tapped.
		PendingIntent clickPI=PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		widget.setPendingIntentTemplate(R.id.words, clickPI);
		
		Log.v(TAG, "updating" + widget + widgetId);
		Log.v(TAG, "context" + context);
		appWidgetManager.updateAppWidget(widgetId, widget);
	}

	private String getProjectTextFromId(Context context, int projectId) {
		String projectText;
		// Project id 0 means all projects. Otherwise the name is looked up, and a query with no
		// row yields "Project deleted".
		if(projectId == 0){
			projectText = context.getString(R.string.all_projects);
		}
		else {
			ContentResolver resolver = context.getContentResolver();
			Cursor projectCursor = resolver.query(Taskler.Tasks.getContentUriForProjectWithId(projectId), PROJECT_PROJECTION, null, null, "_id ASC");
			DatabaseUtils.dumpCursor(projectCursor);
			if(projectCursor.moveToFirst()) {
				projectText = projectCursor.getString(projectCursor.getColumnIndex("name"));
			}
			else {
				projectText = "Project deleted";
			}
			projectCursor.close();
		}
		return projectText;
	}

	private void initAppLauncherButton(Context context, RemoteViews widget, int widgetId, int projectId) {
		Intent i = new Intent(context, TasklerActivity.class);
		// NEW_TASK is required to start an activity from outside an activity; CLEAR_TASK clears
		// the existing task so the app opens afresh.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
				| Intent.FLAG_ACTIVITY_CLEAR_TASK); 
		// Only a positive project id is added, so an all-projects widget opens the app with no
		// projectId extra.
		if(projectId > 0) {
			i.putExtra("projectId", projectId);
		}
		// Using the widget id as the request code keeps each widget's PendingIntent separate, so
		// FLAG_UPDATE_CURRENT does not overwrite another widget's projectId extra.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, widgetId, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
		widget.setOnClickPendingIntent(R.id.widget_text_wrapper, pendingIntent);
		widget.setOnClickPendingIntent(R.id.widget_appicon, pendingIntent);
	}

	private void initSettingsButton(Context context, RemoteViews widget,
			int widgetId) {
		Intent settingsClickIntent = new Intent(context, WidgetConfigurationActivity.class);
		settingsClickIntent.putExtra("appWidgetId", widgetId);
		Log.v(TAG, "extra" + settingsClickIntent.getIntExtra("appWidgetId", -1));
		settingsClickIntent.setAction(ACTION_WIDGET_SETTINGS);
		// This shares its request code with the launcher intent, but its component and action
		// differ, so the two PendingIntents stay separate.
		PendingIntent settingsIntent = PendingIntent.getActivity(context, widgetId, settingsClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		widget.setOnClickPendingIntent(R.id.setting, settingsIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Intents carrying WIDGET_IDS_KEY, as sent by updateMyWidgets, are handled here. All other
		// intents go to the default dispatch, which calls onUpdate for standard updates.
		if (intent.hasExtra(WIDGET_IDS_KEY)) {
			int[] ids=intent.getExtras().getIntArray(WIDGET_IDS_KEY);
			// Both branches end in update: the data extra is passed through when present, and
			// otherwise onUpdate passes null.
			if(intent.hasExtra(WIDGET_DATA_KEY)) {
				Parcelable dataToRefresh = intent.getExtras().getParcelable(WIDGET_DATA_KEY);
				this.update(context, AppWidgetManager.getInstance(context), ids, dataToRefresh);
			}
			else {
				this.onUpdate(context, AppWidgetManager.getInstance(context), ids);
			}
		} else {
			super.onReceive(context, intent);
		}
	}
	
	public static String getWidgetTaskTypePrefKey(int widgetId) {
		return widgetId + WIDGET_TASK_TYPE;
	}
	
	public static String getWidgetProjectPrefKey(int widgetId) {
		return widgetId + WIDGET_PROJECT_TYPE;
	}
	
	/**
	 * This fetches the type of task to show in the widget list
	 * @param context
	 * @return {@link TasksDatabase#TODO_VALUE}, {@link TasksDatabase#DOING_VALUE}, {@link TasksDatabase#DONE_VALUE}
	 */
	public static int getWidgetTaskTypePref(Context context, int widgetId) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.belnonor.agile", Context.MODE_PRIVATE); 
		// Defaults to 1 when no type has been saved for this widget.
		return sharedPreferences.getInt(getWidgetTaskTypePrefKey(widgetId), 1);
	}
	
	public static boolean setWidgetTaskTypePref(Context context, int type, int widgetId) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.belnonor.agile", Context.MODE_PRIVATE); 
		// commit writes synchronously and returns whether the write succeeded.
		return sharedPreferences.edit().putInt(getWidgetTaskTypePrefKey(widgetId), type).commit();
	}
	
	public static boolean setWidgetProjectPref(Context context, int project, int widgetId) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.belnonor.agile", Context.MODE_PRIVATE); 
		return sharedPreferences.edit().putInt(getWidgetProjectPrefKey(widgetId), project).commit();
	}
	
	public static int getWidgetProjectPref(Context context, int widgetId) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.belnonor.agile", Context.MODE_PRIVATE); 
		// Defaults to 0, the all-projects value used by getProjectTextFromId.
		return sharedPreferences.getInt(getWidgetProjectPrefKey(widgetId), 0);
	}

	public static void updateMyWidgets(Context ctxt, Parcelable data) {
		AppWidgetManager mgr=AppWidgetManager.getInstance(ctxt);
		// Only widget instances of this provider are collected; if there are none, the broadcast
		// carries an empty array and the loop below does nothing.
		int[] ids=mgr.getAppWidgetIds(new ComponentName(ctxt, TaskWidgetProvider.class));
		Intent updateIntent = new Intent();
		updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		updateIntent.putExtra(TaskWidgetProvider.WIDGET_IDS_KEY, ids);
		updateIntent.putExtra(TaskWidgetProvider.WIDGET_DATA_KEY, data);
		ctxt.sendBroadcast(updateIntent);
		// The broadcast rebuilds the widget frames, but the list rows reload only when each list's
		// data is marked changed here.
		for (int widgetId : ids) {
			mgr.notifyAppWidgetViewDataChanged(widgetId, R.id.words);
		}
	}

}
