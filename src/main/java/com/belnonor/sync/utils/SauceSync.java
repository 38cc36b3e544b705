/*
 * Runs one sync round trip: turns Syncable objects into entities, sends them with the stored sync
 * id, hands each part of the response to a SyncResponseHandler, and decodes entities back into the
 * registered Syncable classes. The sync id lives in a shared preferences file that all instances
 * and the static resetSyncState share, and sync replaces it only after the handler reports
 * success. Every type the server may return must be registered first, or decoding throws.
 */
package com.belnonor.sync.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.belnonor.sync.backend.sync.Sync;
import com.belnonor.sync.backend.sync.model.SauceEntity;
import com.belnonor.sync.backend.sync.model.SyncRequest;
import com.belnonor.sync.backend.sync.model.SyncResponse;
import com.belnonor.sync.utils.annotations.Named;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SauceSync {

    private static final String LAST_SYNCED_SHARED_PREF_FILENAME = "com.belnonor.sync";
    private static final String SYNC_ID_PREF_KEY = "SYNC_ID";

    private static final String TAG = SauceSync.class.getName();


    private Gson gson = new Gson();

    private Context context;

    private Sync backend;

    private SharedPreferences preferences;

    private SharedPreferences clientPreferences;

    private List<Class> registeredClasses;


    public SauceSync(Context context, Sync backend, List<Class> classes) {
        this.backend = backend;
        this.context = context;
        // MODE_MULTI_PROCESS makes Android reload this file when another process has changed it,
        // so each process reads the current sync id.
        this.preferences = context.getSharedPreferences(LAST_SYNCED_SHARED_PREF_FILENAME, Context.MODE_MULTI_PROCESS);
        // The device id is read from the app's default preferences, a file separate from the sync
        // state.
        this.clientPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A passed list is kept as given, not copied, so registerClass adds to the caller's own
        // list; a null gets a fresh list that registerClass can grow.
        if (classes == null){
            this.registeredClasses = new ArrayList<Class>();
        } else {
            this.registeredClasses = classes;
        }
        Log.v(TAG, "new SauceSync created, syncId:" + getSyncId());
    }

    public static void resetSyncState(Context context){
        SharedPreferences preferences = context.getSharedPreferences(LAST_SYNCED_SHARED_PREF_FILENAME, Context.MODE_MULTI_PROCESS);
        Log.v(TAG, "resetting sync state, syncid before deleting  =" + preferences.getString(SYNC_ID_PREF_KEY, null));

        // apply updates the in-memory copy at once and writes to disk in the background, so the
        // log on the next line already shows null.
        preferences.edit().remove(SYNC_ID_PREF_KEY).apply();
        Log.v(TAG, "resetting sync state, syncid =" + preferences.getString(SYNC_ID_PREF_KEY, null));
    }

    public void resetSyncState(){
        resetSyncState(this.context);
    }

    public void setSyncId(String syncId){
        // Passing null to putString removes the key, so a null syncId has the same effect as
        // resetSyncState.
        preferences.edit().putString(SYNC_ID_PREF_KEY, syncId).apply();
    }

    public String getSyncId(){
        return preferences.getString(SYNC_ID_PREF_KEY, null);
    }

    public void registerClass(Class klass){
        this.registeredClasses.add(klass);
    }

    /**
     * Returns the handler's verdict, or true when the response carries no entities. An IOException
     * from the backend call leaves the stored sync id unchanged and calls no handler.
     */
    public boolean sync(List<? extends Syncable> syncables, SyncResponseHandler handler) throws IOException {

        List<SauceEntity> saucesToSync = Syncable.SyncablesToSauceEntity(syncables);

        SyncRequest syncRequest = new SyncRequest();
        syncRequest.setObjectsToSync(saucesToSync);
        syncRequest.setSyncId(getSyncId());
        // The resolution mode is fixed; callers cannot choose another.
        syncRequest.setConflictResolutionType("CLIENT_WINS");
        syncRequest.setSenderId(clientPreferences.getString("DEVICE_ID", null));

        Log.i(TAG, "syncId:" + getSyncId());
        Log.i(TAG, "sauce backend object sync request" + syncRequest.toPrettyString());
        // A blocking network call, so this method must not run on the main thread.
        SyncResponse response = backend.sync(syncRequest).execute();

        Log.i(TAG, "sauce backend object sync response" + response.toPrettyString());

        boolean success;

        // Only the first non-null list below is handled. For example, a response carrying both
        // conflicts and syncedEntities reaches only handleConflicts.
        if (response.getConflicts() != null) {
            success = handler.handleConflicts(response.getConflicts());
            if (success)
            {
                bumpUpSyncStateAfterSuccessfulSync(response.getSyncId());
                handler.postSync();
            }
        }
        else if (response.getTooFarOutOfSyncEntities() != null){
            success = handler.handleTooFarOutOfSync(sauceEntitiesToSyncables(response.getTooFarOutOfSyncEntities()));
            if (success)
            {
                bumpUpSyncStateAfterSuccessfulSync(response.getSyncId());
                handler.postSync();
            }
        }
        else if (response.getSyncedEntities() != null)
        {
            success = handler.handleSyncedEntities(sauceEntitiesToSyncables(response.getSyncedEntities()));

            if (response.getSyncedDelta() != null){
                Log.v(TAG, "here: " + response.getSyncedDelta());
                // The && stops early: if handleSyncedEntities returned false, handleSyncDelta is
                // never called, and the sync id stays unchanged.
                success = success && handler.handleSyncDelta(sauceEntitiesToSyncables(response.getSyncedDelta()));
            }
            if (success)
            {
                bumpUpSyncStateAfterSuccessfulSync(response.getSyncId());
                handler.postSync();
            }
        }
        else if (response.getSyncedDelta() != null)
        {
            success = handler.handleSyncDelta(sauceEntitiesToSyncables(response.getSyncedDelta()));
            if (success)
            {
                bumpUpSyncStateAfterSuccessfulSync(response.getSyncId());
                handler.postSync();
            }
        }
        else {
            // An empty response still counts as success; the new id is stored and postSync runs.
            bumpUpSyncStateAfterSuccessfulSync(response.getSyncId());
            success = true;
            handler.postSync();
        }

        return success;
    }

    /**
     * Keeps the input order. The list must be non-null, and in sync it is only called on lists
     * already checked for null.
     */
    public List<Syncable> sauceEntitiesToSyncables(List<SauceEntity> saucesToSync){
        List<Syncable> syncableList = new ArrayList<Syncable>();
        for (SauceEntity sauce : saucesToSync){
            syncableList.add(sauceEntityToSyncable(sauce));

        }
        return syncableList;
    }

    public Syncable sauceEntityToSyncable(SauceEntity sauce){

        Log.i(TAG, "entity:" + sauce);
        // The name-to-class map is rebuilt on every call, so classes registered later are picked
        // up. When two classes share a name, the later one in registeredClasses wins.
        Map<String, Class<Syncable>> simpleNameToClassMap = new HashMap<String, Class<Syncable>>();
        for (Class<Syncable> clazz : this.registeredClasses){
            Named named = clazz.getAnnotation(Named.class);
            if (named != null){
                simpleNameToClassMap.put(named.name(), clazz);
            }
            else {
                simpleNameToClassMap.put(clazz.getSimpleName(), clazz);
            }
        }

        String type = sauce.getType();
        Map<String, Object> data = sauce.getData();
        Class<Syncable> clazz = simpleNameToClassMap.get(type);
        Syncable syncableResponse;

        Log.i(TAG, "clazz:" + clazz);
        // For example, an entity of type "Note" with no registered class named Note, by @Named or
        // by simple name, ends here, as does an entity whose type is null.
        if (clazz == null) throw new IllegalArgumentException("unkown class to deserialize, maybe you forgot to call SauceSync.registerClass");

        // The map goes to JSON and back so that Gson can fill the class's fields. Keys missing
        // from the data leave those fields at the values Gson gives them.
        String dataJson = gson.toJson(data);
        Log.i(TAG, "raw object map" + dataJson);


        Log.i(TAG, "Json data:" + dataJson);

        syncableResponse = gson.fromJson(dataJson, clazz);
        // The setters take long and boolean, so the entity must carry lastSyncedId and deleted; a
        // null in either throws NullPointerException when unboxed.
        syncableResponse.setLastSyncedId(sauce.getLastSyncedId());
        syncableResponse.setDeleted(sauce.getDeleted());
        syncableResponse.setId(sauce.getEntityId());

        Log.i(TAG, "object out:" + syncableResponse);

        return syncableResponse;
    }

    /**
     * Only stores the id; the handler calls around it decide whether it runs.
     */
    public void bumpUpSyncStateAfterSuccessfulSync(String syncId){
        setSyncId(syncId);
    }



}
