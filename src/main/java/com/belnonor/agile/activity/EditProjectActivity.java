/*
 * Renames an existing project. onCreate reads the project id from the "id" extra, queries that row
 * under the projects URI, and shows its name in the text field. The Done menu item calls done,
 * which renames the Project and writes its content values back to the same URI before closing the
 * screen.
 */
package com.belnonor.agile.activity;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.belnonor.agile.R;
import com.belnonor.agile.Taskler.Tasks;
import com.belnonor.agile.models.Project;

public class EditProjectActivity extends SherlockActivity {
    private static final String TAG = "EditProjectActivity";
    private static final String[] PROJECTION = new String[]{Tasks._ID,
            Tasks.PROJECT_DESCRIPTION};
    private Project project;
    private long id;
    private EditText titleText;

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.new_project_layout);
        this.getSupportActionBar().setTitle("Edit Project");
        String title = "";
        // Without an "id" extra this is -1, so the query targets .../projects/-1.
        id = getIntent().getLongExtra("id", -1);
        Log.v(TAG, "id from intent id:" + id);
        Cursor cursor = getContentResolver().query(Uri.parse(Tasks.CONTENT_URI_PROJECTS + "/" + id), PROJECTION, null,
                null, Tasks.PROJECT_DEFAULT_SORT_ORDER);
        Log.v(TAG, "cursor tostring: " + cursor.toString());
        // moveToFirst runs inside this log call, and its side effect positions the cursor for the
        // getString below; removing the call would make that read fail.
        Log.v(TAG, "cursor moving to first" + cursor.moveToFirst());
        // Index 1 is PROJECT_DESCRIPTION ("name") by PROJECTION's order.
        title = cursor.getString(1);
        // The long id is narrowed to int for Project.
        project = new Project(title, (int) id);
        titleText = (EditText) this.findViewById(R.id.projectText);
        titleText.setText(title);
        titleText.requestFocus();
        cursor.close();
    }


    public void done() {
        project.renameProject(titleText.getText().toString());
        // Updates the row named by the project's id with its renamed values; no selection is
        // needed because the URI names the row.
        getContentResolver().update(
                Uri.parse(Tasks.CONTENT_URI_PROJECTS + "/" + project.getId()),
                project.getContentValues(), null, null);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        menu.add("Done")
                .setIcon(R.drawable.navigation_accept)
                .setOnMenuItemClickListener(
                        new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(
                                    com.actionbarsherlock.view.MenuItem item) {
                                done();
                                return true;
                            }
                        })
                .setShowAsAction(
                        com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

}
