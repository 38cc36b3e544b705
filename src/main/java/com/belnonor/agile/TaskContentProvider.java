/*
 * Exposes the app's tasks and projects tables through content URIs backed by TasksDatabase. A
 * static UriMatcher turns each URI into an integer code, and each of query, insert, update and
 * delete switches on that code to pick the table, the filter and any special handling. Tasks in a
 * list are ordered by a stored position value: new tasks are placed one below the current head,
 * and moves within a list shift neighbouring rows and mark them dirty. Callers may put a
 * "sync_to_server" flag into ContentValues; it is stripped before writing and passed to
 * notifyChange as the sync flag. The database field is set in onCreate, and every other method
 * depends on that.
 */
package com.belnonor.agile;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.belnonor.agile.models.Project;
import com.belnonor.agile.models.Task;
import com.belnonor.agile.models.TasksDatabase;

import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Task rows that are soft-deleted (isDeleted = 1) are left out of position lookups and shifts, but
 * plain task queries still return them unless the caller filters them out.
 */
public class TaskContentProvider extends ContentProvider {
	private static final String TAG = "TaskContentProvider";
	/**
	 * Codes returned by uriMatcher for each registered path; the switch statements below dispatch
	 * on these values.
	 */
	private static final int    TASKS          = 1;
	private static final int    TASKS_ID       = 2;
	private static final int    TASKS_TODO     = 3;
	private static final int    TASKS_TODO_ID  = 4;
	private static final int    TASKS_DOING    = 5;
	private static final int    TASKS_DOING_ID = 6;
	private static final int    TASKS_DONE     = 7;
	private static final int    TASKS_DONE_ID  = 8;
	private static final int 	PROJECTS	   = 9;
	private static final int 	PROJECTS_ID	   = 10;
	private static final int    TASKS_ALARM    = 11;
	private static final int 	PROJECTS_TODO  = 12;
	private static final int 	PROJECTS_DOING  = 13;
	private static final int 	PROJECTS_DONE   = 14;
	private static final int    TASKS_COUNT    = 15;
	private static final int 	SOFT_PROJECT_DELETE = 16;
	/**
	 * Built once in the static initializer and shared by every call; paths not registered here
	 * match NO_MATCH and fall into each method's default branch.
	 */
	private static UriMatcher uriMatcher;
	/**
	 * Column maps handed to SQLiteQueryBuilder in query; each listed name maps to the column of
	 * the same name.
	 */
	private static HashMap<String, String> taskProjectionMap;
	private static HashMap<String, String> projectProjectionMap;
	
