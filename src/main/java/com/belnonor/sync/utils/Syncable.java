/*
 * Base class for objects that sync. It holds the id, deleted flag and last synced id, and turns
 * subclass instances into SauceEntity by reflection over the fields the subclass itself declares.
 * SyncablesToSauceEntity converts a list in two passes: first each object's data, then each
 * non-null @References field becomes a Reference holding the referenced object's position in the
 * same list. The base fields travel as entity metadata, never inside data.
 */
package com.belnonor.sync.utils;

import android.util.Log;

import com.belnonor.sync.backend.sync.model.JsonMap;
import com.belnonor.sync.backend.sync.model.Reference;
import com.belnonor.sync.backend.sync.model.SauceEntity;
import com.belnonor.sync.utils.annotations.Ignored;
import com.belnonor.sync.utils.annotations.Indexed;
import com.belnonor.sync.utils.annotations.Named;
import com.belnonor.sync.utils.annotations.References;
import com.belnonor.sync.utils.annotations.Untyped;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class Syncable {

    /**
     * New objects start not deleted, with lastSyncedId 0 and a null id.
     */
    private boolean deleted = false;
    private long lastSyncedId;
    private String id;

    private static final String TAG = Syncable.class.getName();

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public long getLastSyncedId() {
        return lastSyncedId;
    }

    public void setLastSyncedId(long lastSyncedId) {
        this.lastSyncedId = lastSyncedId;
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "Syncable{" +
                "id='" + id + '\'' +
                ", deleted=" + deleted +
                ", lastSyncedId=" + lastSyncedId +
                '}';
    }

    /**
     * getDeclaredFields returns only fields declared on the concrete class, so fields of Syncable
     * and of any intermediate superclass are not put in data.
     */
    private static SauceEntity SyncableToSauceEntity(Syncable sync){
            SauceEntity response = new SauceEntity();
            response.setEntityId(sync.id);
            response.setDeleted(sync.deleted);
            response.setLastSyncedId(sync.lastSyncedId);

            JsonMap jsonMap = new JsonMap();

            List<String> indexes = new ArrayList<String>();
            List<String> ignoredFields = new ArrayList<String>();

            String name;

            Named named = sync.getClass().getAnnotation(Named.class);
            if (named != null){
                name = named.name();
            } else {
                name = sync.getClass().getSimpleName();
            }


            // @Untyped overrides @Named and sends a null type; SauceSync cannot map such an entity
            // back and throws when decoding it.
            Untyped untyped = sync.getClass().getAnnotation(Untyped.class);
            if (untyped != null){
                name = null;
            }


            Field[] fields = sync.getClass().getDeclaredFields();
            Log.v(TAG, "fields" + java.util.Arrays.toString(fields));

            try {
                for (Field field : fields) {
                    // Needed to read private fields of the subclass.
                    field.setAccessible(true);
                    String fieldName = field.getName();
                    Object value = field.get(sync);
                    Indexed indexed = field.getAnnotation(Indexed.class);
                    Ignored ignored = field.getAnnotation(Ignored.class);
                    References references = field.getAnnotation(References.class);

                    // A non-null referenced object is kept out of data and indexes and is sent
                    // only as a Reference in the second pass. A null @References field falls
                    // through to the checks below and is stored like any other field.
                    if (references != null && value != null){
                        // referenced objects are sent as references, not as data
                    }
                    else if (indexed != null) {
                        indexes.add(fieldName);
                        // An indexed field with a null value is still listed in indexes but left
                        // out of data.
                        if (value != null) jsonMap.put(fieldName, value);
                    } else if (ignored != null) {
                        ignoredFields.add(fieldName);
                        // Ignored fields are still sent, value included; only their names are
                        // listed separately.
                        jsonMap.put(fieldName, value);
                    } else {
                        jsonMap.put(fieldName, value);
                    }
                }
            } catch (IllegalAccessException exception) {
                // One access failure ends the loop, so later fields are missing from data, yet the
                // partial entity is still returned.
                Log.v(TAG, "exception", exception);
            }

            response.setIndexes(indexes);
            response.setIgnored(ignoredFields);
            response.setData(jsonMap);
            response.setType(name);

            Log.v(TAG, "indexes" + indexes);
            Log.v(TAG, "data" + jsonMap);
            return response;
        }

    /**
     * The first pass must finish before the second, so that res.get(c) is the entity built from
     * syncList position c.
     */
    public static List<SauceEntity> SyncablesToSauceEntity(List<? extends Syncable> syncList){
            List<SauceEntity> res = new ArrayList<SauceEntity>(syncList.size());
            for(Syncable syncable: syncList){
                res.add(SyncableToSauceEntity(syncable));
            }

            for (int c = 0; c < syncList.size(); c++){
                Syncable syncable = syncList.get(c);

                Field[] fields = syncable.getClass().getDeclaredFields();

                for (Field f: fields) {
                    f.setAccessible(true);
                    References reference = f.getAnnotation(References.class);

                    if (reference != null){
                        try {
                            // An @References field must hold a Syncable, or this cast throws
                            // ClassCastException.
                            Syncable objectReferenced = (Syncable) f.get(syncable);
                            if (objectReferenced != null){
                                Log.i(TAG, "NUKING THE REFERENCED OBJECT");
                                Reference datamodelReference = new Reference();
                                // The key comes from the annotation's fieldName, not from the Java
                                // field name.
                                datamodelReference.setKey(reference.fieldName());
                                // indexOf finds the first element that equals the referenced
                                // object, or -1 if it is not in the list. For example, with the
                                // list [note, folder] and note referencing folder, entity 0 gets a
                                // Reference with arrayIndex 1.
                                datamodelReference.setArrayIndex(syncList.indexOf(objectReferenced));

                                SauceEntity referenceHoldingSauceEntity = res.get(c);
                                if (referenceHoldingSauceEntity.getReferences() == null){
                                    referenceHoldingSauceEntity.setReferences(new ArrayList<Reference>());
                                }
                                referenceHoldingSauceEntity.getReferences().add(datamodelReference);
                            }
                        }
                        catch (IllegalAccessException e){
                            // A field that cannot be read is skipped, and the remaining fields are
                            // still checked.
                            continue;
                        }
                    }
                }
            }
            return res;
        }
}
