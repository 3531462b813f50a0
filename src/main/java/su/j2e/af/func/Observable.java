package su.j2e.af.func;

import su.j2e.af.function.Consumer;

/**
 * Stream of values; each subscriber gets the values emitted after it subscribed.
 */
public interface Observable<T> {
    /**
     * Cancel the returned Result to stop receiving values.
     */
    Result<Consumer<T>> subscribe(Consumer<T> consumer);
}
