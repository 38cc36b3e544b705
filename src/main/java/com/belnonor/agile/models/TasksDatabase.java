/*
 * Creates and upgrades the SQLite database behind tasks and projects. onCreate builds the
 * projects, Lists and tasks tables, seeds the three lists, a first project and three tasks, then
 * runs the same column-adding steps that onUpgrade runs for older versions, so fresh and upgraded
 * databases end with the same columns. onOpen turns on foreign keys on each writable open, which
 * the cascade from projects to tasks depends on. The column-name constants are shared with Task
 * and Project when they build ContentValues.
 */
package com.belnonor.agile.models;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TasksDatabase extends SQLiteOpenHelper {

    private static final String TAG = "TasksDatabase";
    /**
     * Raising this makes the framework call onUpgrade on existing databases; each new version
     * needs its own step there and in onCreate.
     */
    private static final int DATABASE_VERSION = 3;

    public static final String TASKS_TABLE_NAME = "tasks";
    public static final String TITLE_COLUMN = "title";
    public static final String TASK_TYPE_COLUMN = "type";

    public static final String DIRTY_COLUMN = "dirty";

    private static final String DESCRIPTION_COLUMN = "description";
    public static final String ID = "_id";

    public static final String PROJECT_COLUMN_NAME = "name";
    public static final String PROJECT_TABLE_NAME = "projects";
    public static final String PROJECT_ID_COLUMN = "project_id";

    public static final String ALARM_TIME = "alarm_time";
    public static final String ALARM_TYPE = "alarm_type";


    public static final String SERVER_ID = "server_id";
    public static final String PROJECT_SERVER_ID = "project_server_id";
    public static final String LAST_SYNCED_ID = "lastSyncedId";
    public static final String IS_DELETED = "isDeleted";

    public static final String LASTMODIFIED_COLUMN = "last_modified";

    public static final String DATABASE_NAME = "Tasks";
    public static final String LISTS_TABLE_NAME = "Lists";

    public static final Uri TASK_URI = Uri.parse("content://" + DATABASE_NAME + "/tasks");

    public static final String POSITION_COLUMN = "position";

    public TasksDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // enable foreign keys so deleting a project cascades to its tasks
        super.onOpen(db);
        if (!db.isReadOnly()) {

            db.execSQL("PRAGMA foreign_keys=ON;");

        }
    }

    /**
     * These match the Lists ids seeded in onCreate and the values stored in tasks.type.
     */
    public static int TODO_VALUE = 1;

    public static int DOING_VALUE = 2;
    public static int DONE_VALUE = 3;



    /**
     * Only id and name here; the sync columns come from initDirtyFlagFeature.
     */
    private static final String CREATE_QUERY_PROJECTS = " create table projects (" +
            "_id integer primary key autoincrement, " +
            "name text not null);";

    /**
     * alarm_time defaults to -1, Task's no-date-alarm value, and alarm_type to 0, the NONE
     * ordinal; position and sync columns are added later by ALTER TABLE.
     */
    private static final String CREATE_QUERY_TASKS = " create table tasks (" +
            "_id integer primary key autoincrement, " +
            "title text not null, " +
            "description text," +
            "type integer," +
            "project_id integer," +
            "last_modified integer default 0," +
            "alarm_time integer default -1," +
            "alarm_type integer default 0, " +
            "FOREIGN KEY (type) REFERENCES Lists (_id), " +
            "FOREIGN KEY (project_id) REFERENCES projects (_id) ON DELETE CASCADE); ";

    private static final String CREATE_QUERY_TYPES = " create table Lists (" +
            "_id integer primary key, " +
            "type text not null); ";

    /**
     * Called when no database exists in disk and the helper class needs
     * to create a new one.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.v(TAG, "creating database...");

        // Projects and Lists are created before tasks, whose foreign keys reference them.
        db.execSQL(CREATE_QUERY_PROJECTS);

        db.execSQL(CREATE_QUERY_TYPES);
        db.execSQL(CREATE_QUERY_TASKS);

        // Ids are given explicitly because tasks.type refers to them as 1, 2 and 3.
        db.execSQL("insert into Lists(_id,type) values(1,\"todo\")");
        db.execSQL("insert into Lists(_id,type) values(2,\"doing\")");
        db.execSQL("insert into Lists(_id,type) values(3,\"done\")");
        // On a new database this project gets id 1, which the seeded tasks use as project_id.
        db.execSQL("insert into projects(name)values(\"Life\")");

        // Order matters: the position column must exist before the seed rows set position, and the
        // sync columns are added after, so the seed rows take their defaults, dirty 1 and
        // isDeleted 0.
        initDragAndDropFeature(db);

        bootstrapTaskData(db);

        initDirtyFlagFeature(db);

        Log.v(TAG, "done creating database...");
    }

    /**
     * Called when there is a database version mismatch meaning that
     * the version of the database on disk needs to be upgraded to
     * the current version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersions) {
        // Log the version upgrade.
        Log.v(TAG, "onUpgrade calledold:" + oldVersion + "new:" + newVersions);

        // Separate ifs, not else-if, so a version 1 database runs both steps in order. Positions
        // are filled in only after the column is added.
        if (oldVersion < 2) {
            initDragAndDropFeature(db);
            migrateOldRecords(db);
        }
        if (oldVersion < 3) {
            // dirty flag feature introduced in version 3
            initDirtyFlagFeature(db);
        }
    }

    public void initDragAndDropFeature(SQLiteDatabase db) {
        // No default, so rows keep a null position until something sets it.
        db.execSQL("ALTER TABLE " + TASKS_TABLE_NAME + " ADD COLUMN " + POSITION_COLUMN + " integer");
    }

    public void initDirtyFlagFeature(SQLiteDatabase db) {
        // tasks-related dirty flag feature
        db.execSQL("ALTER TABLE " + TASKS_TABLE_NAME + " ADD COLUMN " + DIRTY_COLUMN + " integer default 1");
        db.execSQL("ALTER TABLE " + TASKS_TABLE_NAME + " ADD COLUMN " + IS_DELETED + " integer default 0");
        db.execSQL("ALTER TABLE " + TASKS_TABLE_NAME + " ADD COLUMN " + LAST_SYNCED_ID + " integer default 0");
        db.execSQL("ALTER TABLE " + TASKS_TABLE_NAME + " ADD COLUMN " + SERVER_ID + " text");
        db.execSQL("ALTER TABLE " + TASKS_TABLE_NAME + " ADD COLUMN " + PROJECT_SERVER_ID + " text ");
        // project-related dirty flag feature
        db.execSQL("ALTER TABLE " + PROJECT_TABLE_NAME + " ADD COLUMN " + DIRTY_COLUMN + " integer default 1");
        db.execSQL("ALTER TABLE " + PROJECT_TABLE_NAME + " ADD COLUMN " + IS_DELETED + " integer default 0");
        db.execSQL("ALTER TABLE " + PROJECT_TABLE_NAME + " ADD COLUMN " + LAST_SYNCED_ID + " integer default 0");
        db.execSQL("ALTER TABLE " + PROJECT_TABLE_NAME + " ADD COLUMN " + SERVER_ID + " text");
    }

    public void bootstrapTaskData(SQLiteDatabase db) {
        db.execSQL("insert into tasks(project_id,type,title,last_modified,position) values(1,1,\"Swipe task to move between lists\",1,0)");
        db.execSQL("insert into tasks(project_id,type,title,description,last_modified,position) values(1,1,\"Tap to edit\",\"Tab below to add a reminder\",1,1)");
        db.execSQL("insert into tasks(project_id,type,title,description,last_modified,position) values(1,1,\"Enable sync to access your tasks on the web\",\"Visit http://tasks.example \",1,2)");
    }

    public void migrateOldRecords(SQLiteDatabase db) {
        Cursor c = db.rawQuery("select * from projects", null);
        Log.v(TAG, "cursor:" + c);
        DatabaseUtils.dumpCursor(c);


        List<Integer> projectIds = new ArrayList<>();
        while (c.moveToNext()) {
            projectIds.add(c.getInt(c.getColumnIndex(ID)));
        }
        // Ids are collected and the cursor closed before any updates run.
        c.close();

        Log.v(TAG, "projects" + projectIds);
        // 1 = todo, 2=doing 3 = done
        for (int currentProject : projectIds) {
            for (int currentTaskList = TODO_VALUE; currentTaskList <= DONE_VALUE; currentTaskList++) {
                Cursor taskListCursor = db.rawQuery("select * from tasks where type=" + currentTaskList + " and project_id=" + currentProject, null);
                Log.v(TAG, "projectID: " + currentProject + " type:" + currentTaskList);
                DatabaseUtils.dumpCursor(taskListCursor);

                List<Integer> idsToMigrate = new ArrayList<>();
                while (taskListCursor.moveToNext()) {
                    idsToMigrate.add(taskListCursor.getInt(taskListCursor.getColumnIndex(ID)));
                }
                taskListCursor.close();
                Log.v(TAG, "idsToMigrate:" + idsToMigrate);
                int positionMigrate = 0;
                for (int id : idsToMigrate) {
                    Log.v(TAG, "migrate id:" + id + " position:" + positionMigrate);
                    db.execSQL("update tasks set position=" + positionMigrate + " where _id=" + id);
                    positionMigrate++;
                }

            }
        }

    }
}
