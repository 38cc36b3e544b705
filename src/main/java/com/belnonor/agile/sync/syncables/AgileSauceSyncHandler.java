/*
 * Applies server sync responses to the local content provider through the client passed to the
 * constructor. A delta from the server upserts or deletes projects first and tasks second,
 * matching rows by server_id. Entities confirmed as synced are deleted locally or written back
 * with their dirty flags cleared. When the client is too far out of sync, server data is purged
 * first and the updates are then applied as a delta. postSync stores the sync time in shared
 * preferences and broadcasts SyncReceiver.SYNC_DONE_ACTION. Each batch method stops and returns
 * false at the first failed write, and writes made before that point remain.
 */
package com.belnonor.agile.sync.syncables;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.belnonor.agile.Taskler;
import com.belnonor.agile.asynctasks.PurgeServerDataTask;
import com.belnonor.agile.models.Project;
import com.belnonor.agile.models.Task;
import com.belnonor.agile.sync.SyncReceiver;
import com.belnonor.sync.backend.sync.model.Conflict;
import com.belnonor.sync.utils.SyncResponseHandler;
import com.belnonor.sync.utils.Syncable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Handles the syncing process / changes that occur after the sync occurs
 */
public class AgileSauceSyncHandler implements SyncResponseHandler {


    private ContentProviderClient contentProviderClient;
    private Context context;

    /**
     * Columns read when looking up the local project whose server_id matches a task's project id.
     */
    private static final String[] projectProjection = new String[]{

            "_id",
            "name",
            "dirty",
            "server_id"

    };



    private static final String TAG = "AgileSauceSyncHandler";

    /**
     * Preferences key, in the "com.belnonor.taskler" file, that holds the time of the last
     * completed client sync.
     */
    private static final String CLIENT_SYNCED_TIME = "CLIENT_SYNCED_TIME";

    public AgileSauceSyncHandler(ContentProviderClient contentProviderClient, Context context) {
        this.contentProviderClient = contentProviderClient;
        this.context = context;
    }

    @Override
    public boolean handleConflicts(List<Conflict> conflicts) {

        throw new RuntimeException("not implemented");
    }

    /**
     * Blocks on get() until the purge task reports a result. The server updates are applied only
     * after a successful purge. A failed purge, an interrupt or an execution error all return
     * false without writing anything locally.
     */
    @Override
    public boolean handleTooFarOutOfSync(List<? extends Syncable> serverUpdates) {
        boolean isHandled;
            try {
                boolean successFulDelete = new PurgeServerDataTask(context, null).execute().get();
                Log.v(TAG, "purge success:" + successFulDelete);


                if(!successFulDelete) {
                    isHandled = false;
                } else {

                    // get and handle sync delta
                    isHandled = handleSyncDelta(serverUpdates);

                }


            } catch(InterruptedException ex) {

                Log.v(TAG, "InterruptedException");
                isHandled = false;

            } catch (ExecutionException ex) {

                Log.v(TAG, "ExecutionException");
                isHandled = false;

            }



        return isHandled;

    }

