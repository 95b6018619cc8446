/* Stand-in for the missing array client library (com.tpd.inform): an unmodifiable list. */
package com.tpd.inform.datastore.immutable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Unmodifiable list of data-store objects.
 */
public final class IList<T> implements Iterable<T> {

    private final List<T> items;

    /**
     * Creates the list with a copy of the items.
     */
    public IList(Collection<? extends T> items) {
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    /**
     * Returns whether the list is empty.
     */
    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Returns the first item; the list must not be empty.
     */
    public T getFirst() {
        return items.get(0);
    }

    /**
     * Returns a stream of the items.
     */
    public Stream<T> stream() {
        return items.stream();
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }
}
