/*
 * Presents an Android Cursor as a typed random-access list. get moves the cursor to the requested
 * row, builds an object with the mapper and caches it by position, so each row is mapped once. The
 * cursor position is shared state that every uncached get changes, and close releases the cursor
 * for all readers.
 */
package ru.dravalia.sms.util;

import android.database.Cursor;
import android.util.SparseArray;

import java.util.Iterator;

import su.j2e.af.function.Function;

public class CursorList<T> implements TypedCursor<T> {

    private final Cursor cursor;
    private final Function<Cursor, T> mapper;
    private final SparseArray<T> cache;

    public CursorList(final Cursor cursor, final Function<Cursor, T> mapper) {
        this.cursor = cursor;
        this.mapper = mapper;
        cache = new SparseArray<T>(this.cursor.getCount());
    }

    @Override
    public int size() {
        return cursor.getCount();
    }

    @Override
    public T get(final int position) {
        T t = cache.get(position);
        // A null mapper result is not kept, because a null cache hit reads as a miss; the row is
        // mapped again on the next get.
        if (t == null) {
            cursor.moveToPosition(position);
            t = mapper.apply(cursor);
            cache.put(position, t);
        }
        return t;
    }

    @Override
    public void close() {
        cursor.close();
    }

    @Override
    public Iterator<T> iterator() {
        return TypedCursor.Defaults.iterator(this);
    }

}
