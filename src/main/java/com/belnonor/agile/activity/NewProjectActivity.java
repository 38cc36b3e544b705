/*
 * Creates a project. The Done menu item calls addNewProject, which inserts a Project built from
 * the text field into the projects URI, and then the screen closes. An empty name inserts nothing,
 * but the screen still closes.
 */
package com.belnonor.agile.activity;

import android.os.Bundle;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.belnonor.agile.R;
import com.belnonor.agile.Taskler.Tasks;
import com.belnonor.agile.models.Project;

public class NewProjectActivity extends SherlockActivity {
    private static final String TAG = "NewProjectActivity";
    EditText editTitle;

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.new_project_layout);
        this.getSupportActionBar().setTitle("New Project");
        editTitle = (EditText) this.findViewById(R.id.projectText);
        editTitle.requestFocus();
    }

    public boolean onCreateOptionsMenu(
            com.actionbarsherlock.view.Menu menu) {
        menu.add("Done")
                .setIcon(R.drawable.navigation_accept)
                .setOnMenuItemClickListener(
                        new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(
                                    com.actionbarsherlock.view.MenuItem item) {
                                addNewProject();
                                // Runs even when addNewProject skipped an empty name.
                                finish();
                                return true;
                            }
                        })
                .setShowAsAction(
                        com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    public void addNewProject() {
        String name = editTitle.getText().toString();
        Project project = null;

        // Only the exact empty string is skipped; a name of spaces is still inserted.
        if (!name.equals("")) {
            project = new Project(name);
            getContentResolver().insert(Tasks.CONTENT_URI_PROJECTS,
                    project.getContentValues());
        }
    }
}
