/*
 * Maps a primitive int to an object without boxing the argument.
 */
package su.j2e.af.func;

public interface IntFunc<R> {
    R apply(int value);
}
