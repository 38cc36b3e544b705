package com.belnonor.sync.backend.sync.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Points a field of one entity at another entity of the same request: the server stores the id of
 * objectsToSync[arrayIndex] under data[key].
 */
public final class Reference extends GenericJson {

    @Key
    private Integer arrayIndex;

    @Key
    private String key;

    public Integer getArrayIndex() {
        return this.arrayIndex;
    }

    public Reference setArrayIndex(Integer arrayIndex) {
        this.arrayIndex = arrayIndex;
        return this;
    }

    public String getKey() {
        return this.key;
    }

    public Reference setKey(String key) {
        this.key = key;
        return this;
    }

    @Override
    public Reference set(String fieldName, Object value) {
        return (Reference) super.set(fieldName, value);
    }

    @Override
    public Reference clone() {
        return (Reference) super.clone();
    }

}
