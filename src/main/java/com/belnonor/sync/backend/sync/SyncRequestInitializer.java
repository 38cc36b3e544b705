package com.belnonor.sync.backend.sync;

import com.google.api.client.googleapis.services.json.CommonGoogleJsonClientRequestInitializer;

/**
 * Typed request initializer for the Sync service, set through Sync.Builder.setSyncRequestInitializer.
 */
public class SyncRequestInitializer extends CommonGoogleJsonClientRequestInitializer {
}
