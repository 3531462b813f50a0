/*
 * Callback taking a primitive boolean, so the value is not boxed.
 */
package su.j2e.af.function;

public interface BooleanConsumer {
    void accept(boolean value);
}
