/*
 * Subject calls this interface's accept method with each emitted value.
 */
package su.j2e.af.function;

/**
 * One-argument callback.
 */
public interface Consumer<T> {
    void accept(T t);
}
