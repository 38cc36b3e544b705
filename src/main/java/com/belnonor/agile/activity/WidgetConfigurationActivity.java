/*
 * Configures which task type and which project an app widget displays. The spinner's data merges a
 * one-row "all projects" cursor (id 0, with totals from CONTENT_TASK_COUNT) ahead of the
 * non-deleted projects. onCreate restores the widget's saved task type and project. Done writes
 * both choices through TaskWidgetProvider, refreshes the widgets and closes. The merged cursor is
 * held in extendedCursor and closed in onDestroy.
 */
package com.belnonor.agile.activity;

import android.appwidget.AppWidgetManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.belnonor.agile.R;
import com.belnonor.agile.Taskler.Tasks;
import com.belnonor.agile.receivers.TaskWidgetProvider;

public class WidgetConfigurationActivity extends SherlockFragmentActivity {
    private static final String TAG = "WidgetConfigurationActivity";
    private int taskType = 0;
    private int projectType = 0;
    RadioGroup radioGroup;
    Spinner projectSpinner;
    /**
     * Set from the intent extra, or -1 when the extra is missing.
     */
    private int widgetId = 0;
    private Cursor extendedCursor;
    private static final String[] PROJECT_PROJECTION = new String[] {
            "_id",
            "name",
            "(SELECT count(*) FROM Tasks t where t.project_id = p._id AND t.type = 1 AND isDeleted != 1) as todo_count",
            "(SELECT count(*) FROM Tasks t where t.project_id = p._id AND t.type = 2 AND isDeleted != 1) as doing_count",
            "(SELECT count(*) FROM Tasks t where t.project_id = p._id AND t.type = 3 AND isDeleted != 1) as done_count"
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A plain query not managed by the activity. It is closed through the MergeCursor in
        // onDestroy.
        final Cursor cursor = getContentResolver().query( Tasks.CONTENT_URI_PROJECTS, PROJECT_PROJECTION, "isDeleted = 0", null, "_id ASC" );


        // Its columns match the adapter's from-columns, so the synthetic row binds like a project
        // row.
        MatrixCursor extras = new MatrixCursor(new String[] {"_id", "name", "todo_count", "doing_count", "done_count"});
        final Cursor allTasksCount = getContentResolver().query(Tasks.CONTENT_TASK_COUNT, null, "isDeleted = 0", null, "_id ASC");
        DatabaseUtils.dumpCursor(allTasksCount);
        // These stay empty strings if the count query returns no rows. With several rows, the last
        // row's values win.
        String todoCount = "";
        String doingCount = "";
        String doneCount = "";
        while(allTasksCount.moveToNext()) {
            todoCount = allTasksCount.getString(allTasksCount.getColumnIndex("todo_count"));
            doingCount = allTasksCount.getString(allTasksCount.getColumnIndex("doing_count"));
            doneCount = allTasksCount.getString(allTasksCount.getColumnIndex("done_count"));
        }
        allTasksCount.close();
        // Id 0 stands for all projects, and it is the value saved when this row is chosen.
        extras.addRow(new String[] { "0", getString(R.string.all_projects), todoCount, doingCount, doneCount });

        // The extras cursor goes first, so "all projects" sits at spinner position 0 and is
        // selected by default.
        Cursor[] cursors = { extras, cursor };
        extendedCursor = new MergeCursor(cursors);
        SimpleCursorAdapter spinnerAdapter = new SimpleCursorAdapter(
                this,
                // Points to the XML for a list item
                R.layout.project_spinner_selection,
                // The cursor to get items from
                extendedCursor,
                // The column to pull text from the cursor
                new String[] { "name",
                                "todo_count",
                                "doing_count",
                                "done_count"},
                // The View in which to put the text for each item in the
                // above list
                new int[] { android.R.id.text1, R.id.badgeTodo, R.id.badgeDoing, R.id.badgeDone});
        spinnerAdapter.setDropDownViewResource(R.layout.project_spinner_dropdown);

        // The layout is set only after the adapter is built, but before findViewById, which needs
        // it.
        setContentView(R.layout.widget_configuration);
        radioGroup = ((RadioGroup)findViewById(R.id.task_type_radio));
        projectSpinner = ((Spinner)findViewById(R.id.projectSpinner));
        projectSpinner.setAdapter(spinnerAdapter);
        ActionBar bar = getSupportActionBar();
        bar.setTitle(getText(R.string.widget_settings));

        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

        // finish() only schedules closing, so the lines below still run, with widget id -1.
        if(widgetId < 0) {
            Toast.makeText(this, "No widget to edit", Toast.LENGTH_LONG).show();
            finish();
        }
        taskType = TaskWidgetProvider.getWidgetTaskTypePref(this, widgetId);
        projectType = TaskWidgetProvider.getWidgetProjectPref(this, widgetId);

        checkRadioGroup(taskType);
        setSpinnerPositionByid(projectType);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Done")
            .setIcon(R.drawable.ic_check_white_36dp)
            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    TaskWidgetProvider.setWidgetTaskTypePref(WidgetConfigurationActivity.this, taskType, widgetId);
                    // The selected item id is the project _id, or 0 for the all-projects row,
                    // narrowed to int.
                    TaskWidgetProvider.setWidgetProjectPref(WidgetConfigurationActivity.this, (int)projectSpinner.getSelectedItemId(), widgetId);
                    TaskWidgetProvider.updateMyWidgets(WidgetConfigurationActivity.this, null); //update widget

                    finish();
                    return true;
                }
            }).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the MergeCursor also closes the project cursor and the matrix cursor it wraps.
        extendedCursor.close();
    }

    /**
     * Scans every position without stopping, so the last match wins. If there is no match, the
     * spinner keeps its current position.
     */
    public void setSpinnerPositionByid(int id) {
        for (int c = 0; c < projectSpinner.getCount(); c++) {
            if (projectSpinner.getItemIdAtPosition(c) == id) {
                projectSpinner.setSelection(c);
            }
        }
    }

    public void onRadioButtonClicked(View v) {
        int radioButtonID = radioGroup.getCheckedRadioButtonId();
        View radioButton = radioGroup.findViewById(radioButtonID);
        int idx = radioGroup.indexOfChild(radioButton);
        taskType = idx;
    }

    /**
     * Any value other than 0, 1 or 2 leaves the group's check unchanged.
     */
    public void checkRadioGroup(int preferenceId) {

        switch(preferenceId) {
            case 0:
                radioGroup.check(R.id.todo);
                break;
            case 1:
                radioGroup.check(R.id.doing);
                break;
            case 2:
                radioGroup.check(R.id.done);
                break;
        }
    }

}
