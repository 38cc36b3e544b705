package com.belnonor.sync.backend.sync.model;

import com.google.api.client.json.GenericJson;

/**
 * Body of the query call; the client reads none of its fields.
 */
public final class Query extends GenericJson {

    @Override
    public Query set(String fieldName, Object value) {
        return (Query) super.set(fieldName, value);
    }

    @Override
    public Query clone() {
        return (Query) super.clone();
    }

}
