package su.j2e.af.core;

import su.j2e.af.func.Event;
import su.j2e.af.func.Result;

/**
 * Subscribe side of an event dispatcher.
 */
public interface TaskSource {
    /**
     * The returned Result's cancel stops delivery to this listener.
     */
    Result<Event> subscribe(Event listener);
}
