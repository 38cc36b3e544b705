/*
 * Robolectric tests of the board's three lists and of the task content provider's ordering and
 * delete rules. UI tests synthesize touch gestures (swipe, drag by the handle, long press) on the
 * board's window and check the rows shown, the counts in the tab badges and the rows stored.
 * Provider tests insert and update rows through the ContentResolver and read titles back in
 * position order. The seeded first list of project 1 holds SWIPE, TAP and SYNC in that order,
 * which every expected list below builds on.
 */
package com.belnonor.agile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.belnonor.agile.activity.TasklerActivity;
import com.belnonor.agile.models.Alarms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 7, 8, 9, 10 and 20 on the board's lists, and the provider's position and delete rules. */
@RunWith(RobolectricTestRunner.class)
public class TaskListTest {
    /**
     * Titles of the three seeded tasks, used to find rows and to name expected orders.
     */
    static final String SWIPE = "Swipe task to move between lists", TAP = "Tap to edit",
            SYNC = "Enable sync to access your tasks on the web";
    /**
     * The application's resolver, shared by the tests and by the id and titles helpers.
     */
    final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void swipeMovesTaskToTheTopOfTheNextOrPreviousList() {
        TasklerActivity board = Drive.launchBoard();
        // Swiping row 0 right twice moves SWIPE and then TAP to the top of the second list,
        // leaving only SYNC.
        swipe(board, 0, 1);
        swipe(board, 0, 1);
        assertEquals(Arrays.asList(SYNC), Drive.rows(board));
        // Swiping left from the first list moves SYNC to the third list, giving the badges "0 2
        // 1".
        swipe(board, 0, -1);
        assertEquals(Arrays.asList(), Drive.rows(board));
        assertEquals("0 2 1", badges(board));
        board.getSupportActionBar().setSelectedNavigationItem(1);
        Drive.idle();
        assertEquals(Arrays.asList(TAP, SWIPE), Drive.rows(board));
        board.getSupportActionBar().setSelectedNavigationItem(2);
        Drive.idle();
        assertEquals(Arrays.asList(SYNC), Drive.rows(board));
    }

    @Test
    public void dragByTheHandleStoresTheNewOrder() {
        TasklerActivity board = Drive.launchBoard();
        ListView list = Drive.list(board);
        View handle = list.getChildAt(0).findViewById(R.id.drag_handle);
        int[] at = new int[2];
        handle.getLocationOnScreen(at);
        float x = at[0] + handle.getWidth() / 2f, y = at[1] + handle.getHeight() / 2f;
        // Drags straight down from the middle of row 0's handle by the distance between row 0's
        // and row 2's bottoms, so the drop lands on row 2. The result is checked both on screen
        // and in stored position order.
        gesture(board, x, y, x, list.getChildAt(2).getBottom() - list.getChildAt(0).getBottom() + y);
        assertEquals(Arrays.asList(TAP, SYNC, SWIPE), Drive.rows(board));
        assertEquals(Arrays.asList(TAP, SYNC, SWIPE), titles("type = 1"));
    }

