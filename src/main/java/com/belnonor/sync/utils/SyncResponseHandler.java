/*
 * Callbacks that SauceSync.sync invokes for the part of a response it handles. The boolean results
 * decide whether the sync id advances and whether postSync runs.
 */
package com.belnonor.sync.utils;

import com.belnonor.sync.backend.sync.model.Conflict;

import java.util.List;

public interface SyncResponseHandler {

    public boolean handleConflicts(List<Conflict> clientServerEntities);

    public boolean handleSyncDelta(List<? extends Syncable> entities);

    public boolean handleSyncedEntities(List<? extends Syncable> entities);

    public boolean handleTooFarOutOfSync(List<? extends Syncable> syncables);

    public void postSync();

}
