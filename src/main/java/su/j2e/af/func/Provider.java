package su.j2e.af.func;

/**
 * Supplies a value, e.g. a lazily created object.
 */
public interface Provider<T> {
    /**
     * Each call may return a new value or the same one.
     */
    T get();
}
