/*
 * Supplies a primitive int on demand, taking no arguments.
 */
package su.j2e.af.func;

public interface IntProvider {
    int get();
}
