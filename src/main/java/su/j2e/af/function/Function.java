/*
 * Maps one value to another; Registry.map applies it to each item in order.
 */
package su.j2e.af.function;

public interface Function<T, R> {
    R apply(T t);
}
