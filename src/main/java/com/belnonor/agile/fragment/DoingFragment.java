package com.belnonor.agile.fragment;

import android.net.Uri;

import com.belnonor.agile.Taskler;
import com.belnonor.agile.models.TasksDatabase;

public class DoingFragment extends TaskListFragment {

	private final static String TAG = "DoingFragment";

	@Override
	public boolean hasNext() {
		return true;
	}

	@Override
	public boolean hasPrevious() {
		return true;
	}

	public Uri getTaskUri() {
		return Taskler.Tasks.CONTENT_URI_DOING;
	}

	/**
	 * Selects this project's non-deleted doing tasks. The project id is read on every call, so a
	 * project switch shows up in the next query.
	 */
	public String getQuerySelectionString() {
      return "type = "+TasksDatabase.DOING_VALUE+" AND project_id = "+ this.appState.getCurrentProjectId() + " AND isDeleted != 1";
	}
	
	public int getTaskType() {
		return TasksDatabase.DOING_VALUE;
	}

	public int getNextTypeId() {
		return TasksDatabase.DONE_VALUE;
	}

	public int getPreviousTypeId() {
		return TasksDatabase.TODO_VALUE;
	}

}
