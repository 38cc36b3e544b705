/*
 * Gathers locally changed projects and tasks from the content provider and hands them to SauceSync
 * for a server sync, but only when the app reports a signed-in user. onPerformSync reads dirty
 * projects first, then dirty tasks, because getDirtyTasks searches that project list to link a new
 * task to a project that has no server id yet. The combined list, projects before tasks, goes to
 * SauceSync together with an AgileSauceSyncHandler built on the same ContentProviderClient, so
 * local writes for the sync go through that client. IOException and RemoteException are counted in
 * SyncResult as IO exceptions. markUriAsNotDirty clears dirty flags on a set of rows with one
 * batch of updates.
 */
package com.belnonor.agile.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.belnonor.agile.Taskler;
import com.belnonor.agile.TasklerApplication;
import com.belnonor.agile.sync.syncables.AgileSauceSyncHandler;
import com.belnonor.agile.sync.syncables.SyncableProject;
import com.belnonor.agile.sync.syncables.SyncableTask;
import com.belnonor.sync.utils.SauceSync;
import com.belnonor.sync.utils.Syncable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
    ContentResolver mContentResolver;

    /**
     * Application object, cast to TasklerApplication; it supplies the signed-in state and the
     * endpoint service, and the handler also uses it as its Context.
     */
    TasklerApplication appState;

    private Context context;

    private static final String TAG = "SyncAdapter";

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        this.context = context;
        mContentResolver = context.getContentResolver();
        // The cast requires the application class to be TasklerApplication; any other class makes
        // construction throw ClassCastException.
        appState = ((TasklerApplication) getContext().getApplicationContext());
    }

    /**
     * Same setup as the other constructor, with allowParallelSyncs passed on to the framework.
     */
    public SyncAdapter(Context context, boolean autoInitialize,
                       boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);

        this.context = context;
        mContentResolver = context.getContentResolver();
        appState = ((TasklerApplication) getContext().getApplicationContext());
    }


    // Define the projection for a content provider query. These columns will be used as indexes in the
    // Cursor returned by the query.
    public static final String[] TASKS_PROJECTION = new String[] {
            "_id",
            "server_id",
            "project_id",
            "project_server_id",
            "title",
            "description",
            "type",
            "alarm_time",
            "alarm_type",
            "position",
            "last_modified",
            "isDeleted",
            "dirty",
            "lastSyncedId",
    };


    // Define the projection for a project content provider query.
    public static final String[] PROJECTS_PROJECTION = new String[]{

            "_id",
            "server_id",
            "name",
            "lastSyncedId",
            "isDeleted",
            "dirty"

    };
 

    /**
     * Runs for each sync request; provider is the client the framework opened for this authority,
     * and it is used for every read and write here.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras,
                              String authority, ContentProviderClient provider, SyncResult syncResult) {
    	Log.v(TAG, "SYNCING NOW:" + account);
    	
        // When not signed in, this returns without touching syncResult, so the framework records
        // no error for the skipped sync.
        if(!appState.isSignedIn()) {
        	Log.v(TAG, "not signed in");
            return;
        } else {
            final AgileSauceSyncHandler syncableProjectHandler;
            appState.getAgileEndpointService();

            // The handler receives the same provider, so rows it updates after the server responds
            // are the ones read below.
            syncableProjectHandler = new AgileSauceSyncHandler(provider, appState);


            SauceSync sauceSync = new SauceSync(appState, appState.getAgileEndpointService(), null);


            // register classes that can be synced
            sauceSync.registerClass(SyncableProject.class);
            // Both types are registered before sync is called, covering every element that the
            // list below can contain.
            sauceSync.registerClass(SyncableTask.class);


            try {
                List<Syncable> syncables = new ArrayList<Syncable>();
                // Projects must be read before tasks: getDirtyTasks matches new tasks against this
                // list to find projects that are not on the server yet.
                List<SyncableProject> projects = getDirtyProjects(provider);
                List<SyncableTask> tasks = getDirtyTasks(projects, provider);


                // Projects are added before tasks, so the list passed to sync keeps projects ahead
                // of the tasks that refer to them.
                syncables.addAll(projects);
                syncables.addAll(tasks);

                sauceSync.sync(syncables, syncableProjectHandler);
            } catch (IOException e) {
                Log.e(TAG, "error syncing", e);
                // A RemoteException from the provider is counted in the same numIoExceptions stat
                // as a network IOException. The RuntimeException thrown by getDirtyTasks is not
                // caught here.
                syncResult.stats.numIoExceptions++;
            } catch (RemoteException e) {
                Log.e(TAG, "error syncing", e);
                syncResult.stats.numIoExceptions++;
            }
        }
    }
    
    
    
    /**
     * Queries tasks with dirty = 1 in ascending position order and turns each row into a
     * SyncableTask. A deleted row becomes a deletion syncable only when it has a project server
     * id, and is skipped otherwise. For a live row the project's server id is resolved in this
     * order: the row's project_server_id, then the server_id of its local project row, then a
     * match in dirtyProjects.
     */
    public List<SyncableTask> getDirtyTasks(List<SyncableProject> dirtyProjects, ContentProviderClient provider) throws RemoteException {
        // get all dirty tasks
        Cursor tasksToSync = provider.query(Taskler.Tasks.CONTENT_URI, TASKS_PROJECTION, "dirty = 1", null, "position ASC");
        // dumpCursor logs every row and then restores the cursor's starting position, so the loop
        // below still begins before the first row.
        DatabaseUtils.dumpCursor(tasksToSync);
        List<SyncableTask> tasks = new ArrayList<SyncableTask>();
        while (tasksToSync.moveToNext()) {
           // Get the field values

            int localId = tasksToSync.getInt(tasksToSync.getColumnIndex("_id"));

            // Local project key; it is used to find the project when the task row has no
            // project_server_id.
            int localProjectId = tasksToSync.getInt(tasksToSync.getColumnIndex("project_id"));

            String serverId = tasksToSync.getString(tasksToSync.getColumnIndex("server_id"));

            String projectServerId = tasksToSync.getString(tasksToSync.getColumnIndex("project_server_id"));
            String title = tasksToSync.getString(tasksToSync.getColumnIndex("title"));
            String description = tasksToSync.getString(tasksToSync.getColumnIndex("description"));
            int taskType = tasksToSync.getInt(tasksToSync.getColumnIndex("type"));
            int position = tasksToSync.getInt(tasksToSync.getColumnIndex("position"));
            long alarmTime = tasksToSync.getLong(tasksToSync.getColumnIndex("alarm_time"));
            int alarmType = tasksToSync.getInt(tasksToSync.getColumnIndex("alarm_type"));
            long lastSyncedId = tasksToSync.getLong(tasksToSync.getColumnIndex("lastSyncedId"));

            int deleted =  tasksToSync.getInt(tasksToSync.getColumnIndex("isDeleted"));
            if(deleted == 1) {
                // A deleted row with no project server id gets no syncable, so it is left out of
                // the list sent to the server.
                if(projectServerId != null) {
                    SyncableTask syncableTask = SyncableTask.getDeletedSyncableTask(localId, serverId, projectServerId, title, description, lastSyncedId);
                    tasks.add(syncableTask);
                }
                else {
                    // nothing to do - not marked as deleted on server
                    // and already removed locally
                }
            } else {

                // Stays null unless the task's project is a dirty project without a server id; in
                // that case the SyncableTask carries the project object itself in place of an id.
                SyncableProject projectToAddToSyncableTask = null;

                if (projectServerId == null) {
                    // look up the server id of the task's project
                    Cursor projectCursor = provider.query(Uri.parse(Taskler.Tasks.CONTENT_URI_PROJECTS + "/" + localProjectId), PROJECTS_PROJECTION, null, null, "_id ASC");
                    projectCursor.moveToFirst();
                    String projectServerIdLookup = projectCursor.getString(projectCursor.getColumnIndex("server_id"));

                    projectCursor.close();
                    Log.i(TAG, "projectServerIdLookup:" + projectServerIdLookup);
                    if(projectServerIdLookup != null) {
                       projectServerId = projectServerIdLookup;

                    } else {
                        // check the dirty projects for a new project matching this task

                        for(SyncableProject syncableProject : dirtyProjects) {


                            // A dirty project with a server id and the same local id supplies that
                            // id. Example: with project_id 5 and dirty projects {local 3, id "a"}
                            // and {local 5, id null}, the second one reaches the else branch and
                            // becomes projectToAddToSyncableTask, while projectServerId stays
                            // null. The loop does not break, so the last matching project wins.
                            if (syncableProject.getId() != null && syncableProject.getLocalId() == localProjectId) {
                                projectServerId = syncableProject.getId();
                            } else {
                                // project that hasn't synced yet, create a reference and add
                                // description to the task

                                int projectId = syncableProject.getLocalId();
                                if (projectId == localProjectId) {
                                    projectToAddToSyncableTask = syncableProject;
                                }
                            }
                        }
                        // Neither a server id nor an unsynced project was found. The task cursor
                        // is closed before throwing, since the exception skips the close at the
                        // end of the method.
                        if (projectToAddToSyncableTask == null) {

                            if (projectServerId == null) {
                                tasksToSync.close();
                                throw new RuntimeException("could not find project reference for new task / project combo");
                            }

                        }
                    }
                }

                // Built with either a project object or a project server id; localId stays in the
                // syncable so the local row can be matched later.
                SyncableTask syncableTask = new SyncableTask(projectToAddToSyncableTask, projectServerId, title, description, taskType, position, alarmTime, alarmType, localId);
                // serverId is null for a task that has never reached the server.
                syncableTask.setId(serverId);
                syncableTask.setLastSyncedId(lastSyncedId);

                Log.i(TAG, "task:" + syncableTask);
                tasks.add(syncableTask);
            }

        }
        tasksToSync.close();

        return tasks;

    }

    /**
     * Gets a list of projects to sync
     * @param provider the provider
     * @return List<SyncableProject> a list of syncable projects
     */
    public  List<SyncableProject> getDirtyProjects(ContentProviderClient provider) throws RemoteException {
        // get all dirty projects
        Cursor projectsToSync = provider.query(Taskler.Tasks.CONTENT_URI_PROJECTS, PROJECTS_PROJECTION, "dirty = 1", null, "_id ASC");
        // Logs the rows; dumpCursor restores the cursor's starting position, so the loop still
        // sees every row.
        DatabaseUtils.dumpCursor(projectsToSync);

        List<SyncableProject> unSyncedProjects = new ArrayList<SyncableProject>();
        List<SyncableProject> projects = new ArrayList<SyncableProject>();

        while (projectsToSync.moveToNext()) {
            // Get the field values
            int localProjectId = projectsToSync.getInt(projectsToSync.getColumnIndex("_id"));
            String serverProjectId = projectsToSync.getString(projectsToSync.getColumnIndex("server_id"));
            String name = projectsToSync.getString(projectsToSync.getColumnIndex("name"));
            long lastSyncedId = projectsToSync.getLong(projectsToSync.getColumnIndex("lastSyncedId"));
            int deleted =  projectsToSync.getInt(projectsToSync.getColumnIndex("isDeleted"));



            // A deleted project is sent only if it has a server id; a project that never reached
            // the server is just dropped.
            if(deleted == 1) {
                if(serverProjectId != null) {

                    SyncableProject anotherProject = SyncableProject.getDeletedProject(localProjectId, serverProjectId, name, lastSyncedId);
                    projects.add(anotherProject);
                } else {
                    Log.i(TAG, "found a project that was deleted but was never synced, doing nothing");
                    // project never synced to server, don't need to delete or create
                }

            } else {
                // The project's name column is passed as the SyncableProject description.
                SyncableProject project = new SyncableProject(localProjectId, name);
                project.setLastSyncedId(lastSyncedId);
                // serverProjectId is null for a project not yet on the server; getDirtyTasks
                // relies on that null to tell new projects from synced ones.
                project.setId(serverProjectId);
                projects.add(project);
            }

        }
        projectsToSync.close();

        return projects;
    }

    /**
     * Clears the dirty flags of the given task ids through the generic batch helper, using the
     * tasks URI.
     */
    private void markTasksAsNotDirty(List<Integer> taskIds, ContentProviderClient provider) {
        markUriAsNotDirty(taskIds, provider, Taskler.Tasks.CONTENT_URI);
    }

    private void markProjectsAsNotDirty(List<SyncableProject> projectIds, ContentProviderClient provider) {
        throw new RuntimeException("not implemented yet fix this");
    }

    /**
     * Builds one update per id on <uri>/<id> that sets dirty to 0 and sync_to_server to false,
     * then applies them all in a single applyBatch call. An empty id list gives an empty batch.
     * Both failure types are rethrown wrapped in RuntimeException.
     */
    private void markUriAsNotDirty(List<Integer> ids, ContentProviderClient provider, Uri uri) {

        try {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            for(int id : ids) {
                ContentValues values = new ContentValues();
                values.put("dirty", 0);
                values.put("sync_to_server", false);


                // For example, id 7 on the tasks URI targets <tasks uri>/7, the single row with
                // that local id.
                ContentProviderOperation op = ContentProviderOperation.newUpdate(Uri.parse(uri + "/" + id)).withValues(values).build();
                operations.add(op);

            }

            provider.applyBatch(operations);

        } catch (RemoteException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (OperationApplicationException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }


    }



}
