/*
 * Wraps a list of entities to be saved in one backend call, and keeps the GenericJson set and
 * clone typed as SaveRequest.
 */
package com.belnonor.sync.backend.sync.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

public final class SaveRequest extends GenericJson {

    @Key
    private List<SauceEntity> objectsToSave;

    static {
        // Makes Data create and cache its null placeholder for SauceEntity when this class loads;
        // the result is not used.
        Data.nullOf(SauceEntity.class);
    }

    public List<SauceEntity> getObjectsToSave() {
        return this.objectsToSave;
    }

    public SaveRequest setObjectsToSave(List<SauceEntity> objectsToSave) {
        this.objectsToSave = objectsToSave;
        return this;
    }

    @Override
    public SaveRequest set(String fieldName, Object value) {
        return (SaveRequest) super.set(fieldName, value);
    }

    @Override
    public SaveRequest clone() {
        return (SaveRequest) super.clone();
    }

}
