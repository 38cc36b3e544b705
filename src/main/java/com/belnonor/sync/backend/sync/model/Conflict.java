/*
 * Holds the two versions of one record that disagree during a sync: the entity the client sent and
 * the entity the server holds. The JSON library maps each @Key field to a JSON key of the same
 * name, and any other keys stay in the GenericJson map.
 */
package com.belnonor.sync.backend.sync.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class Conflict extends GenericJson {

    @Key
    private SauceEntity clientEntity;

    @Key
    private SauceEntity serverEntity;

    public SauceEntity getClientEntity() {
        return this.clientEntity;
    }

    public Conflict setClientEntity(SauceEntity clientEntity) {
        this.clientEntity = clientEntity;
        return this;
    }

    public SauceEntity getServerEntity() {
        return this.serverEntity;
    }

    public Conflict setServerEntity(SauceEntity serverEntity) {
        this.serverEntity = serverEntity;
        return this;
    }

    @Override
    public Conflict set(String fieldName, Object value) {
        // Narrows the return type so that chained set calls keep the Conflict type;
        // GenericData.set returns this same instance.
        return (Conflict) super.set(fieldName, value);
    }

    @Override
    public Conflict clone() {
        return (Conflict) super.clone();
    }

}