    @Test
    public void longPressDeleteMarksTheTaskDeleted() {
        TasklerActivity board = Drive.launchBoard();
        // Schedules a daily alarm for TAP a minute ahead, so the delete can be shown to cancel it.
        AlarmFactory.createAlarm(id(TAP), System.currentTimeMillis() + 60000, Alarms.DAILY, board);
        View row = Drive.list(board).getChildAt(1);
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        long down = SystemClock.uptimeMillis();
        // Presses inside row 1 (TAP) and holds for twice the long-press timeout, so the context
        // menu opens before the finger is lifted.
        touch(board, down, MotionEvent.ACTION_DOWN, at[0] + 100, at[1] + 20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * ViewConfiguration.getLongPressTimeout()));
        touch(board, down, MotionEvent.ACTION_UP, at[0] + 100, at[1] + 20);
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // The context menu's popup is the newest window; its ListView is found by a depth-first
        // search.
        ListView menu = listIn(windows.get(windows.size() - 1));
        // Delete is the first item after any header views.
        int delete = menu.getHeaderViewsCount();
        assertEquals("Delete", menu.getAdapter().getItem(delete).toString());
        menu.performItemClick(menu.getChildAt(delete), delete, 1);
        Drive.idle();
        // The task leaves the list and the badges, but its row stays stored with isDeleted = 1.
        assertEquals(Arrays.asList(SWIPE, SYNC), Drive.rows(board));
        assertEquals("2 0 0", badges(board));
        assertEquals(Arrays.asList(TAP), titles("isDeleted = 1"));
        assertTrue(shadowOf((AlarmManager) board.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void clearListDeletesOnlyThatListOfTheCurrentProject() {
        // A second project with a first-list task, plus a second-list task in project 1, must both
        // survive the clear.
        Uri other = resolver.insert(Taskler.Tasks.CONTENT_URI_PROJECTS, project("Work"));
        resolver.insert(Taskler.Tasks.CONTENT_URI, task("Other project", 1, (int) ContentUris.parseId(other)));
        resolver.insert(Taskler.Tasks.CONTENT_URI, task("Doing here", 2, 1));
        TasklerActivity board = Drive.launchBoard();
        Drive.clickMenu(board, "Delete all tasks in list");
        Drive.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(), Drive.rows(board));
        // Only the three seeded rows of project 1's first list are marked deleted; the badge "0 1
        // 0" counts project 1's second-list task and not the other project's task.
        assertEquals("0 1 0", badges(board));
        assertEquals(Arrays.asList(SWIPE, TAP, SYNC), titles("isDeleted = 1"));
        assertEquals(Arrays.asList("Other project", "Doing here"), titles("isDeleted != 1"));
    }

    @Test
    public void badgesFollowProviderChanges() {
        TasklerActivity board = Drive.launchBoard();
        // Inserted straight into the provider without relaunching the board; after idling, the
        // second badge shows the new count.
        resolver.insert(Taskler.Tasks.CONTENT_URI, task("From elsewhere", 2, 1));
        Drive.idle();
        assertEquals("3 1 0", badges(board));
    }

    @Test
    public void newAndMovedTasksGoAboveTheFirstAndMoveOnce() {
        resolver.insert(Taskler.Tasks.CONTENT_URI, task("New", 1, 1));
        // A new task goes above the existing first task of its list.
        assertEquals(Arrays.asList("New", SWIPE, TAP, SYNC), titles("type = 1"));
        resolver.insert(Taskler.Tasks.CONTENT_URI, task("Doing", 2, 1));
        Uri tap = Uri.withAppendedPath(Taskler.Tasks.CONTENT_URI, String.valueOf(id(TAP)));
        // The first move of TAP returns 1 and puts it above "Doing". Repeating it returns 0, as
        // does a move of the absent id 99.
        assertEquals(1, resolver.update(tap, move(2), null, null));
        assertEquals(0, resolver.update(tap, move(2), null, null));
        assertEquals(0, resolver.update(Uri.withAppendedPath(Taskler.Tasks.CONTENT_URI, "99"), move(2), null, null));
        assertEquals(Arrays.asList(TAP, "Doing"), titles("type = 2"));
    }

    @Test
    public void reorderShiftsTheRowsBetween() {
        resolver.insert(Taskler.Tasks.CONTENT_URI, task("Top", 1, 1));
        // Starting order Top 0, SWIPE 1, TAP 2, SYNC 3. Moving SWIPE from 1 to 3 shifts TAP and
        // SYNC up one: Top, TAP, SYNC, SWIPE.
        reorder(SWIPE, 1, 3);
        assertEquals(Arrays.asList("Top", TAP, SYNC, SWIPE), titles("type = 1"));
        // Moving SYNC up from 2 to 0 shifts Top and TAP down one: SYNC, Top, TAP, SWIPE.
        reorder(SYNC, 2, 0);
        assertEquals(Arrays.asList(SYNC, "Top", TAP, SWIPE), titles("type = 1"));
    }

    @Test
    public void softDeleteKeepsTheRowAndLeavesTheCounts() {
        TasklerApplication app = (TasklerApplication) RuntimeEnvironment.getApplication();
        ContentValues deleted = new ContentValues();
        deleted.put("isDeleted", 1);
        resolver.update(Uri.withAppendedPath(Taskler.Tasks.CONTENT_URI, String.valueOf(id(SWIPE))), deleted, null, null);
        assertEquals(2, app.getTaskCount(Taskler.Tasks.CONTENT_URI_TODO));
        Cursor counts = resolver.query(Taskler.Tasks.CONTENT_TASK_COUNT, null, null, null, null);
        counts.moveToFirst();
        assertEquals(2, counts.getInt(counts.getColumnIndex("todo_count")));
        counts.close();
        assertEquals(Arrays.asList(SWIPE), titles("isDeleted = 1"));
    }

    /** A drop as TaskListCursorAdapter.drop sends it: list indices, flag by direction. */
    private void reorder(String title, int from, int to) {
        ContentValues v = new ContentValues();
        v.put("position", to);
        v.put("old_position", from);
        // An upward move (from > to) sets increment_flag; a move down sets decrement_flag.
        v.put(from > to ? "increment_flag" : "decrement_flag", true);
        v.put("type", 1);
        v.put("project_id", 1);
        resolver.update(Uri.withAppendedPath(Taskler.Tasks.CONTENT_URI, String.valueOf(id(title))), v, null, null);
    }

    /**
     * The values of a swipe move out of list 1 of project 1 into the given list type.
     */
    private static ContentValues move(int type) {
        ContentValues v = new ContentValues();
        v.put("type", type);
        v.put("swiped_to_new_list", true);
        v.put("project_id", 1);
        v.put("old_task_type", 1);
        return v;
    }

    private static ContentValues task(String title, int type, int project) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("type", type);
        v.put("project_id", project);
        return v;
    }

