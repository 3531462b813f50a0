/*
 * Callback taking two values at once and returning nothing.
 */
package su.j2e.af.func;

/**
 * Two-argument callback.
 */
public interface BiConsumer<A, B> {
    void accept(A a, B b);
}
