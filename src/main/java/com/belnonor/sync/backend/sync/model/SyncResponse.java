/*
 * The server's answer to a sync. It can carry conflicts, the saved entities, a delta of entities
 * changed elsewhere, entities too far out of sync, and the new sync id. SauceSync.sync checks the
 * lists in a fixed order (conflicts, tooFarOutOfSync, syncedEntities, syncedDelta) and acts only
 * on the first that is non-null, except that syncedDelta is also handled together with
 * syncedEntities.
 */
package com.belnonor.sync.backend.sync.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

public final class SyncResponse extends GenericJson {

    @Key
    private List<Conflict> conflicts;

    /**
     * Stored as the client's sync id once handling succeeds. When every list is null it is stored
     * without any check, and a null here then clears the stored id.
     */
    @Key
    private String syncId;

    @Key
    private List<SauceEntity> syncedDelta;

    @Key
    private List<SauceEntity> syncedEntities;

    @Key
    private List<SauceEntity> tooFarOutOfSyncEntities;

    public List<Conflict> getConflicts() {
        return this.conflicts;
    }

    public SyncResponse setConflicts(List<Conflict> conflicts) {
        this.conflicts = conflicts;
        return this;
    }

    public String getSyncId() {
        return this.syncId;
    }

    public SyncResponse setSyncId(String syncId) {
        this.syncId = syncId;
        return this;
    }

    public List<SauceEntity> getSyncedDelta() {
        return this.syncedDelta;
    }

    public SyncResponse setSyncedDelta(List<SauceEntity> syncedDelta) {
        this.syncedDelta = syncedDelta;
        return this;
    }

    public List<SauceEntity> getSyncedEntities() {
        return this.syncedEntities;
    }

    public SyncResponse setSyncedEntities(List<SauceEntity> syncedEntities) {
        this.syncedEntities = syncedEntities;
        return this;
    }

    public List<SauceEntity> getTooFarOutOfSyncEntities() {
        return this.tooFarOutOfSyncEntities;
    }

    public SyncResponse setTooFarOutOfSyncEntities(List<SauceEntity> tooFarOutOfSyncEntities) {
        this.tooFarOutOfSyncEntities = tooFarOutOfSyncEntities;
        return this;
    }

    @Override
    public SyncResponse set(String fieldName, Object value) {
        return (SyncResponse) super.set(fieldName, value);
    }

    @Override
    public SyncResponse clone() {
        return (SyncResponse) super.clone();
    }

}
