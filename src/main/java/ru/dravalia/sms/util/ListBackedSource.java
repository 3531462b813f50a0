/*
 * Wraps a caller-supplied List so that code written against TypedCursor can read in-memory data;
 * size, get and iterator all read the list directly.
 */
package ru.dravalia.sms.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Adapts a plain list to the TypedCursor contract.
 */
public class ListBackedSource<T> implements TypedCursor<T> {

    private List<T> items = Collections.emptyList();

    public ListBackedSource(List<T> items) {
        this.items = items;
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public T get(int position) {
        return items.get(position);
    }

    @Override
    public void close() {
        // Closing empties the same list object passed to the constructor, so the caller's
        // reference sees it cleared too.
        items.clear();
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

}
