package su.j2e.af.core;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import su.j2e.af.func.Result;
import su.j2e.af.function.Consumer;

/**
 * Listener registry. Iteration works on a snapshot, so listeners may be added or removed while
 * the registry is being iterated.
 */
public class Registry<T> implements Iterable<T> {
    private final List<T> items = new CopyOnWriteArrayList<>();

    public static <T> Registry<T> create() {
        return new Registry<>();
    }

    /**
     * @return result whose cancel removes the item again
     */
    public Result<T> add(final T item) {
        // Duplicates are kept; the same item added twice is called twice.
        items.add(item);
        return new Result<T>() {
            @Override
            public void cancel() {
                // Removes one equal occurrence of the item.
                items.remove(item);
            }
        };
    }

    public void each(Consumer<T> consumer) {
        for (T item : items) {
            consumer.accept(item);
        }
    }

    @Override
    public Iterator<T> iterator() {
        // The iterator walks a snapshot and does not support remove.
        return items.iterator();
    }
}
