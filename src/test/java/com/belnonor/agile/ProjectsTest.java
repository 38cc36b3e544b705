/*
 * Robolectric tests for projects. One drives the UI from the board's up button to the project
 * list, then creates, opens, renames and deletes projects. Others insert rows directly through the
 * content resolver and check the per-list counts, the soft-delete URI and the current-project
 * setting. The local helpers project, state and softDelete all go through the provider, so they
 * see what the app sees. Each test starts on a fresh install that already holds project 1, "Life",
 * with three To-do tasks.
 */
package com.belnonor.agile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belnonor.agile.activity.EditProjectActivity;
import com.belnonor.agile.activity.NewProjectActivity;
import com.belnonor.agile.activity.ProjectListActivity;
import com.belnonor.agile.activity.TasklerActivity;
import com.belnonor.agile.Taskler.Tasks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {

    /** Rows of the project list as shown: "name todo doing done". */
    private static List<String> rows(ProjectListActivity list) {
        ListView view = list.getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            View row = view.getAdapter().getView(i, null, view);
            StringBuilder text = new StringBuilder();
            // Badges are read in To-do, Doing, Done order after the name, joined by single spaces.
            for (int id : new int[] {android.R.id.text1, R.id.badgeTodo, R.id.badgeDoing, R.id.badgeDone}) {
                text.append(text.length() > 0 ? " " : "").append(((TextView) row.findViewById(id)).getText());
            }
            rows.add(text.toString());
        }
        return rows;
    }

    private static ProjectListActivity up(TasklerActivity board) {
        // Selecting the home item is what opens the project list; Drive.next then builds the
        // activity the board started.
        board.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        return Drive.next(board, ProjectListActivity.class);
    }

    /** Long-presses the row as a user does and picks the context menu item. */
    private static void longPress(ProjectListActivity list, int position, int item) {
        ListView view = list.getListView();
        // getChildAt uses the position as a child index, which matches only while the first row is
        // at the top and every row is laid out.
        view.getChildAt(position).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Judging by the tests below, item 0 opens the edit screen and item 1 asks to delete.
        shadowOf(menu).clickOnItem(item);
        Drive.idle();
    }

    @Test
    public void upListsProjectsThenNewOpenRenameDelete() {
        ProjectListActivity list = up(Drive.launchBoard());
        // The only project so far is the starter one, with three To-do tasks.
        assertEquals(List.of("Life 3 0 0"), rows(list));

        Drive.clickMenu(list, "New Project");
        NewProjectActivity form = Drive.next(list, NewProjectActivity.class);
        ((EditText) form.findViewById(R.id.projectText)).setText("Work");
        Drive.clickMenu(form, "Done");
        assertTrue(form.isFinishing());
        Drive.clickMenu(list, "New Project");
        // Done with an empty name adds no project, as the next assertion shows only two rows.
        Drive.clickMenu(Drive.next(list, NewProjectActivity.class), "Done");
        assertEquals(List.of("Life 3 0 0", "Work 0 0 0"), rows(list));

        ListView projects = list.getListView();
        // Picking a project finishes the list and starts the board on that project.
        projects.performItemClick(projects.getChildAt(1), 1, projects.getItemIdAtPosition(1));
        assertTrue(list.isFinishing());
        TasklerActivity board = Drive.next(list, TasklerActivity.class);
        assertEquals("Work", board.getSupportActionBar().getTitle().toString());

        list = up(board);
        longPress(list, 1, 0);
        EditProjectActivity edit = Drive.next(list, EditProjectActivity.class);
        EditText name = (EditText) edit.findViewById(R.id.projectText);
        assertEquals("Work", name.getText().toString());
        name.setText("Job");
        Drive.clickMenu(edit, "Done");
        assertTrue(edit.isFinishing());
        assertEquals(List.of("Life 3 0 0", "Job 0 0 0"), rows(list));

        longPress(list, 1, 1);
        // Deletion happens only after the confirmation dialog's positive button.
        Drive.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("Life 3 0 0"), rows(list));
    }

    private static ContentResolver db() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Adds a project (server_id null: never synced) with tasks of the given types; negative = deleted. */
    private static long project(String name, String serverId, int... types) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("server_id", serverId);
        values.put("dirty", 0);
        // The new row's id is read from the last path segment of the URI that insert returns.
        long id = Long.parseLong(db().insert(Tasks.CONTENT_URI_PROJECTS, values).getLastPathSegment());
        for (int type : types) {
            values = new ContentValues();
            values.put("title", name + type);
            values.put("type", Math.abs(type));
            values.put("project_id", id);
            // Negative types mark the task deleted while storing the absolute type.
            values.put("isDeleted", type < 0);
            values.put("dirty", 0);
            db().insert(Tasks.CONTENT_URI, values);
        }
        return id;
    }

    /** "isDeleted dirty" of the project and then of each of its tasks; empty when it is gone. */
    private static List<String> state(long project) {
        List<String> state = new ArrayList<>();
        String[] columns = {"isDeleted", "dirty"};
        for (Cursor c : new Cursor[] {db().query(Tasks.CONTENT_URI_PROJECTS, columns, "_id=" + project, null, "_id"),
                db().query(Tasks.CONTENT_URI, columns, "project_id=" + project, null, "_id")}) {
            while (c.moveToNext()) {
                state.add(c.getInt(0) + " " + c.getInt(1));
            }
            c.close();
        }
        return state;
    }

    private static int softDelete(long project) {
        return db().delete(Uri.parse(Tasks.CONTENT_URI_PROJECTS_SOFT_DELETE + "/" + project), null, null);
    }

    @Test
    public void countsPerListLeaveOutDeletedTasksAndProjects() {
        // Types 1, 1, -1, 2, 3, -3, 3 give To-do 2, because the deleted 1 is left out, Doing 1 and
        // Done 2; the row therefore reads "Work 2 1 2".
        project("Work", null, 1, 1, -1, 2, 3, -3, 3);
        project("Old", "s1", 1);
        // "Gone" has a server id, so it is only marked deleted, yet it still drops out of the
        // list.
        softDelete(project("Gone", "s2", 1, 2));
        project("Empty", null);
        ProjectListActivity list = Robolectric.buildActivity(ProjectListActivity.class).setup().get();
        // Rows follow insertion order; a project with no tasks still shows zero counts.
        assertEquals(List.of("Life 3 0 0", "Work 2 1 2", "Old 1 0 0", "Empty 0 0 0"), rows(list));
    }

    @Test
    public void unsyncedProjectIsRemovedWithItsTasksSyncedOneIsMarkedDeletedAndDirty() {
        long plain = project("Local", null, 1, 2);
        long synced = project("Shared", "s1", 1, 3);
        // The project row comes first, then its two tasks, all inserted as not deleted and clean.
        assertEquals(List.of("0 0", "0 0", "0 0"), state(synced));

        // A project without a server id is removed outright together with its tasks, and the call
        // reports one row.
        assertEquals(1, softDelete(plain));
        assertEquals(List.of(), state(plain));
        assertEquals(1, softDelete(synced));
        // A synced project and its tasks are kept but marked deleted and dirty, so they can still
        // be synced.
        assertEquals(List.of("1 1", "1 1", "1 1"), state(synced));
        // The starter project and its three tasks remain not deleted and dirty, untouched by the
        // other deletes.
        assertEquals(List.of("0 1", "0 1", "0 1", "0 1"), state(1));
        // An unknown id matches no project, so zero rows are reported.
        assertEquals(0, softDelete(99));
    }

    @Test
    public void choosingTheFirstProjectAgainAfterAnotherStoresIt() {
        TasklerApplication app = (TasklerApplication) RuntimeEnvironment.getApplication();
        // A fresh install starts on project 1.
        assertEquals(1, app.getCurrentProjectId());
        app.setCurrentProject(5);
        // Switching back to project 1 after another project must be stored, not skipped.
        app.setCurrentProject(1);
        assertEquals(1, app.getCurrentProjectId());
    }

    @Test
    public void deletingTheCurrentProjectSendsTheBoardToTheProjectList() {
        TasklerApplication app = (TasklerApplication) RuntimeEnvironment.getApplication();
        project("Work", null);
        ActivityController<TasklerActivity> board = Robolectric.buildActivity(TasklerActivity.class).setup();
        Drive.idle();
        ProjectListActivity list = up(board.get());
        // Pausing and stopping the board leaves it in the state it has when the project list
        // covers it.
        board.pause().stop();

        // Deleting a project other than the current one leaves the current project alone.
        longPress(list, 1, 1);
        Drive.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, app.getCurrentProjectId());
        // Deleting the current project sets the current id to 0, and state(1) shows the project
        // and its tasks are gone.
        longPress(list, 0, 1);
        Drive.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, app.getCurrentProjectId());
        assertEquals(List.of(), state(1));

        list.finish();
        // Returning to the board with no current project finishes it and opens the project list.
        board.restart().resume();
        Drive.idle();
        assertTrue(board.get().isFinishing());
        Drive.next(board.get(), ProjectListActivity.class);

        // A fresh launch with no current project does the same.
        TasklerActivity launched = Robolectric.buildActivity(TasklerActivity.class).setup().get();
        assertTrue(launched.isFinishing());
        Drive.next(launched, ProjectListActivity.class);
    }
}