	static{
		// Paths are registered in this order; "#" matches one numeric segment, which the methods
		// later read back with getPathSegments().
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		
		uriMatcher.addURI("com.belnonor.agile", "tasks", TASKS);
		uriMatcher.addURI("com.belnonor.agile", "tasks/#", TASKS_ID);
		uriMatcher.addURI("com.belnonor.agile", "tasks/todo", TASKS_TODO);
		uriMatcher.addURI("com.belnonor.agile", "tasks/todo/#", TASKS_TODO_ID);
		uriMatcher.addURI("com.belnonor.agile", "tasks/doing", TASKS_DOING);
		uriMatcher.addURI("com.belnonor.agile", "tasks/doing/#", TASKS_DOING_ID);
		uriMatcher.addURI("com.belnonor.agile", "tasks/done", TASKS_DONE);
		uriMatcher.addURI("com.belnonor.agile", "tasks/doing/#", TASKS_DONE_ID);
		
		uriMatcher.addURI("com.belnonor.agile", "tasks/alarms", TASKS_ALARM);
		
		uriMatcher.addURI("com.belnonor.agile", "projects", PROJECTS);
		uriMatcher.addURI("com.belnonor.agile", "projects/#", PROJECTS_ID);		
		// Soft-delete is a separate path so that delete can treat a project with a server_id
		// differently from a plain row delete; the id is the third segment here.
		uriMatcher.addURI("com.belnonor.agile", "projects/softdelete/#", SOFT_PROJECT_DELETE);
		
		// These codes appear only in update, where they act on every task of one type inside the
		// project given by the numeric segment.
		uriMatcher.addURI("com.belnonor.agile", "projects/#/todo", PROJECTS_TODO);
		uriMatcher.addURI("com.belnonor.agile", "projects/#/doing", PROJECTS_DOING);
		uriMatcher.addURI("com.belnonor.agile", "projects/#/done", PROJECTS_DONE);

		// Matched only by query, which answers it with a raw count cursor.
		uriMatcher.addURI("com.belnonor.agile", "tasks/count", TASKS_COUNT);
		
	
			// Task columns, including the sync bookkeeping columns and project_server_id.
			taskProjectionMap = new HashMap <String, String>();
			taskProjectionMap.put("_id",           "_id");
			taskProjectionMap.put("title",          "title");
			taskProjectionMap.put("description",    "description");
			taskProjectionMap.put("type", "type");
			taskProjectionMap.put("project_id", "project_id");
			taskProjectionMap.put("alarm_time",    "alarm_time");
			taskProjectionMap.put("alarm_type",    "alarm_type");
			taskProjectionMap.put("position",       "position");
			
			taskProjectionMap.put("dirty", "dirty");
			taskProjectionMap.put("last_modified", "last_modified");
			taskProjectionMap.put("isDeleted", "isDeleted");
			taskProjectionMap.put("server_id", "server_id");
			taskProjectionMap.put("lastSyncedId", "lastSyncedId");
			
			taskProjectionMap.put("project_server_id", "project_server_id");
			
		// Project columns; projects have no position column.
		projectProjectionMap = new HashMap <String, String>();
		projectProjectionMap.put("_id", "_id");
		projectProjectionMap.put("name", "name");

		projectProjectionMap.put("dirty", "dirty");
		projectProjectionMap.put("last_modified", "last_modified");
		projectProjectionMap.put("server_id", "server_id");
		projectProjectionMap.put("isDeleted", "isDeleted");
		projectProjectionMap.put("lastSyncedId", "lastSyncedId");

			
	}
	
		
	
	/**
	 * Assigned in onCreate; each operation fetches a readable or writable database from it per
	 * call.
	 */
	private TasksDatabase database;	
	
