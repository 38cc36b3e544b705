/*
 * One record in wire form: its id, type name, deletion flag and last synced id, its field values
 * in a JsonMap, the names of fields marked indexed or ignored, and references to other entities
 * sent in the same list. Syncable builds these from objects before a sync, and SauceSync turns
 * them back into objects from the response.
 */
package com.belnonor.sync.backend.sync.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

public final class SauceEntity extends GenericJson {

    @Key
    private JsonMap data;

    @Key
    private Boolean deleted;

    @Key
    private String entityId;

    @Key
    private List<String> ignored;

    @Key
    private List<String> indexes;

    static {
        // Makes Data create and cache its null placeholder for Reference when this class loads;
        // the returned value is not used.
        Data.nullOf(Reference.class);
    }

    @Key
    @JsonString
    private Long lastSyncedId;

    @Key
    private List<Reference> references;

    @Key
    private String type;

    public JsonMap getData() {
        return this.data;
    }

    public SauceEntity setData(JsonMap data) {
        this.data = data;
        return this;
    }

    public Boolean getDeleted() {
        return this.deleted;
    }

    public SauceEntity setDeleted(Boolean deleted) {
        this.deleted = deleted;
        return this;
    }

    public String getEntityId() {
        return this.entityId;
    }

    public SauceEntity setEntityId(String entityId) {
        this.entityId = entityId;
        return this;
    }

    public List<String> getIgnored() {
        return this.ignored;
    }

    public SauceEntity setIgnored(List<String> ignored) {
        this.ignored = ignored;
        return this;
    }

    public List<String> getIndexes() {
        return this.indexes;
    }

    public SauceEntity setIndexes(List<String> indexes) {
        this.indexes = indexes;
        return this;
    }

    public Long getLastSyncedId() {
        return this.lastSyncedId;
    }

    public SauceEntity setLastSyncedId(Long lastSyncedId) {
        this.lastSyncedId = lastSyncedId;
        return this;
    }

    public List<Reference> getReferences() {
        return this.references;
    }

    public SauceEntity setReferences(List<Reference> references) {
        this.references = references;
        return this;
    }

    public String getType() {
        return this.type;
    }

    public SauceEntity setType(String type) {
        this.type = type;
        return this;
    }

    @Override
    public SauceEntity set(String fieldName, Object value) {
        return (SauceEntity) super.set(fieldName, value);
    }

    @Override
    public SauceEntity clone() {
        return (SauceEntity) super.clone();
    }

}
