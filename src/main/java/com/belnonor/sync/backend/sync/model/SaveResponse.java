/*
 * Holds the entities the server returns after a save, under the JSON key savedEntities; set and
 * clone are narrowed to this type so calls chain.
 */
package com.belnonor.sync.backend.sync.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

public final class SaveResponse extends GenericJson {

    @Key
    private List<SauceEntity> savedEntities;

    public List<SauceEntity> getSavedEntities() {
        return this.savedEntities;
    }

    public SaveResponse setSavedEntities(List<SauceEntity> savedEntities) {
        this.savedEntities = savedEntities;
        return this;
    }

    @Override
    public SaveResponse set(String fieldName, Object value) {
        return (SaveResponse) super.set(fieldName, value);
    }

    @Override
    public SaveResponse clone() {
        return (SaveResponse) super.clone();
    }

}
