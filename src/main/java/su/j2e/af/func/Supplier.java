package su.j2e.af.func;

/**
 * A predicate, despite the name: tells whether an item matches. Callers use null for "no filter".
 */
public interface Supplier<T> {
    /**
     * filter and allMatch call this once per item, in order.
     */
    boolean test(T t);
}