    @Override
    public boolean handleSyncDelta(List<? extends Syncable> serverUpdates) {

        // Splitting by type lets every project be written before any task, so upsertSyncableTask
        // can find the local project rows for tasks that arrive in the same delta.
        List<SyncableProject> projectsToSync = new ArrayList<SyncableProject>();
        List<SyncableTask> tasksToSync = new ArrayList<SyncableTask>();

        // An element of neither type is ignored.
        for(Syncable syncable : serverUpdates) {
            if(syncable instanceof SyncableProject) {
                projectsToSync.add((SyncableProject)syncable);
            }

            if(syncable instanceof SyncableTask) {
                tasksToSync.add((SyncableTask)syncable);
            }
        }




        // handle updating projects
        for (SyncableProject project : projectsToSync) {
           // Returns at the first failure; projects already written stay written and no tasks are
           // processed.
           boolean updateSuccess = upsertSyncableProject(project);
            if(!updateSuccess) {
                return false;
            }
        }

        // handle updating tasks
        for (SyncableTask task : tasksToSync) {
            boolean updateSuccess = upsertSyncableTask(task);
            if(!updateSuccess) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean handleSyncedEntities(List<? extends Syncable> serverUpdates) {
        // update each synced entity
        for (Syncable syncable : serverUpdates) {
            // Stops at the first entity that fails; entities before it have already been updated
            // locally.
            boolean updateSuccess = updateSyncedSyncable(syncable);
            if(!updateSuccess) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void postSync() {
        long syncedTime = System.currentTimeMillis();
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.belnonor.taskler", Context.MODE_PRIVATE);
        // commit writes the preference synchronously, so the new time is stored before the
        // broadcast goes out.
        sharedPreferences.edit().putLong(CLIENT_SYNCED_TIME, syncedTime).commit();

        Intent intent = new Intent();
        intent.setAction(SyncReceiver.SYNC_DONE_ACTION);
        // Receivers read the same millisecond timestamp that was just stored.
        intent.putExtra(SyncReceiver.TIME, syncedTime);
        context.sendBroadcast(intent);
    }



    /**
     * Updates a syncable that has synced to the server successfully, updates local equivalent of object based on sync
     * response.
     * @param syncable the synced entity
     * @return true if successful
     */
    private boolean updateSyncedSyncable(Syncable syncable) {
        // Dispatches on the runtime type; a type other than project or task throws instead of
        // returning false.
        boolean updateSuccess;
        if (syncable instanceof SyncableProject) {
            updateSuccess = updateSyncedProjectSyncable((SyncableProject)syncable);

        } else if (syncable instanceof SyncableTask) {
            updateSuccess = updateSyncedTaskSyncable((SyncableTask)syncable);
        } else {
            throw new RuntimeException("unknown syncable type returned from server");
        }

        return updateSuccess;
    }

    private boolean updateSyncedTaskSyncable(SyncableTask syncableTask) {
        boolean success = true;
        if (syncableTask.isDeleted()) {
            try {
                // The server id is quoted by sqlEscapeString because the selection has no
                // arguments. The delete count is ignored, so deleting zero rows still counts as
                // success.
                delete(Taskler.Tasks.CONTENT_URI,
                        "server_id=" + DatabaseUtils.sqlEscapeString(syncableTask.getId()));

            } catch (RemoteException e) {
                success = false;
            }

        } else {
            // Writes the server's version back to the row addressed by task.getId() and clears
            // dirty and sync_to_server, so the row is not picked up by the next dirty query.
            Task task = syncableTask.toTask();

            ContentValues cv = task.getContentValues();
            cv.put("dirty", 0);
            cv.put("sync_to_server", false);



            try {
                // The update count is not checked; only a RemoteException makes this return false.
                update(Uri.parse(Taskler.Tasks.CONTENT_URI + "/" + task.getId()), cv, null);

            } catch (RemoteException e) {
                success = false;
            }
        }
        return success;
    }

    private boolean updateSyncedProjectSyncable(SyncableProject syncableProject) {
        boolean success = true;
        // Same flow as for tasks: delete by escaped server id, or write back to <projects
        // uri>/<id> with the dirty flags cleared.
        if(syncableProject.isDeleted()) {
            try {
                delete(Taskler.Tasks.CONTENT_URI_PROJECTS,
                        "server_id=" + DatabaseUtils.sqlEscapeString(syncableProject.getId()));

            } catch (RemoteException e) {
                success = false;
            }

        } else {
            Project project = syncableProject.toProject();

            ContentValues cv = project.getContentValues();
            cv.put("dirty", 0);
            cv.put("sync_to_server", false);


            try {
                update(Uri.parse(Taskler.Tasks.CONTENT_URI_PROJECTS + "/" + project.getId()), cv, null);

            } catch (RemoteException e) {
                success = false;
            }


        }
        return success;
    }


    /**
     * updates a SyncableObject that may have info that's more up to date on the server
     * @param syncable the syncable to updateDelta
     * @return true if update went ok, false otherwise
     */
    private boolean updateDeltaSyncable(Syncable syncable) {
        // Same dispatch as updateSyncedSyncable, but routes to the upsert methods, which match
        // rows by server_id rather than by local id.
        boolean updateSuccess;
        if (syncable instanceof SyncableProject) {
            updateSuccess = upsertSyncableProject((SyncableProject)syncable);

        } else if (syncable instanceof SyncableTask) {
            updateSuccess = upsertSyncableTask((SyncableTask)syncable);
        } else {
            throw new RuntimeException("unknown syncable type returned from server");
        }

        return updateSuccess;
    }





    /**
     * upserts a syncable task
     * @param syncableTask the syncable task to upsert
     * @return success or not
     */
    private boolean upsertSyncableTask(SyncableTask syncableTask) {
        // A deleted task is removed by server id. Otherwise the local project id is looked up from
        // the task's project server id, and the row is updated by server_id, or inserted when no
        // row matched. If the project cannot be found, nothing is written and the method still
        // returns true.
        boolean success = true;
        try {
            if(syncableTask.isDeleted()) {
                delete(Taskler.Tasks.CONTENT_URI, "server_id = " + DatabaseUtils.sqlEscapeString(syncableTask.getId()));
            } else {
                Task task = syncableTask.toTask();

                Log.v(TAG, "upsert task tostring:" + task);
                int localProjectId;
                // Maps the server project id to a local key. Example: project id "p1" and a local
                // project row with server_id 'p1' and _id 4 give the task project_id 4.
                Cursor projectCursor = contentProviderClient.query(Taskler.Tasks.CONTENT_URI_PROJECTS, projectProjection, "server_id=" + DatabaseUtils.sqlEscapeString(syncableTask.getProjectId())   , null , "_id ASC");
                if(projectCursor != null){
                    if(projectCursor.moveToFirst()) {
                        localProjectId = projectCursor.getInt(projectCursor.getColumnIndex("_id"));
                        task.setProjectId(localProjectId);
                        projectCursor.close();


                        ContentValues cv = task.getContentValues();
                        cv.put("dirty", 0);
                        cv.put("sync_to_server", false);


                        // see if anything was updated
                        int updateCount = update(Taskler.Tasks.CONTENT_URI, cv, "server_id = " + DatabaseUtils.sqlEscapeString(syncableTask.getId()));
                        Log.i(TAG, "update count:" + updateCount);
                        // Zero updated rows means no local row has this server id yet, so the task
                        // is inserted instead.
                        if (updateCount == 0) {
                            success = insert(Taskler.Tasks.CONTENT_URI, cv);

                        }
                    } else {
                        // The cursor is closed on this path as well; the task is skipped and
                        // success stays true.
                        projectCursor.close();
                        // do nothing for task update since you don't know the desired project yet
                    }
                } else {
                    // do nothing for task update since you don't know the desired project yet
                }
            }

        } catch (RemoteException remoteException) {
            Log.i(TAG, "remote exception", remoteException);
            success = false;
        }
        return success;

    }

    /**
     * Deletes by escaped server id, or updates the project row matching server_id and inserts it
     * when no row matched.
     */
    private boolean upsertSyncableProject(SyncableProject projectToSync) {
        boolean success = true;
        try {
            if(projectToSync.isDeleted()) {
                delete(Taskler.Tasks.CONTENT_URI_PROJECTS, "server_id = " + DatabaseUtils.sqlEscapeString(projectToSync.getId()));
            } else {
                Project project = projectToSync.toProject();

                ContentValues cv = project.getContentValues();
                cv.put("dirty", 0);
                cv.put("sync_to_server", false);

                // see if anything was updated
                int updateCount = update(Taskler.Tasks.CONTENT_URI_PROJECTS, cv, "server_id = " + DatabaseUtils.sqlEscapeString(projectToSync.getId()));
                if (updateCount == 0) {
                    success = insert(Taskler.Tasks.CONTENT_URI_PROJECTS, cv);

                }


            }



        } catch (RemoteException remoteException) {
            Log.i(TAG, "remote exception", remoteException);
            success = false;
        }
        return success;
    }


    /**
     * inserts values at a uri, logs a message if the insert returned null
     * @param destination the uri to insert at
     * @param values the values to insert
     * @return true if the insert returned a uri
     * @throws RemoteException
     */
    private boolean insert(Uri destination, ContentValues values) throws RemoteException {
        // A null Uri from the provider means no row was inserted; it is logged and reported as
        // false.
        Uri response = contentProviderClient.insert(destination, values);
        boolean success;
        if(response == null) {
            Log.i(TAG, "response was null for " + destination + " values:" + values);
            success = false;
        } else {
            success = true;
        }
        return success;
    }

    /**
     * updates a locally stored object
     */
    public int update(Uri uri, ContentValues values, String selection) throws RemoteException{
        // Passes no selection arguments, so callers must put already-escaped values directly into
        // the selection, as the methods above do with sqlEscapeString.
        int updateCount = contentProviderClient.update(uri, values, selection, null);
        return updateCount;
    }

    /**
     * deletes an object
     */
    public int delete(Uri uri, String where) throws RemoteException {
        // Like update, takes a literal where clause with no arguments and returns the provider's
        // count of deleted rows.
        int deleteCount = contentProviderClient.delete(uri, where, null);
        return deleteCount;
    }
}
