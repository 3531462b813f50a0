package su.j2e.af.func;

/**
 * Tells whether an item matches. Callers use null for "no filter".
 */
public interface Predicate<T> {
    boolean test(T t);
}