    private static ContentValues project(String name) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        return v;
    }

    /**
     * Id of the first row with that title; the row is assumed to exist, since moveToFirst's result
     * is not checked.
     */
    private long id(String title) {
        Cursor c = resolver.query(Taskler.Tasks.CONTENT_URI, new String[] { "_id" }, "title = ?",
                new String[] { title }, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    /** Titles of the matching tasks in position order (a type's order is its list's order). */
    private List<String> titles(String selection) {
        // No deleted filter is added, so callers put isDeleted in the selection when it matters.
        Cursor c = resolver.query(Taskler.Tasks.CONTENT_URI, new String[] { "title" }, selection, null,
                "position ASC");
        List<String> titles = new ArrayList<>();
        while (c.moveToNext()) {
            titles.add(c.getString(0));
        }
        c.close();
        return titles;
    }

    /** The list view of a window, e.g. of the context menu's popup. */
    private static ListView listIn(View view) {
        // Depth-first: children are searched before the view itself, and the first ListView found
        // is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        // The view itself is returned only when no descendant is a ListView; null when none is
        // found at all.
        return view instanceof ListView ? (ListView) view : null;
    }

    private static String badges(TasklerActivity board) {
        ActionBar bar = board.getSupportActionBar();
        StringBuilder badges = new StringBuilder();
        for (int i = 0; i < bar.getTabCount(); i++) {
            // The count is the third child of each tab's custom layout; counts are joined with
            // spaces in tab order, e.g. "3 1 0".
            badges.append(i > 0 ? " " : "").append(
                    ((TextView) ((LinearLayout) bar.getTabAt(i).getCustomView()).getChildAt(2)).getText());
        }
        return badges.toString();
    }

    /** Swipes row `row` of the shown list a half width to the right (1) or left (-1). */
    private static void swipe(TasklerActivity board, int row, int direction) {
        View child = Drive.list(board).getChildAt(row);
        int[] at = new int[2];
        child.getLocationOnScreen(at);
        float x = at[0] + child.getWidth() / 2f, y = at[1] + child.getHeight() / 2f;
        // Moves horizontally by half the row's width at a fixed height.
        gesture(board, x, y, x + direction * child.getWidth() / 2f, y);
    }

    /** Down, ten moves a frame apart and up on the window (screen coordinates), then lets time run. */
    private static void gesture(TasklerActivity board, float x0, float y0, float x1, float y1) {
        // Every event of the gesture shares this down time.
        long down = SystemClock.uptimeMillis();
        touch(board, down, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Moves are spaced 16 ms apart along a straight line; at i = 5 the finger is halfway
            // between the start and end points.
            touch(board, down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        }
        touch(board, down, MotionEvent.ACTION_UP, x1, y1);
        // Animations repost themselves at once; run one task per 10 ms until they are over.
        for (int i = 0; i < 40; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        Drive.idle();
    }

    private static void touch(TasklerActivity board, long down, int action, float x, float y) {
        // Events are sent to the decor view with no meta keys, so they pass through the window's
        // whole view tree.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        board.getWindow().getDecorView().dispatchTouchEvent(event);
        // The event goes back to the pool right after dispatch and is not used again.
        event.recycle();
    }
}
