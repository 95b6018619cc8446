/* Stand-in for the missing array client library (com.tpd.inform): an immutable map whose updates return new maps. */
package com.tpd.inform.datastore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Immutable map: plus and minus return a new map and never change the receiver, so readers can
 * use a map without locking while writers swap in new ones.
 */
public final class HPPersistentMap<K, V> {

    /** The shared empty map. */
    @SuppressWarnings("rawtypes")
    public static final HPPersistentMap EMPTY = new HPPersistentMap<>(Collections.emptyMap());

    private final Map<K, V> entries;

    private HPPersistentMap(Map<K, V> entries) {
        this.entries = entries;
    }

    /**
     * Returns the value of the key, or null.
     */
    public V valAt(K key) {
        return entries.get(key);
    }

    /**
     * Returns a new map with the key set to the value.
     */
    public HPPersistentMap<K, V> plus(K key, V val) {
        Map<K, V> copy = new HashMap<>(entries);
        copy.put(key, val);
        return new HPPersistentMap<>(copy);
    }

    /**
     * Returns a new map without the key; this map itself when the key is absent.
     */
    public HPPersistentMap<K, V> minus(K key) {
        if (!entries.containsKey(key)) {
            return this;
        }
        Map<K, V> copy = new HashMap<>(entries);
        copy.remove(key);
        return new HPPersistentMap<>(copy);
    }

    /**
     * Returns whether the key is present.
     */
    public boolean containsKey(Object key) {
        return entries.containsKey(key);
    }

    /**
     * Passes every key to the action.
     */
    public void forEachKey(Consumer<? super K> action) {
        entries.keySet().forEach(action);
    }

    /**
     * Returns the number of entries.
     */
    public int count() {
        return entries.size();
    }
}
