/*
 * An untyped JSON object that holds an entity's field values; it declares no keys, so every entry
 * lives in the GenericJson map itself.
 */
package com.belnonor.sync.backend.sync.model;

import com.google.api.client.json.GenericJson;

public final class JsonMap extends GenericJson {

    @Override
    public JsonMap set(String fieldName, Object value) {
        return (JsonMap) super.set(fieldName, value);
    }

    @Override
    public JsonMap clone() {
        return (JsonMap) super.clone();
    }

}
