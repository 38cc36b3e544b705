/*
 * Carries one task between code and the tasks table. Chained constructors and fluent setters fill
 * only some fields, and getContentValues puts in a column only when its field differs from its
 * unset marker, so a partial Task updates just those columns. The field defaults (type 0, project
 * 0, alarm time -2, position null) are those unset markers. The two static methods build Tasks
 * from a Cursor that the caller has positioned and still owns; neither closes it.
 */
package com.belnonor.agile.models;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class Task {
    private String title;
    private String description;
    private long id;
    private int type = 0;
    private int project_id = 0;
    private long alarmTime = -2; // -1 is no date alarm, so -2 marks the alarm time as unset
    private Alarms alarmType = Alarms.NONE;
    /**
     * Boxed so that null means position is not written; 0 is a real position, as the first seeded
     * task uses.
     */
    private Integer position = null;
    private String serverId;
    private String serverProjectId;
    /**
     * Left out of the values unless above 0.
     */
    private long lastSyncedId = 0;
    /**
     * Null leaves isDeleted out of the values.
     */
    private Boolean deleted;

    /**
     * Update flags: false by default and written to the values only when true, as extra keys
     * beside the column values.
     */
    private boolean decrementTasksBelowOnUpdate = false;
    private boolean incrementTasksAboveOnUpdate = false;

    /**
     * Base of the constructor chain; every other field keeps its unset default.
     */
    public Task(String taskTitle, String desc, long id) {
        this.title = taskTitle;
        this.description = desc;
        this.id = id;
    }


    // id only, no position, type etc.
    public Task(long id) {
        this.id = id;
    }

    private void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public Task setDecrementTasksBelowOnUpdate(boolean flag) {
        this.decrementTasksBelowOnUpdate = flag;
        return this;
    }

    public Task setIncrementTasksAboveOnUpdate(boolean flag) {
        this.incrementTasksAboveOnUpdate = flag;
        return this;
    }

    public boolean getDecrementTasksBelowOnUpdate() {
        return this.decrementTasksBelowOnUpdate;
    }

    public boolean getIncrementTasksAboveOnUpdate() {
        return this.incrementTasksAboveOnUpdate;
    }

    public Task setPosition(Integer position) {
        this.position = position;
        return this;
    }

    public Integer getPosition() {
        return this.position;
    }

    public Alarms getAlarmType() {
        return alarmType;
    }

    public Task setAlarmType(Alarms alarmType) {
        this.alarmType = alarmType;
        return this;
    }

    /**
     * Each wider constructor calls the next narrower one and then sets its own fields, so the
     * chain ends at the three-argument constructor.
     */
    public Task(String taskTitle, String desc, long id, int type, int projectId, long alarmTime, Alarms alarmType, Integer position, String serverId, String serverProjectId, long lastSyncedId) {
        this(taskTitle, desc, id, type, projectId, alarmTime, alarmType);
        this.serverId = serverId;
        this.serverProjectId = serverProjectId;
        this.position = position;
        this.lastSyncedId = lastSyncedId;
    }

    // with alarm
    public Task(String taskTitle, String desc, long id, int type, int projectId, long alarmTime, Alarms alarmType) {
        this(taskTitle, desc, id, type, projectId);
        this.alarmTime = alarmTime;
        this.alarmType = alarmType;
    }

    // assigned to project
    public Task(String taskTitle, String desc, long id, int type, int projectId) {
        this(taskTitle, desc, id, type);
        this.project_id = projectId;
    }

    public Task(String taskTitle, String desc, long id, int type) {
        this(taskTitle, desc, id);
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public long getId() {
        return id;
    }

    @Override
    public String toString() {
        return "Task{" +
                "title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", id=" + id +
                ", type=" + type +
                ", project_id=" + project_id +
                ", alarmTime=" + alarmTime +
                ", alarmType=" + alarmType +
                ", position=" + position +
                ", serverId='" + serverId + '\'' +
                ", serverProjectId='" + serverProjectId + '\'' +
                ", lastSyncedId=" + lastSyncedId +
                ", deleted=" + deleted +
                ", decrementTasksBelowOnUpdate=" + decrementTasksBelowOnUpdate +
                ", incrementTasksAboveOnUpdate=" + incrementTasksAboveOnUpdate +
                '}';
    }

    public Task setTitle(String title) {
        this.title = title;
        return this;
    }

    public Task setDescription(String description) {
        this.description = description;
        return this;
    }

    public Task setType(int type) {
        this.type = type;
        return this;
    }

    public Task setId(long id) {
        this.id = id;
        return this;
    }

    // get all task properties into a contentvalues object
    // only add if needed (don't wanna overwrite it with null values otherwise)
    public ContentValues getContentValues() {
        ContentValues v = new ContentValues();
        if (title != null) v.put(TasksDatabase.TITLE_COLUMN, title);
        // The literal matches the private DESCRIPTION_COLUMN in TasksDatabase.
        if (description != null) v.put("description", description);
        // Type 0 is unset; stored types are 1 to 3, the Lists ids.
        if (type > 0)
            v.put(TasksDatabase.TASK_TYPE_COLUMN, type);
        if (project_id > 0)
            v.put(TasksDatabase.PROJECT_ID_COLUMN, project_id);
        // -1 (no date alarm) and real times are written, while the -2 default is skipped; e.g. a
        // Task built without alarm arguments keeps -2 and leaves alarm_time untouched.
        if (alarmTime >= -1)
            v.put(TasksDatabase.ALARM_TIME, alarmTime);
        // Stored as the ordinal, so ONCE is 1 and YEARLY 5; Alarms.getAlarmFromDatabaseType
        // subtracts one to read it back. NONE is never written, so a Task left at NONE does not
        // change alarm_type.
        if (alarmType != Alarms.NONE)
            v.put(TasksDatabase.ALARM_TYPE, alarmType.ordinal());
        if (position != null)
            v.put(TasksDatabase.POSITION_COLUMN, position);
        // The flags go in under keys that the create and alter statements in TasksDatabase do not
        // define.
        if (decrementTasksBelowOnUpdate)
            v.put("decrement_flag", true);
        if (incrementTasksAboveOnUpdate)
            v.put("increment_flag", true);

        if (serverId != null) v.put(TasksDatabase.SERVER_ID, serverId);
        if (serverProjectId != null) v.put(TasksDatabase.PROJECT_SERVER_ID, serverProjectId);
        if (lastSyncedId>0) v.put(TasksDatabase.LAST_SYNCED_ID, lastSyncedId);
        if (deleted != null) v.put(TasksDatabase.IS_DELETED, deleted);
        return v;
    }

    public long getAlarmTime() {
        return alarmTime;
    }

    public Task setAlarmTime(long alarmTime) {
        this.alarmTime = alarmTime;
        return this;
    }

    public int getProjectId() {
        return this.project_id;
    }

    public Task setProjectId(int id) {
        this.project_id = id;
        return this;
    }

    /**
     * Reads every remaining row from the cursor's current position onward, one Task per row with
     * title, description, id, project and position; type and alarm fields are not read and keep
     * their defaults. An empty cursor gives an empty list.
     */
    public static List<Task> cursorToTaskListAdapter(Cursor c) {
        List<Task> response = new ArrayList<>();

        while (c.moveToNext()) {
            // getColumnIndex gives -1 for a missing column, so the query must select each of these
            // columns.
            String title = c.getString(c.getColumnIndex(TasksDatabase.TITLE_COLUMN));
            String description = c.getString(c.getColumnIndex("description"));
            int projectId = c.getInt(c.getColumnIndex(TasksDatabase.PROJECT_ID_COLUMN));
            long id = c.getLong(c.getColumnIndex(TasksDatabase.ID));

            Task t = new Task(title, description, id);
            int position = c.getInt(c.getColumnIndex(TasksDatabase.POSITION_COLUMN));
            t.setProjectId(projectId);
            t.setPosition(position);

            response.add(t);
        }

        return response;
    }


    /**
     * Reads only the next row, also taking its type, and returns null when the cursor has no
     * further row. Alarm and sync fields keep their defaults.
     */
    public static Task cursorToTask(Cursor c) {
        Task t = null;
        if (c.moveToNext()) {
            String title = c.getString(c.getColumnIndex(TasksDatabase.TITLE_COLUMN));
            String description = c.getString(c.getColumnIndex("description"));
            int projectId = c.getInt(c.getColumnIndex(TasksDatabase.PROJECT_ID_COLUMN));
            int position = c.getInt(c.getColumnIndex(TasksDatabase.POSITION_COLUMN));
            int type = c.getInt(c.getColumnIndex(TasksDatabase.TASK_TYPE_COLUMN));
            long id = c.getLong(c.getColumnIndex(TasksDatabase.ID));

            t = new Task(title, description, id);
            t.setPosition(position);
            t.setProjectId(projectId);
            t.setType(type);
        }
        return t;
    }

    public int getType() {
        return type;
    }
}
