/*
 * Supplies the rows of a home-screen collection widget: one row per non-deleted task, ordered by
 * position. The widget id comes from the launching intent. Its saved project and task-type
 * preferences pick the provider URI and the project filter. loadData replaces the task list on
 * each call. The constructor runs it once so getCount has data from the start, and
 * onDataSetChanged reruns it after re-reading the project preference.
 */
package com.belnonor.agile.widget;

import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.belnonor.agile.R;
import com.belnonor.agile.Taskler;
import com.belnonor.agile.models.Task;
import com.belnonor.agile.receivers.TaskWidgetProvider;

import java.util.List;

public class TaskWidgetViewFactory implements RemoteViewsService.RemoteViewsFactory {
	private static final String TAG = "TaskWidgetViewFactory";
	private Context ctxt = null;
	private int appWidgetId;
	private int projectId;
	private int taskType;


	/**
	 * An intent without a widget id falls back to INVALID_APPWIDGET_ID, and the preferences are
	 * then read for that id.
	 */
	public TaskWidgetViewFactory(Context ctxt, Intent intent) {
		Log.v(TAG, "CONSTRUCTOR");
		this.ctxt=ctxt;
		appWidgetId=intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		projectId = TaskWidgetProvider.getWidgetProjectPref(ctxt, appWidgetId);
		taskType = TaskWidgetProvider.getWidgetTaskTypePref(ctxt, appWidgetId);
		loadData();
	}

	@Override public void onCreate() {}
	@Override public void onDestroy() {}

	@Override
	public int getCount() {
		return tasks.size();
	}

	@Override
	public RemoteViews getViewAt(int position) {
		// Each row shows the task title, and its fill-in intent carries selectedTab = taskType and
		// that task's projectId. Android merges these extras into the collection's pending intent
		// template when the row is tapped.
		RemoteViews row=new RemoteViews(ctxt.getPackageName(), R.layout.widget_row);

		row.setTextViewText(android.R.id.text1, tasks.get(position).getTitle());

		Intent i=new Intent();

		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.putExtra("selectedTab", taskType);
		i.putExtra("projectId", tasks.get(position).getProjectId());

		row.setOnClickFillInIntent(android.R.id.text1, i);

		return(row);
	}

	@Override public RemoteViews getLoadingView() { return(null); }
	@Override public int getViewTypeCount() { return(1); }
	/**
	 * Ids are list positions, which hasStableIds reports as stable.
	 */
	@Override public long getItemId(int position) { return(position); }
	@Override public boolean hasStableIds() { return(true); }


	@Override
	public void onDataSetChanged() {
		// Only the project preference is re-read here, because loadData re-reads the task type
		// itself.
		projectId = TaskWidgetProvider.getWidgetProjectPref(ctxt, appWidgetId);
		loadData();
	}

	private List<Task> tasks;
	private static final String[] PROJECTION=new String[] {
			"_id", "title", "alarm_time", "alarm_type", "description", "project_id", "position"
	};

	public void loadData() {
		final ContentResolver provider = ctxt.getContentResolver();
		Log.v(TAG, "provider" +provider);
		taskType = TaskWidgetProvider.getWidgetTaskTypePref(ctxt, appWidgetId);


		Uri data = null;

		switch (taskType) {
			case 0:
				data = Taskler.Tasks.CONTENT_URI_TODO;
				break;
			case 1:
				data = Taskler.Tasks.CONTENT_URI_DOING;
				break;
			case 2:
				data = Taskler.Tasks.CONTENT_URI_DONE;
				break;
			default:
				break;
		}
		Log.v(TAG, "data" + data);
		final Cursor cursor = provider.query(
				data,
				PROJECTION,
				getQueryString(),
				null, // selection args
				"position ASC");
		DatabaseUtils.dumpCursor(cursor);
		// Rows arrive sorted by "position ASC", and the cursor is closed once converted to the
		// list.
		tasks = Task.cursorToTaskListAdapter(cursor);
		cursor.close();
	}

	private String getQueryString() {
		Log.v(TAG, "provjectId" + projectId);

		// A projectId of zero or less drops the project filter; 7 gives "project_id = 7 AND
		// isDeleted = 0".
		return projectId <= 0 ? "isDeleted = 0" : "project_id = " + projectId + " AND isDeleted = 0";
	}
}
