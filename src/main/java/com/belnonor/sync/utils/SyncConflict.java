/*
 * Pairs the client and server versions of one conflicting record as Syncable objects, either given
 * directly or decoded from a Conflict through SauceSync.
 */
package com.belnonor.sync.utils;

import com.belnonor.sync.backend.sync.model.Conflict;

public class SyncConflict {

    private Syncable clientSyncable;

    private Syncable serverSyncable;

    public SyncConflict(Syncable clientSyncable, Syncable serverSyncable){
        this.clientSyncable = clientSyncable;
        this.serverSyncable = serverSyncable;
    }

    /**
     * Both entities must carry a registered type, or sauceEntityToSyncable throws
     * IllegalArgumentException.
     */
    public SyncConflict(Conflict conflict, SauceSync sauceSync){
        this.clientSyncable = sauceSync.sauceEntityToSyncable(conflict.getClientEntity());
        this.serverSyncable = sauceSync.sauceEntityToSyncable(conflict.getServerEntity());
    }

    public Syncable getClientSyncable(){
        return this.clientSyncable;
    }

    public Syncable getServerSyncable(){
        return this.serverSyncable;
    }
}