	/**
	 * Deletes rows for the tasks, single task, projects, single project and soft-delete URIs, then
	 * notifies observers of the URI passed in; any other URI throws IllegalArgumentException
	 * before anything is deleted.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count;
		SQLiteDatabase db;
		db = database.getWritableDatabase();
		
		switch (uriMatcher.match(uri)) {
			case TASKS:
				// When where is empty no clause is passed, so SQLiteDatabase.delete removes every
				// row in the table.
				count = db.delete("tasks", !TextUtils.isEmpty(where) ? " (" + where + ")" : "", whereArgs);
			break;
			case TASKS_ID: {
				// For tasks/# the id is segment 1; the caller's where is ANDed onto the id match.
				String taskId = uri.getPathSegments().get(1);
				Log.v(TAG, "uri:" + uri);
				Log.v(TAG, "taskId:" + taskId);
				// The row is read only for logging before the delete; the cursor is closed before
				// deleting.
				Cursor c = db.rawQuery("select * from tasks where _id=" + taskId, null);
				Task t = Task.cursorToTask(c);
				Log.v(TAG, "Tasks:" + t);
				Log.v(TAG, "delete whereArgs" + Arrays.toString(whereArgs));
				DatabaseUtils.dumpCursor(c);
				c.close();
				count = db.delete("tasks", "_id=" + taskId + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
			}
			
			break;
		
			case PROJECTS:
				count = db.delete("projects", !TextUtils.isEmpty(where) ? " (" + where + ")" : "", whereArgs);
			break;
			
			// Hard delete of a single project row; its tasks are not touched here.
			case PROJECTS_ID: {
				String projectId = uri.getPathSegments().get(1);
				count = db.delete("projects", "_id=" + projectId + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
			}
			break;
			
			case SOFT_PROJECT_DELETE: {
				// Looks up the project first because the choice between hard and soft delete
				// depends on its server_id.
				String projectId = uri.getPathSegments().get(2);
				Cursor c = db.rawQuery("SELECT * FROM projects where _id = " + projectId + " ORDER BY _id ASC", null);
				boolean first = c.moveToFirst();
				// No matching project gives a count of 0, but observers are still notified below.
				if(!first) {
					c.close();
					count = 0;
				} else {
					String projectServerId = c.getString(c.getColumnIndex("server_id"));
					// A project with no server_id is deleted outright, with the caller's where
					// applied.
					if(projectServerId == null) {
						count = db.delete("projects", "_id=" + projectId + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
						c.close();
					} else {
						// Otherwise the project row is updated with the values Project builds, and
						// the returned count is the number of project rows updated; the task
						// update that follows does not add to it.
						Project p = new Project(Integer.valueOf(projectId), true, true);
						
						ContentValues values = p.getContentValues();
						count = db.update("projects", values, "_id=" + projectId, null);
	
						//mark all tasks in that project as deleted
						values = new ContentValues();
						// Every task of the project is flagged deleted and dirty, whatever its
						// type or current state.
						values.put("isDeleted", true);
						values.put("dirty", true);
						db.update("tasks", values, "project_id=" + projectId, null);
						Log.v(TAG, "soft delete");
						c.close();
					}
				}
			}
			
			break;
			
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Runs for every handled URI, including zero-count results.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;			
	}

	/**
	 * Returns a MIME type only for the tasks collection; every other URI, including single tasks
	 * and projects, throws.
	 */
	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case TASKS:
			return "vnd.android.cursor.dir/vnd.sauce.task";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}
	
	/**
	 * Stored position of the head (index 0) of a list, or 10 when the list is empty.
	 */
	private int getFirstPositionInList(SQLiteDatabase db, int projectId, int taskType) {
		return getNthPositionInList(0, db, projectId, taskType);
	}
	
	/**
	 * Converts a zero-based list index n into the stored position value for one type within one
	 * project. It reads up to n+1 non-deleted rows in ascending position and returns the last
	 * one's position. Example: positions 3, 5, 9 with n = 1 give LIMIT 2, rows 3 and 5, so 5; with
	 * n = 5 all three rows come back, so 9 is returned; with no rows the default 10 is kept.
	 */
	private int getNthPositionInList(int n, SQLiteDatabase db, int projectId, int taskType) {
		int response = 10;
		Cursor c = db.rawQuery("SELECT * FROM tasks where type = " + taskType + " and project_id = " + projectId + " and " + "isDeleted" + " != 1 " + " ORDER BY position ASC LIMIT " + (n+1), null);
		
		// The cursor is fully read into a list before it is closed, so nothing below touches the
		// cursor.
		List<Task> tasks = Task.cursorToTaskListAdapter(c);
		//NOTE XXX WARNING we're closing the cursor here
		c.close();
		
		Log.v(TAG, "n = " + tasks);
		
		if(!tasks.isEmpty()) {
			response = tasks.get(tasks.size()-1).getPosition();
		}

		return response;
	}

	
	/**
	 * Shifts up by one every non-deleted task of this type and project at or above
	 * positionInclusive, marking each one dirty.
	 */
	private void incrementTasksAbove(SQLiteDatabase db, int type, int projectId, int positionInclusive) {
		db.execSQL("UPDATE tasks SET position=position+1,dirty=1 WHERE " + 
				"project_id=" + projectId + " AND type=" + type + " AND " + 
				"isDeleted != 1 " + " AND position>=" + positionInclusive);
	}
	
	/**
	 * Shifts down by one every non-deleted task strictly above positionExclusive, marking each one
	 * dirty.
	 */
	private void decrementTasksBelow(SQLiteDatabase db, int type, int projectId, int positionExclusive) {
		db.execSQL("UPDATE tasks SET position=position-1,dirty=1 WHERE " + 
				"project_id=" + projectId + " AND type=" + type + " AND " + 
				"isDeleted != 1 " + " AND position>" + positionExclusive);
	}
	
	/**
	 * Used when a task moves toward the head: the rows from the new slot up to the old one move up
	 * by one. Both bounds are inclusive, so the moved task is shifted too, and update then
	 * overwrites its position.
	 */
	private void incrementTasksBetween(SQLiteDatabase db, int type, int projectId, int positionStartInclusive, int positionInclusiveEnd) {
		db.execSQL("UPDATE tasks SET position=position+1,dirty=1 WHERE " + 
				"project_id=" + projectId + " AND type=" + type + " AND " + 
				"isDeleted != 1 " + " AND position>=" + positionStartInclusive + " AND " + 
						"position<=" + positionInclusiveEnd);
	}
	
	/**
	 * Used when a task moves away from the head. Example: positions 1,2,3,4 with the first moved
	 * to index 2 gives the range 1..3; it becomes 0,1,2, the moved row is then set to 3, and the
	 * order is 2,3,moved,4.
	 */
	private void decrementTasksBetween(SQLiteDatabase db, int type, int projectId, int positionInclusiveStart, int positionInclusiveEnd) {
		db.execSQL("UPDATE tasks SET position=position-1,dirty=1 WHERE " + 
				"project_id=" + projectId + " AND type=" + type + " AND " + 
				"isDeleted != 1 " + " AND position>=" + positionInclusiveStart + " AND " + 
						"position<=" + positionInclusiveEnd );
	}
	
	
	/**
	 * Inserts one task and returns its URI built on Taskler.Tasks.CONTENT_URI. The values must
	 * carry "type" and "project_id", or InvalidParameterException is thrown before the database is
	 * opened.
	 */
	public Uri insertTask(Uri uri, ContentValues initialValues) {
			boolean syncToNetwork = true;
			if(initialValues.getAsBoolean("sync_to_server") == null) {
				syncToNetwork = true;
			} else {
				syncToNetwork = initialValues.getAsBoolean("sync_to_server");
			}
			// Removed so the flag is never written as a tasks column.
			initialValues.remove("sync_to_server");
			
			
				ContentValues values;
				// Works on a copy, so the defaults added below do not change the caller's object.
				if (initialValues != null) {
					values = new ContentValues(initialValues);
				}
				else {
					values = new ContentValues();
				}
				
				// Make sure that the fields are all set
					
				if (values.containsKey("title") == false) {
					// Missing title and description are stored as empty strings rather than null.
					values.put("title", "");
				} 
				
				if (values.containsKey("description") == false) {
					values.put("description", "");
				}  
				
				// Both type and project_id are needed later to find the head of the target list.
				if (values.containsKey("type") == false) {	
					Log.v(TAG, "content values:" + values);
					throw new InvalidParameterException("Missing the parameter type in ContentValues insert");
				} 
				
				if (values.containsKey("project_id") == false) {	
					throw new InvalidParameterException("Missing the parameter project_id in ContentValues insert");
				}
							
				
				
				Log.v(TAG, "TASK CONTENT VALUES:" + values);
				
				SQLiteDatabase db = database.getWritableDatabase();	
				
				//simply : get the position of the head of the list, and put the position 1 lower than that

				if (values.get("position") == null) {
					// With no position supplied, the task goes one below the current head, so an
					// ascending sort shows it first. Example: head at 4 gives 3; an empty list
					// gives 10 - 1 = 9.
					int lowestPositionInList = getFirstPositionInList(db, values.getAsInteger("project_id"), values.getAsInteger("type"));					
					
					values.put("position", lowestPositionInList-1);
					Log.v(TAG, "lowestPositionInList:" + lowestPositionInList);
				}
		

				// SQLiteDatabase.insert returns -1 on failure, which falls through to the
				// SQLException below.
				long rowId = db.insert("tasks", "title", values);
				// Observers are notified on the new row's URI, passing syncToNetwork through.
				if (rowId > 0) {
					Uri taskUri = ContentUris.withAppendedId(Taskler.Tasks.CONTENT_URI, rowId);
					getContext().getContentResolver().notifyChange(taskUri, null, syncToNetwork);
					return taskUri;
				}
				throw new SQLException("Failed to insert row into " + uri);

		
	}

	/**
	 * Inserts one project and returns its URI built on CONTENT_URI_PROJECTS; "name" is required,
	 * or InvalidParameterException is thrown.
	 */
	public Uri insertProject(Uri uri, ContentValues initialValues) {
			boolean syncToNetwork = true;
			if(initialValues.getAsBoolean("sync_to_server") == null) {
				syncToNetwork = true;
			} else {
				syncToNetwork = initialValues.getAsBoolean("sync_to_server");
			}
			// Stripped for the same reason as in insertTask: it is not a projects column.
			initialValues.remove("sync_to_server");
			
				ContentValues values;
				if (initialValues != null) {
					values = new ContentValues(initialValues);
				}
				else {
					values = new ContentValues();
				}

				if (values.containsKey("name")) {
				} else {
					throw new InvalidParameterException("Missing the parameter name in ContentValues insert");
				}
				SQLiteDatabase db = database.getWritableDatabase();	
				
				// No position or dirty defaults are added for projects; the values are stored as
				// given.
				long rowId = db.insert("projects", "name", values);
				if (rowId > 0) {
					Uri projectUri = ContentUris.withAppendedId(Taskler.Tasks.CONTENT_URI_PROJECTS, rowId);
					getContext().getContentResolver().notifyChange(projectUri, null, syncToNetwork);
					return projectUri;
				}

				throw new SQLException("Failed to insert row into " + uri);
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		Log.v(TAG, "insert " + uri.toString());
		// Any tasks collection path goes to insertTask, the projects path goes to insertProject,
		// and everything else throws.
		if (uriMatcher.match(uri) == TASKS || 
			uriMatcher.match(uri) == TASKS_TODO || 
			uriMatcher.match(uri) == TASKS_DOING || 
			uriMatcher.match(uri) == TASKS_DONE) {		
			
			return insertTask(uri, initialValues);
			
		} else if(uriMatcher.match(uri) == PROJECTS){
			
			return insertProject(uri, initialValues);
			
		} else {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
	}

	
	/**
	 * Creates the TasksDatabase that every operation uses; returning true reports that the
	 * provider loaded.
	 */
	@Override
	public boolean onCreate() {
		database = new TasksDatabase(getContext());
		return true;
	}

	/**
	 * Builds the query with SQLiteQueryBuilder from the URI code, then applies the caller's
	 * projection, selection and sort. Results default to ascending position and are registered for
	 * change notification on the requested URI.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			// The default table is tasks; the project cases override it.
			qb.setTables("tasks");	
			Cursor c;
	
			String orderBy;
			switch (uriMatcher.match(uri)) {
		
				case PROJECTS:
					// The projects collection uses the alias "p", which a caller's selection or
					// sort may refer to.
					qb.setTables("projects p");
					qb.setProjectionMap(projectProjectionMap);					
				break;
				case PROJECTS_ID:
					qb.setTables("projects");
					qb.setProjectionMap(projectProjectionMap);					
					// appendWhere is ANDed with the caller's selection inside SQLiteQueryBuilder.
					qb.appendWhere("_id=" + uri.getPathSegments().get(1));
				break;	
				case TASKS:
					qb.setProjectionMap(taskProjectionMap);					
				break;
	
				case TASKS_ID:
					qb.setProjectionMap(taskProjectionMap);					
					qb.appendWhere("_id=" + uri.getPathSegments().get(1));				
				break;
	
				case TASKS_TODO:
					qb.setProjectionMap(taskProjectionMap);					
					qb.appendWhere("type=" + TasksDatabase.TODO_VALUE);
				break;
	
				case TASKS_DOING:
					qb.setProjectionMap(taskProjectionMap);
					qb.appendWhere("type=" + TasksDatabase.DOING_VALUE);
				break;
	
				case TASKS_DONE:
					qb.setProjectionMap(taskProjectionMap);	
					qb.appendWhere("type=" + TasksDatabase.DONE_VALUE);
				break;
				
				case TASKS_ALARM:							
					qb.setProjectionMap(taskProjectionMap);
					qb.appendWhere("alarm_time> 0");
					break;
				case TASKS_COUNT:
					  // Returns one row with three counts of non-deleted tasks for type values 1,
					  // 2 and 3, using the raw query directly. The caller's projection, selection
					  // and sort are ignored, and no notification URI is set.
					  String countQuery = "SELECT " +
							  "(SELECT count(*) FROM Tasks t WHERE t.type = 1 AND t.isDeleted != 1) as todo_count, " +
							  "(SELECT count(*) FROM Tasks t WHERE t.type = 2 AND t.isDeleted != 1) as doing_count, " +
							  "(SELECT count(*) FROM Tasks t WHERE t.type = 3 AND t.isDeleted != 1) as done_count"; 
					  SQLiteDatabase db2 = database.getReadableDatabase();
					  c = db2.rawQuery(countQuery, null);
					  return c;		
				
				default:
					throw new IllegalArgumentException("Unknown URI " + uri);
			}
	
			// An empty or null sortOrder gives ascending position, which is the order the insert
			// and move logic maintains.
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = "position ASC";
			}
			else {
				orderBy = sortOrder;
			}
	
			// Get the database and run the query
			SQLiteDatabase db = database.getReadableDatabase();
			c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
	
			// Tell the cursor what uri to watch, so it knows when its source data
			// changes
			c.setNotificationUri(getContext().getContentResolver(), uri);
			// The cursor is registered on the exact URI requested, so it refreshes when
			// notifyChange is called for that URI.
			return c;
	}

	/**
	 * Applies updates per URI code and notifies observers with the sync flag. The single-task path
	 * also reorders lists using control keys carried in the values, and the per-project type paths
	 * update many tasks at once. Every path sets dirty to 1 unless the caller supplies its own
	 * dirty value.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
			int count;
			SQLiteDatabase db;
			boolean syncToNetwork = true;
			db = database.getWritableDatabase();
			
			// Missing sync_to_server means sync; the key is removed before the values reach any
			// table.
			if(values.getAsBoolean("sync_to_server") == null) {
				syncToNetwork = true;
			} else {
				syncToNetwork = values.getAsBoolean("sync_to_server");
			}
			
			values.remove("sync_to_server");
			
			switch (uriMatcher.match(uri)) {
			case TASKS: {
				// A caller-supplied dirty value, for example 0 from a sync write, is kept as
				// given.
				if (values.getAsInteger("dirty") == null) {
					values.put("dirty", 1);
				}
	
				Log.i(TAG, " tasks where query:" + (!TextUtils.isEmpty(where) ? " (" + where + ")" : ""));
				// An empty where leaves the clause out, so every task row is updated.
				count = db.update("tasks", values, !TextUtils.isEmpty(where) ? " (" + where + ")" : "", whereArgs);
			}
			break;
			
			case TASKS_ID: {
				String taskId = uri.getPathSegments().get(1);
				
				// A non-numeric id or an id below 1 returns 0 without touching the database or
				// notifying anyone.
				try {
					int id = Integer.parseInt(taskId);
					if(id < 1) {
						Log.v(TAG, "invalid ID");
						return 0;
					}
				} catch (NumberFormatException e) {
					Log.v(TAG, "error parsing number, gonna do nothing");
					return 0;
				}

				// The task's current stored type is needed below to detect a repeated swipe; a
				// missing row returns 0.
				Cursor c = db.rawQuery("select type from tasks where _id = " + taskId, null);
				DatabaseUtils.dumpCursor(c);
				if(!c.moveToFirst()) {
					c.close();
					return 0;
				}
				
				int queriedTaskType = c.getInt(0);
				c.close();
				Log.v(TAG, "queried task type:" + queriedTaskType);
				
				// last_modified is set on every single-task update, whether or not the caller
				// supplied it.
				values.put("last_modified", System.currentTimeMillis());
				
				// Control keys read from the values: the move flags, old_position and position as
				// list indices, and the swipe markers.
				Boolean decrementFlag = values.getAsBoolean("decrement_flag");
				Integer oldPosition = values.getAsInteger("old_position");
				
				Integer position = values.getAsInteger("position");
				Integer project = values.getAsInteger("project_id");
				Integer taskType = values.getAsInteger("type");
				
				Boolean incrementFlag = values.getAsBoolean("increment_flag");
				Boolean swipedToAnotherList = values.getAsBoolean("swiped_to_new_list");
				Integer oldTaskType = values.getAsInteger("old_task_type");
				
				// map the list indices passed in to the stored position values
				Integer actualOldPosition = null;
				Integer actualPosition = null;
				// Indices are mapped to stored positions within the list named by project_id and
				// type. These keys must be present whenever old_position is, and old_position must
				// be given whenever either move flag is true.
				if(oldPosition != null) {
					actualOldPosition = getNthPositionInList(oldPosition, db, project, taskType);
					actualPosition = getNthPositionInList(position, db, project, taskType);
					Log.v(TAG, "old position:" + oldPosition);
					Log.v(TAG, "old actual position " + getNthPositionInList(oldPosition, db, project, taskType));
					Log.v(TAG, "position: " + position);
					Log.v(TAG, "old actual position " + getNthPositionInList(position, db, project, taskType));
				}
				
				// Moving away from the head: rows from the old slot to the new slot shift down by
				// one.
				if(decrementFlag != null && decrementFlag) {
					values.remove("decrement_flag");
					decrementTasksBetween(db, taskType, project, actualOldPosition, actualPosition);
				}
				
				// Moving toward the head: rows from the new slot to the old slot shift up by one.
				// Example: positions 1..4 with index 3 moved to index 1 shift 2..4 to 3..5; the
				// moved row then gets 2.
				if(incrementFlag != null && incrementFlag) {	
					values.remove("increment_flag");
					incrementTasksBetween(db, taskType, project, actualPosition, actualOldPosition);
				}
				
				// The index is replaced by the stored position, so the moved row lands exactly in
				// the gap the shift opened.
				if(oldPosition != null) {
					values.remove("old_position");
					values.put("position", actualPosition);
				}
				
										
				// A swipe moves the task to the head of another list.
				if(swipedToAnotherList != null && swipedToAnotherList == true) {
					
						// A stored type already equal to the target means the move was applied, so
						// 0 is returned and nothing is notified.
						if(queriedTaskType == taskType) {
							Log.v(TAG, "tried to move the task twice, just returning 0 ");
							return 0;
						}
					
						Log.v(TAG, "swiped to another list id:" + taskId + " project type: " + oldTaskType);
						
						// Placed one below the target list's head, in the same way a new task is
						// placed in insertTask.
						values.put("position", getFirstPositionInList(db, values.getAsInteger("project_id"), values.getAsInteger("type")) - 1);
						values.remove("swiped_to_new_list");
						values.remove("old_task_type");				
				}
				

					
				if (values.getAsInteger("dirty") == null) {
					values.put("dirty", 1);
				}

				// The caller's where is ANDed onto the id match.
				count = db.update("Tasks", values, "_id=" + taskId + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
			}
		
			break;
		
			case PROJECTS:

				if (values.getAsInteger("dirty") == null) {
					values.put("dirty", 1);
				}
	
				Log.i(TAG, "where query:" + (!TextUtils.isEmpty(where) ? " (" + where + ")" : ""));
				count = db.update("projects", values, !TextUtils.isEmpty(where) ? " (" + where + ")" : "", whereArgs);
				
			break;
			
			case PROJECTS_ID: {
				String projectId = uri.getPathSegments().get(1);

				if (values.getAsInteger("dirty") == null) {
					values.put("dirty", 1);
				}
				
				count = db.update("projects", values, "_id=" + projectId + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				
			}
			
			break;
			
			case PROJECTS_TODO:
			{
				String projectsTodo = uri.getPathSegments().get(1);				
				if (values.getAsInteger("dirty") == null) {
					values.put("dirty", 1);
				}							
				count = db.update("tasks", values, "project_id" + "=" + projectsTodo + " AND " + "type" + "=" + TasksDatabase.TODO_VALUE + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				// The URI is swapped so that the notification reaches observers of the tasks
				// collection rather than the project path.
				uri = Taskler.Tasks.CONTENT_URI;
			}
			break;
			
			case PROJECTS_DOING:
			{
				String projectsDoing = uri.getPathSegments().get(1);				
				if (values.getAsInteger("dirty") == null) {
					values.put("dirty", 1);
				}
				count = db.update("tasks", values, "project_id" + "=" + projectsDoing + " AND " + "type" + "=" + TasksDatabase.DOING_VALUE + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				uri = Taskler.Tasks.CONTENT_URI; 
			}
			break;
			
			case PROJECTS_DONE:
			{
				String projectsDone = uri.getPathSegments().get(1);				
				if (values.getAsInteger("dirty") == null) {
					values.put("dirty", 1);
				}
				count = db.update("tasks", values, "project_id" + "=" + projectsDone + " AND " + "type" + "=" + TasksDatabase.DONE_VALUE + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				uri = Taskler.Tasks.CONTENT_URI;
			}
			break;
		
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
	
	
			Log.v(TAG, "updating URI" + uri);
			Log.v(TAG, "syncToNetwork:" + syncToNetwork);
			// One notification per call, on the request URI or on the swapped tasks URI, with the
			// caller's sync choice.
			getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
			return count;
	}
}
