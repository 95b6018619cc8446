/* Stand-in for the missing array client library (com.tpd.inform): in-memory store of the arrays' objects. */
package com.tpd.inform.datastore;

import com.tpd.inform.data.base.TPDBaseObject;
import com.tpd.inform.datastore.immutable.IList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * In-memory store of the arrays and their objects (e.g. domains), keyed by UID.
 */
public final class TPDDataStore implements TPDDataStoreInterface {

    private static final TPDDataStore INSTANCE = new TPDDataStore();

    private final Map<String, TPDBaseObject> objects = new ConcurrentHashMap<>();

    private TPDDataStore() {
    }

    /**
     * Returns the store.
     */
    public static TPDDataStore getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the object with the UID, or null.
     */
    public TPDBaseObject get(String uid) {
        return uid == null ? null : objects.get(uid);
    }

    /**
     * Adds or replaces the object under its UID.
     */
    public void put(TPDBaseObject object) {
        objects.put(object.getUID(), object);
    }

    /**
     * Returns the array's objects of the class.
     */
    public <T> IList<T> get(Class<T> cls, String arrayUID) {
        return new IList<>(select(cls, arrayUID));
    }

    /**
     * Returns all objects of the class.
     */
    public <T> IList<T> get(Class<T> cls) {
        return new IList<>(select(cls, null));
    }

    @Override
    public <T> Map<Long, T> mapById(Class<T> cls, String arrayUID) {
        Map<Long, T> byId = new HashMap<>();
        for (T object : select(cls, arrayUID)) {
            byId.put(((TPDBaseObject) object).getID(), object);
        }
        return byId;
    }

    /**
     * Removes the array and all of its objects.
     */
    public void removeArrayObjects(String arrayUID) {
        objects.values().removeIf(object -> arrayUID.equals(object.getArrayUID()));
    }

    private <T> List<T> select(Class<T> cls, String arrayUID) {
        return objects.values().stream()
                .filter(object -> cls.isInstance(object)
                        && (arrayUID == null || arrayUID.equals(object.getArrayUID())))
                .map(cls::cast).collect(Collectors.toList());
    }
}
