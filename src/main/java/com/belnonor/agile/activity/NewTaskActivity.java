/*
 * Creates tasks in the current project, with a type taken from the "type" extra. Done validates,
 * creates the task and closes; New creates without validating and then relaunches the same intent
 * for another entry. createTask inserts the row, takes the new id from the returned URI, and when
 * a date was chosen applies the alarm and updates the row again.
 */
package com.belnonor.agile.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import com.belnonor.agile.R;
import com.belnonor.agile.Taskler.Tasks;
import com.belnonor.agile.TasklerApplication;
import com.belnonor.agile.models.Task;

import java.util.Calendar;

public class NewTaskActivity extends TaskViewActivity {
    private static final String TAG = "NewTaskActivity";
    private TasklerApplication appState;
    private int type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getSupportActionBar().setTitle("New Task");

        // Defaults to type 1 when the extra is absent.
        type = getIntent().getIntExtra("type", 1);
        appState = (TasklerApplication) getApplication();
    }

    @Override
    public void done() {
        if (isValidInputAndHighlightErrors()) {
            createTask();
            finish();
        }
    }

    /**
     * Skips isValidInputAndHighlightErrors. An empty title creates nothing, because createTask
     * checks for it, but the form is still reopened.
     */
    public void batchDone() {
        createTask();
        Intent intent = getIntent();
        finish();
        // Relaunching with the same intent opens a blank form that keeps the same "type" extra.
        startActivity(intent);
    }

    public Task createTask() {
        EditText editTitle = (EditText) this.findViewById(R.id.editTitle);
        EditText editDescription = (EditText) this
                .findViewById(R.id.editDescription);

        String title = editTitle.getText().toString();
        String description = editDescription.getText().toString();
        Task task = null;
        if (!title.equals("")) {
            // -1L is a placeholder id until the insert returns the real one.
            task = new Task(title, description, -1L, type,
                    appState.getCurrentProjectId());

            ContentValues values = task.getContentValues();
            Uri uri = getContentResolver().insert(Tasks.CONTENT_URI, values);
            // The new row's id is the URI's last path segment, so .../tasks/42 gives 42.
            long id = Long.parseLong((uri.getLastPathSegment()));
            task.setId(id);

            //has user updated date?
            //and update with new tid
            if (date.isSet(Calendar.DAY_OF_MONTH)) {
                task = createOrCancelAlarm(task);
                getContentResolver().update(uri, task.getContentValues(), null, null);
            }
        }

        // Returns null when the title was empty.
        return task;
    }

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        menu.add("New")
                .setIcon(R.drawable.ic_add_white_36dp)
                .setOnMenuItemClickListener(
                        new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(
                                    com.actionbarsherlock.view.MenuItem menuItem) {
                                batchDone();
                                return true;
                            }
                        })
                .setShowAsAction(
                        com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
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
