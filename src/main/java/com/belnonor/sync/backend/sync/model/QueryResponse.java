package com.belnonor.sync.backend.sync.model;

import com.google.api.client.json.GenericJson;

/**
 * Answer of the query call; the client reads none of its fields.
 */
public final class QueryResponse extends GenericJson {

    @Override
    public QueryResponse set(String fieldName, Object value) {
        return (QueryResponse) super.set(fieldName, value);
    }

    @Override
    public QueryResponse clone() {
        return (QueryResponse) super.clone();
    }

}
