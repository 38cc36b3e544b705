/*
 * Describes a sync user in JSON form: email, user id, and the id and time of that user's last
 * sync. Both long values travel as JSON strings, and set and clone are narrowed so that calls
 * chain on this type.
 */
package com.belnonor.sync.backend.sync.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class SauceUser extends GenericJson {

    @Key
    private String email;

    /**
     * Sent as a JSON string, so 1700 becomes "1700"; this keeps full 64-bit values in JSON readers
     * that hold numbers as doubles.
     */
    @Key
    @JsonString
    private Long lastSyncedId;

    @Key
    @JsonString
    private Long lastSyncedTime;

    @Key
    private String userId;

    public String getEmail() {
        return this.email;
    }

    public SauceUser setEmail(String email) {
        this.email = email;
        return this;
    }

    public Long getLastSyncedId() {
        return this.lastSyncedId;
    }

    public SauceUser setLastSyncedId(Long lastSyncedId) {
        this.lastSyncedId = lastSyncedId;
        return this;
    }

    public Long getLastSyncedTime() {
        return this.lastSyncedTime;
    }

    public SauceUser setLastSyncedTime(Long lastSyncedTime) {
        this.lastSyncedTime = lastSyncedTime;
        return this;
    }

    public String getUserId() {
        return this.userId;
    }

    public SauceUser setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    @Override
    public SauceUser set(String fieldName, Object value) {
        return (SauceUser) super.set(fieldName, value);
    }

    @Override
    public SauceUser clone() {
        return (SauceUser) super.clone();
    }

}
