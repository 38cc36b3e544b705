package com.belnonor.agile.sync.syncables;

import com.belnonor.agile.models.Project;
import com.belnonor.sync.utils.Syncable;
import com.belnonor.sync.utils.annotations.Ignored;
import com.belnonor.sync.utils.annotations.Named;

/**
 * Specifies the fields that belong to projects stored on the server
 */
@Named(name="AgileProject")
public class SyncableProject extends Syncable {

    public SyncableProject() { }

    /**
     * Holds the project name, because SyncAdapter passes the name column here.
     */
    private String description;

    // used for local operations like deleting and updating, doesn't need to get persisted to the
    // server entity
    @Ignored
    private int localId;


    /**
     * static helper method for creating a project just to be deleted
     */
    public static SyncableProject getDeletedProject(int localId, String serverId, String description, long lastSyncedId) {
        // Unlike the public constructor, this keeps a null description as null.
        SyncableProject syncableProject = new SyncableProject();
        syncableProject.localId = localId;
        syncableProject.setId(serverId);
        syncableProject.setLastSyncedId(lastSyncedId);
        syncableProject.setDeleted(true);
        syncableProject.description = description;

        return syncableProject;
    }


    public SyncableProject(int localId, String description) {

        // A null name becomes "", so projects built here never pass a null name to toProject.
        if(description == null) {
            this.description = "";
        } else {
            this.description = description;
        }
        this.localId = localId;
    }

    public String getDescription() {
        return description;
    }

    /**
     * gets the local id
     */
    public int getLocalId() {
        return localId;
    }

    /**
     * creates a Project from this object
     */
    public Project toProject() {

        // The description is passed as the project's name, together with the local id, server id
        // and last synced id.
        Project project =
            new Project(getDescription(), getLocalId(), getId(), getLastSyncedId());
        return project;
    }

    @Override
    public String toString() {
        return super.toString() + "SyncableProject{" +
                "localId=" + localId +
                ", description='" + description + '\'' +
                '}';
    }
}
