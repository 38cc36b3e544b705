/*
 * Shows every project not soft-deleted in a list, with each row giving the name and three task
 * counts computed by subqueries in the projection. Tapping a row makes that project the
 * application's current one, closes this screen and opens the task screen. A long press opens a
 * context menu: Rename opens the edit screen with the row id, and Delete asks for confirmation
 * before soft-deleting through the content resolver. If the deleted project was the current one,
 * the current project is reset to 0.
 */
package com.belnonor.agile.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.belnonor.agile.R;
import com.belnonor.agile.Taskler.Tasks;
import com.belnonor.agile.TasklerApplication;

public class ProjectListActivity extends SherlockListActivity implements AdapterView.OnItemClickListener{

    private static final String TAG = "ProjectListActivity";
    /**
     * The three subqueries count non-deleted tasks of type 1, 2 and 3 per project. They refer to
     * the projects table as alias p, so the provider query behind CONTENT_URI_PROJECTS must use
     * that alias. The _id column is required by the cursor adapter.
     */
    private static final String[] PROJECT_PROJECTION = new String[] {
        "_id",
        "name",
        "dirty",
        "server_id",
        "lastSyncedId",
        "isDeleted",
        "(SELECT count(*) FROM Tasks t where t.project_id = p._id AND t.type = 1 AND isDeleted != 1) as todo_count",
        "(SELECT count(*) FROM Tasks t where t.project_id = p._id AND t.type = 2 AND isDeleted != 1) as doing_count",
        "(SELECT count(*) FROM Tasks t where t.project_id = p._id AND t.type = 3 AND isDeleted != 1) as done_count"
    };

    private int type;
    private TasklerApplication appState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.project_list_layout);
        ActionBar bar = getSupportActionBar();
        bar.setTitle("Projects");
        appState = ((TasklerApplication)getApplication());

        // managedQuery leaves the cursor's lifecycle to the activity. The selection hides
        // soft-deleted projects, and rows come in ascending id order.
        Cursor cursor = managedQuery( Tasks.CONTENT_URI_PROJECTS, PROJECT_PROJECTION, "isDeleted = 0", null, "_id ASC" );
        // Walks every row into the verbose log on each create.
        Log.v(TAG, DatabaseUtils.dumpCursorToString(cursor) + "cursor");
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(
                // The Context for the ListView
                this,
                // Points to the XML for a list item
                R.layout.project_list_item,
                // The cursor to get items from
                cursor,
                // The column to pull text from the cursor
                new String[] { "name",
                                "todo_count",
                                "doing_count",
                                "done_count"},
                // The View in which to put the text for each item in the
                // above list
                new int[] { android.R.id.text1, R.id.badgeTodo, R.id.badgeDoing, R.id.badgeDone});

        this.setListAdapter(adapter);

        ListView listView = getListView();
        listView.setOnItemClickListener(this);
        // Long presses on rows now reach onCreateContextMenu, and the row id arrives later in
        // AdapterContextMenuInfo.
        registerForContextMenu(listView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("New Project")
             .setIcon(R.drawable.content_new)
             .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // newProject ignores its View argument, so null is accepted here.
                        newProject(null);
                        return true;
                    }
                  })
                  .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    /**
     * Takes a View so it can serve as a click handler. The argument is never read.
     */
    public void newProject(View v) {
        Intent myIntent = new Intent(this, NewProjectActivity.class);
        startActivity(myIntent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.v(TAG, "item clicked in project id:" + id + "position:" + position);
        // The id is the row's _id, narrowed from long to int, so ids above Integer.MAX_VALUE would
        // wrap.
        appState.setCurrentProject((int)id);
        Intent myIntent = new Intent(this, TasklerActivity.class);
        // Finishing before starting the task screen keeps this list off the back stack.
        finish();
        startActivity(myIntent);
    }
    /**
     * Sends both position and id extras, whereas the context-menu rename path sends only id.
     */
    public void editProject(View v, int position, long id) {
        Log.v(TAG, "edit task pressed position:" + position + " id: "  + id);
        Intent intent = new Intent(this, EditProjectActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("id", id);
        startActivity(intent);
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("Options");
        // The item ids 0 and 1 are the values the switch in onContextItemSelected matches on.
        menu.add(0, 0, 0, "Rename");
        menu.add(0, 1, 0, "Delete");
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The menu was registered on the ListView, so the info is an AdapterContextMenuInfo, and
        // its id is the project _id.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Log.v(TAG, "onContextItemSelected id pressed " + (int)info.id);
        Log.v(TAG, "item clicked" + item.getItemId());
        switch (item.getItemId()) {
            case 0://edit
                Intent intent = new Intent(this, EditProjectActivity.class);
                intent.putExtra("id", info.id);
                startActivity(intent);
                break;
            case 1://delete
                // A final copy is needed so the anonymous dialog listener can capture the id.
                final int projectId = (int)info.id;
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button deletes. "No" shares the listener but falls
                        // through, so the dialog just closes.
                        switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            deleteProject(projectId);
                            break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Are you sure you want to delete this project?").setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener).show();
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    public boolean deleteProject(int id) {
        Log.v(TAG, "project id field for delete:" + id);
        // The target is the soft-delete base URI plus "/" plus the id; for example, id 7 gives
        // base/7. The returned count is the number of rows the provider affected.
        int count = getContentResolver().delete(Uri.parse(Tasks.CONTENT_URI_PROJECTS_SOFT_DELETE+"/"+id), null, null);
        Log.v(TAG, " count value after deleting project: " + count);
        boolean deleted = false;
        if (count > 0) {
            // A count of 0 leaves the current project unchanged and returns false.
            if (id == appState.getCurrentProjectId()) {
                appState.setCurrentProject(0);
            }
            deleted = true;
        }
        return deleted;
    }

}
