package ru.dravalia.sms.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A closable, indexed list of rows, mapped on demand (see CursorList).
 */
public interface TypedCursor<T> extends Iterable<T> {

    int size();

    T get(int position);

    void close();

    class Empty {

        /**
         * Shared by all callers: it holds nothing, so closing it changes nothing.
         */
        private static final TypedCursor<Object> EMPTY = new TypedCursor<Object>() {
            @Override
            public int size() {
                return 0;
            }

            @Override
            public Object get(int position) {
                throw new IndexOutOfBoundsException("Empty cursor, position " + position);
            }

            @Override
            public void close() {
            }

            @Override
            public Iterator<Object> iterator() {
                return Defaults.iterator(this);
            }
        };

        @SuppressWarnings("unchecked")
        public static <T> TypedCursor<T> create() {
            // Every caller gets the same instance, whatever T is.
            return (TypedCursor<T>) EMPTY;
        }

        /**
         * A null cursor counts as empty.
         */
        public static boolean isEmpty(TypedCursor<?> cursor) {
            return cursor == null || cursor.size() == 0;
        }

        /**
         * Copies the rows into a new list.
         */
        public static <T> List<T> asList(TypedCursor<T> cursor) {
            // Reads all rows at once, so the list stays valid after the cursor is closed.
            List<T> list = new ArrayList<>(cursor.size());
            for (int i = 0; i < cursor.size(); i++) {
                list.add(cursor.get(i));
            }
            return list;
        }
    }

    class Adapter {

        public static <T> Iterable<T> toIterable(TypedCursor<T> cursor) {
            // The cursor itself, not a copy; closing it affects this Iterable too.
            return cursor;
        }
    }

    class Defaults {

        /**
         * Walks the rows by position; size() is read on each step.
         */
        public static <T> Iterator<T> iterator(final TypedCursor<T> cursor) {
            return new Iterator<T>() {
                private int position = 0;

                @Override
                public boolean hasNext() {
                    // A cursor that shrinks while iterated ends the iteration early instead of
                    // failing in get.
                    return position < cursor.size();
                }

                @Override
                public T next() {
                    // Past the last row this throws, as Iterator requires, rather than calling get
                    // out of range.
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    return cursor.get(position++);
                }
            };
        }
    }
}
