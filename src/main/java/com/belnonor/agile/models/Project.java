/*
 * Carries a project row between code and the projects table. The constructors fill different
 * subsets of fields, and getContentValues puts in only those that are set, so a Project built from
 * a few fields updates just those columns.
 */
package com.belnonor.agile.models;

import android.content.ContentValues;

public class Project {
    private int id;
    private String name;
    private String serverId;
    private long lastSyncedId = 0;
    /**
     * Boxed so that null means the flag is not written; only the id-and-flags constructor sets
     * them.
     */
    private Boolean dirty;
    private Boolean deleted;

    // create new project
    // a new project gets an id of -1 until it is stored
    public Project(String projectName) {
        this.name = projectName;
        this.id = -1;
    }

    // managing existing projects, hence the need for the constructor to have an id
    public Project(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public Project(String name, int id, String serverId, long lastSyncedId) {
        this(name, id);
        this.serverId = serverId;
        this.lastSyncedId = lastSyncedId;
    }

    public Project(int id, boolean deleted, boolean dirty) {
        this.id = id;
        this.deleted = deleted;
        this.dirty = dirty;
    }

    public void renameProject(String rename) {
        this.name = rename;
    }

    public ContentValues getContentValues() {
        ContentValues v = new ContentValues();
        if (name != null) v.put(TasksDatabase.PROJECT_COLUMN_NAME, name);
        // Ids of -1 or 0 are left out, so inserting a new project lets the table assign the key.
        if ( id>0) v.put(TasksDatabase.ID, id);
        if (serverId !=null) v.put(TasksDatabase.SERVER_ID, serverId);
        if (lastSyncedId>0) v.put(TasksDatabase.LAST_SYNCED_ID, lastSyncedId);
        if (deleted != null) v.put(TasksDatabase.IS_DELETED, deleted);
        if (dirty != null) v.put(TasksDatabase.DIRTY_COLUMN, dirty);

        return v;
    }

    public int getId() { return id; }
}
