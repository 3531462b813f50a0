package su.j2e.af.core;

/**
 * Marker interface for callback groups.
 */
public interface Callbacks {
}
