/*
 * Task list for the to-do type. It shows the current project's to-do tasks that are not deleted
 * and allows swipes both ways: right moves a task to doing, left moves it to done.
 */
package com.belnonor.agile.fragment;

import android.net.Uri;

import com.belnonor.agile.Taskler;
import com.belnonor.agile.models.TasksDatabase;

public class ToDoFragment extends TaskListFragment{
	private static final String TAG = "ToDoFragment";
	
	public boolean hasNext(){
		return true;
	}
	
	public boolean hasPrevious(){
		return true;
	}
	
	public Uri getTaskUri(){
		return Taskler.Tasks.CONTENT_URI_TODO;
	}
	
	public String getQuerySelectionString(){
		return "type = " + TasksDatabase.TODO_VALUE
				+ " AND project_id = " + appState.getCurrentProjectId() + " AND isDeleted != 1";
	}
	
	public int getTaskType(){
		return TasksDatabase.TODO_VALUE;
	}
	
	public int getNextTypeId(){
		return TasksDatabase.DOING_VALUE;
	}
	
	public int getPreviousTypeId(){
		return TasksDatabase.DONE_VALUE;
	}

}
