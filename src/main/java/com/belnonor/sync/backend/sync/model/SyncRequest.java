/*
 * The body of one sync call: the entities being sent, the sync id from the last successful sync,
 * the conflict resolution mode, the sender's device id and an optional delta query. SauceSync.sync
 * fills every field except deltaQuery.
 */
package com.belnonor.sync.backend.sync.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

public final class SyncRequest extends GenericJson {

    /**
     * A free-form string; SauceSync.sync always sends "CLIENT_WINS".
     */
    @Key
    private String conflictResolutionType;

    @Key
    private Query deltaQuery;

    @Key
    private List<SauceEntity> objectsToSync;

    /**
     * Read from the DEVICE_ID key of the app's default preferences, so it is null when that key
     * was never written.
     */
    @Key
    private String senderId;

    /**
     * Null on the first sync and after resetSyncState, because SauceSync reads it from preferences
     * with a null default.
     */
    @Key
    private String syncId;

    public String getConflictResolutionType() {
        return this.conflictResolutionType;
    }

    public SyncRequest setConflictResolutionType(String conflictResolutionType) {
        this.conflictResolutionType = conflictResolutionType;
        return this;
    }

    public Query getDeltaQuery() {
        return this.deltaQuery;
    }

    public SyncRequest setDeltaQuery(Query deltaQuery) {
        this.deltaQuery = deltaQuery;
        return this;
    }

    public List<SauceEntity> getObjectsToSync() {
        return this.objectsToSync;
    }

    public SyncRequest setObjectsToSync(List<SauceEntity> objectsToSync) {
        this.objectsToSync = objectsToSync;
        return this;
    }

    public String getSenderId() {
        return this.senderId;
    }

    public SyncRequest setSenderId(String senderId) {
        this.senderId = senderId;
        return this;
    }

    public String getSyncId() {
        return this.syncId;
    }

    public SyncRequest setSyncId(String syncId) {
        this.syncId = syncId;
        return this;
    }

    @Override
    public SyncRequest set(String fieldName, Object value) {
        return (SyncRequest) super.set(fieldName, value);
    }

    @Override
    public SyncRequest clone() {
        return (SyncRequest) super.clone();
    }

}
