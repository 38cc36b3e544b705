package com.belnonor.agile.fragment;

import android.net.Uri;

import com.belnonor.agile.Taskler;
import com.belnonor.agile.models.TasksDatabase;

public class DoneFragment extends TaskListFragment {

	private final static String TAG = "DoneFragment";

	@Override
	public boolean hasNext() {
		return true;
	}

	@Override
	public boolean hasPrevious() {
		return true;
	}

	public Uri getTaskUri() {
		return Taskler.Tasks.CONTENT_URI_DONE;
	}

	/**
	 * Same filter as the other lists, for the done type.
	 */
	public String getQuerySelectionString() {
      return "type = "+TasksDatabase.DONE_VALUE+" AND project_id = "+this.appState.getCurrentProjectId()+" AND isDeleted != 1";
	}
	
	public int getTaskType() {
		return TasksDatabase.DONE_VALUE;
	}

	public int getNextTypeId() {
		return TasksDatabase.TODO_VALUE;
	}

	public int getPreviousTypeId() {
		return TasksDatabase.DOING_VALUE;
	}

}
