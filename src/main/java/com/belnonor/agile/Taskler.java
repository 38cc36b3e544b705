/*
 * Defines the content-provider contract that the rest of the app queries through the content
 * resolver. It holds the authority, the fixed URIs for tasks, task subsets, projects, counts and
 * alarms, the MIME types, and the column names and sort-order strings callers pass into queries.
 */
package com.belnonor.agile;

import android.net.Uri;
import android.provider.BaseColumns;

public final class Taskler {
    /**
     * Only getContentUriForProjectWithId builds from this constant; the fixed URIs below repeat
     * the same authority as literal text, so the two must be kept in step.
     */
    public static final String AUTHORITY = "com.belnonor.agile";

    private Taskler() {
    }

    /**
     * Implementing BaseColumns supplies the _ID ("_id") column name that the projections and
     * PROJECT_DEFAULT_SORT_ORDER rely on.
     */
    public static final class Tasks implements BaseColumns {
        private Tasks() {

        }

        public static final Uri CONTENT_URI = Uri
                .parse("content://com.belnonor.agile/tasks");
        public static final Uri CONTENT_URI_TODO = Uri
                .parse("content://com.belnonor.agile/tasks/todo");
        public static final Uri CONTENT_URI_DOING = Uri
                .parse("content://com.belnonor.agile/tasks/doing");
        public static final Uri CONTENT_URI_DONE = Uri
                .parse("content://com.belnonor.agile/tasks/done");
        public static final Uri CONTENT_URI_PROJECTS = Uri
                .parse("content://com.belnonor.agile/projects");
        public static final Uri CONTENT_URI_PROJECTS_SOFT_DELETE = Uri
                .parse("content://com.belnonor.agile/projects/softdelete");
        public static final Uri CONTENT_TASK_COUNT = Uri
                .parse("content://com.belnonor.agile/tasks/count");
        public static final Uri CONTENT_ALARM_TASKS = Uri
                .parse("content://com.belnonor.agile/tasks/alarms");
        /**
         * MIME types for a list of tasks (dir) and a single task (item).
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.sauce.task";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.sauce.task";

        public static final String TITLE = "title";
        public static final String INCREMENT_TASKS_FLAG = "increment_flag";
        public static final String DECREMENT_TASKS_FLAG = "decrement_flag";
        public static final String OLD_POSITION = "old_position";
        public static final String OLD_TASK_TYPE = "old_task_type";
        public static final String DESCRIPTION = "description";
        public static final String POSITION_COLUMN = "position";
        public static final String DIRTY_COLUMN = "dirty";
        // Project Name
        public static final String PROJECT_DESCRIPTION = "name";
        public static final String TYPE = "type";
        public static final String ALARM_TIME = "alarm_time";
        public static final String ALARM_TYPE = "alarm_type";
        public static final String DEFAULT_SORT_ORDER = "position ASC";
        public static final String PROJECT_ID = "project_id";
        /**
         * Sorts project rows by their _id, ascending.
         */
        public static final String PROJECT_DEFAULT_SORT_ORDER = _ID + " ASC";
        /**
         * LAST_MODIFIED is declared further down, but as a compile-time constant it still resolves
         * here, giving "last_modified DESC".
         */
        public static final String TIME_SORT_ORDER = Tasks.LAST_MODIFIED + " DESC";
        public static final String SWIPED_TO_NEW_LIST = "swiped_to_new_list";
        public static final String SERVER_ID = "server_id";
        public static final String SERVER_PROJECT_ID = "project_server_id";
        public static final String SYNC_TO_SERVER = "sync_to_server";
        public static final String LAST_MODIFIED = "last_modified";

        public static final Uri getContentUriForProjectWithId(int id) {
            return Uri.parse("content://" + AUTHORITY + "/projects/" + id);
        }
    }
}
