/*
 * Base list screen for one task type. The subclass supplies the type, the query selection and
 * which neighbouring lists exist, and this class loads the matching task rows through a
 * CursorLoader into an animated drag-sort list. Tapping a row opens the edit screen, the context
 * menu marks a task deleted, and a sideways swipe moves the task to the next or previous list by
 * updating its row through the content resolver. A swipe leaves the touch listener's callback in
 * adapterCallback, so the next onLoadFinished can run it once the new cursor is in the adapter.
 * onActivityCreated creates the adapter before it starts the loader whose callbacks use it.
 */
package com.belnonor.agile.fragment;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.belnonor.agile.AlarmFactory;
import com.belnonor.agile.R;
import com.belnonor.agile.SwipeDetector;
import com.belnonor.agile.Taskler;
import com.belnonor.agile.TasklerApplication;
import com.belnonor.agile.activity.EditTaskActivity;
import com.belnonor.agile.activity.TasklerActivity;
import com.belnonor.agile.adapter.TaskListCursorAdapter;
import com.belnonor.agile.observer.TaskListObserver;
import com.belnonor.agile.swipedismiss.SwipeDismissListViewTouchListener;

public abstract class TaskListFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        SwipeDismissListViewTouchListener.OnDismissCallback {
    private static final String TAG = "TaskListFragment";
    /**
     * Columns the loader reads. "_id" is the value that getItemIdAtPosition and the context menu's
     * info.id return as the task id.
     */
    public static final String[] PROJECTION = new String[] { "_id", "title",
            "description", "lastSyncedId", "alarm_time",
            "position", "dirty", "isDeleted", "server_id",
            "project_server_id" };
    TaskListCursorAdapter adapter;
    final SwipeDetector swipeDetector = new SwipeDetector();
    protected TasklerApplication appState;
    boolean mListShown;
    protected TaskListObserver observer;
    public ListView mList;
    View mListContainer;
    View mProgressContainer;
    /**
     * Set by onDismiss and cleared by onLoadFinished after one use, so only the first load after a
     * swipe runs it.
     */
    private SwipeDismissListViewTouchListener.onAdapterUpdatedCallback adapterCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned before onActivityCreated starts the loader, because subclass selection strings
        // read the current project from appState.
        appState = (TasklerApplication) getActivity().getApplication();
        View layout = super.onCreateView(inflater, container, savedInstanceState);
        ListView lv = (ListView) layout.findViewById(android.R.id.list);
        // The stock list is removed and task_list_layout is inserted at the same index with the
        // list's layout params, so the new layout takes the list's place in the parent.
        ViewGroup parent = (ViewGroup) lv.getParent();
        int lvIndex = parent.indexOfChild(lv);
        parent.removeViewAt(lvIndex);
        LinearLayout mLinearLayout = (LinearLayout) inflater.inflate(R.layout.task_list_layout, container,
                false);
        parent.addView(mLinearLayout, lvIndex, lv.getLayoutParams());
        // internal progress container id of the support ListFragment
        LinearLayout progressBar = (LinearLayout) layout.findViewById(16711682);
        ((ProgressBar) progressBar.getChildAt(0)).setVisibility(View.GONE);
        return layout;
    }

    /**
     * Passes both the adapter position and the row id to the edit screen.
     */
    public void editTask(View V, int position, long id) {
        Log.v(TAG, "edit task pressed position:" + position + " id: " + id);
        Intent intent = new Intent(getActivity(), EditTaskActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("id", id);
        startActivity(intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        // The cast requires the layout's list to be a DragSortListView.
        DragSortListView listView = (DragSortListView) this.getListView();
        TextView test = new TextView(getSherlockActivity());
        test.setText("test");
        listView.setEmptyView(test);
        // Starts with no cursor; onLoadFinished swaps in the loaded one.
        adapter = new TaskListCursorAdapter(getActivity(), null, (TasklerActivity) getActivity());
        TaskListAnimatorAdapter alphaAnimation = new TaskListAnimatorAdapter(adapter);
        alphaAnimation.setAbsListView(getListView());
        setListAdapter(alphaAnimation);
        // NORIGHT when there is no next list, otherwise NOLEFT when there is no previous one. If a
        // subclass has neither, only NORIGHT applies, because the else-if branch is never reached.
        SwipeDismissListViewTouchListener.OPTIONS option = SwipeDismissListViewTouchListener.OPTIONS.NONE;
        if (!hasNext()) {
            option = SwipeDismissListViewTouchListener.OPTIONS.NORIGHT;
        } else if (!hasPrevious()) {
            option = SwipeDismissListViewTouchListener.OPTIONS.NOLEFT;
        }
        // The drag controller drags rows by their handle. The swipe listener receives it, makes it
        // the list's float view manager and hands it the touches so drag-to-reorder still works.
        DragSortController dragListener = new DragSortController(listView, R.id.drag_handle,
                DragSortController.ON_DOWN, DragSortController.FLING_REMOVE);
        // The inner adapter, not the animator wrapper, receives drops so it can reorder rows.
        listView.setDropListener(adapter);
        SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(listView, this,
                dragListener, option);
        listView.setOnTouchListener(touchListener);
        // The same swipe listener also follows scrolling, through the scroll listener it builds.
        listView.setOnScrollListener(touchListener.makeScrollListener());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                editTask(view, position, id);
            }

        });
        // Loader id 0. onCreateLoader builds the query from the subclass selection at the time the
        // loader is created.
        getLoaderManager().initLoader(0, null, this);
        registerForContextMenu(getListView());
        // Keeps the list hidden until the first cursor arrives; onLoadFinished shows it.
        setListShownNoAnimation(false);
    }

    public abstract boolean hasNext();

    public abstract boolean hasPrevious();

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.v(TAG, "oneCreateLoader getQuerySelectionString():" + getQuerySelectionString());
        // Queries the general tasks URI rather than getTaskUri() and filters only by the subclass
        // selection. Rows are sorted by position so the drag order is kept.
        return new CursorLoader(getActivity(), Taskler.Tasks.CONTENT_URI, PROJECTION,
                getQuerySelectionString(), null, "position ASC");
    }

    public abstract Uri getTaskUri();

    public abstract String getQuerySelectionString();

    public abstract int getTaskType();

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader owns the cursors, so swapCursor is used: it hands the old cursor back without
        // closing it.
        adapter.swapCursor(data);
        // Writes every row of the cursor to the log on each load.
        DatabaseUtils.dumpCursor(data);
        if (adapterCallback != null) { // necessary to refresh the listView
            adapterCallback.onAdapterUpdated();
            adapterCallback = null;
        }
        setListShownNoAnimation(true);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the reference so the adapter stops reading a cursor the loader is about to
        // release.
        adapter.swapCursor(null);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // info.id is the row's _id, the value used later by deleteTask.
        AdapterView.AdapterContextMenuInfo castedMenu = (AdapterView.AdapterContextMenuInfo) menuInfo;
        TextView text = (TextView) castedMenu.targetView.findViewById(android.R.id.text1);
        menu.setHeaderTitle(text.getText());
        // Item id 1 is the value matched in onContextItemSelected.
        menu.add(0, 1, 0, "Delete");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Log.v(TAG, "onContextItemSelected position" + info.position);
        Log.v(TAG, "onContextItemSelected id pressed " + (int) info.id);
        switch (item.getItemId()) {
            case 1:
                // Narrows the row id to int so it can be used in the task URI.
                int id = (int) info.id;
                deleteTask(id);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets the task's new type and the swiped flag, and records the current project and the type
     * the task left. Returns the provider's count of updated rows, which is 0 when no row matched.
     */
    public int moveToAnotherList(int id, final int listType) {
        // Rejects a negative id or list type before any update is made.
        if (id < 0 || listType < 0)
            throw new IllegalArgumentException("id or listType field for task is negative :" + id);
        ContentValues values = new ContentValues();
        values.put("type", listType);
        values.put("swiped_to_new_list", true);
        values.put("project_id", ((TasklerApplication) getActivity().getApplication())
                .getCurrentProjectId());
        values.put("old_task_type", ((TasklerActivity) getActivity()).getCurrentTaskType());
        int count = getActivity().getContentResolver().update(
                Uri.parse(Taskler.Tasks.CONTENT_URI + "/" + id), values, null, null);
        Log.v(TAG, "count after updating via moveToAnotherList method: " + count);
        return count;
    }

    public int deleteTask(int id) {
        Log.v(TAG, " deleted info.id field:" + id);
        ContentValues values = new ContentValues();
        values.put("isDeleted", 1);
        int count = getActivity().getContentResolver().update(
                Uri.parse(Taskler.Tasks.CONTENT_URI + "/" + id), values, null, null);
        Log.v(TAG, " count value after deleting field: " + count);
        AlarmFactory.cancelAllAlarms(id, getActivity());
        ((TasklerActivity) getActivity()).refreshBadgeViews();
        return count;
    }

    public abstract int getNextTypeId();

    public abstract int getPreviousTypeId();

    /**
     * Receives a task id from onDismiss. Returns true when there is no next list, and false only
     * when the update changed no row.
     */
    public boolean moveTaskToNextList(int position) {
        boolean result = true;
        if (hasNext()) {
            int count = moveToAnotherList(position, getNextTypeId());
            if (count <= 0)
                result = false;
        }
        return result;

    }

    /**
     * Mirrors moveTaskToNextList with the previous list; it is also true when there is no previous
     * list.
     */
    public boolean moveTaskToPreviousList(int position) {
        boolean result = true;
        if (hasPrevious()) {
            int count = moveToAnotherList(position, getPreviousTypeId());
            if (count <= 0)
                result = false;
        }
        return result;
    }

    /*
     * Moves each swiped task to the next list (swiped right) or the previous
     * list (swiped left); the callback is run once the loader delivers the
     * updated cursor.
     */
    @Override
    public void onDismiss(ListView listView, int[] reverseSortedPositions, boolean[] dismissRights,
            SwipeDismissListViewTouchListener.onAdapterUpdatedCallback callback) {
        Log.v(TAG, "length of reverseSortedPositionsArray:" + reverseSortedPositions.length);
        // Loops over dismissRights.length and pairs each flag with the position at the same index
        // in reverseSortedPositions.
        for (int i = 0; i < dismissRights.length; i++) {
            int position = reverseSortedPositions[i];
            boolean dismissRight = dismissRights[i];
            // Each position becomes a row id before the update; the row's task id, not its
            // position, goes to the move methods.
            int id = (int) listView.getItemIdAtPosition(position);
            // listItem is only logged.
            View listItem = listView.getChildAt(position);
            Log.v(TAG, "listItem" + listItem);
            if (dismissRight) {// moving right
                moveTaskToNextList(id);
            } else {
                moveTaskToPreviousList(id);
            }

        }
        // Stored instead of called here; onLoadFinished runs it after the reloaded cursor is
        // swapped in.
        adapterCallback = callback;
    }

}
