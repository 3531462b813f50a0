/*
 * Keeps subscribers in a copy-on-write list that emit walks in subscription order; each subscribe
 * returns a Result whose cancel removes that consumer.
 */
package su.j2e.af.func;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import su.j2e.af.function.Consumer;

/**
 * Observable whose values are pushed with emit; subscribers are called on the emitting thread.
 */
public class Subject<T> implements Observable<T> {
    private final List<Consumer<T>> subscribers = new CopyOnWriteArrayList<>();

    /**
     * Walks a snapshot, so consumers added during emit miss this value; an exception from one
     * consumer stops delivery to the rest.
     */
    public void emit(T value) {
        for (Consumer<T> subscriber : subscribers) {
            subscriber.accept(value);
        }
    }

    @Override
    public Result<Consumer<T>> subscribe(final Consumer<T> consumer) {
        subscribers.add(consumer);
        return new Result<Consumer<T>>() {
            @Override
            public void cancel() {
                subscribers.remove(consumer);
            }
        };
    }
}
