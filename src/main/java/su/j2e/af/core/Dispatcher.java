package su.j2e.af.core;

import su.j2e.af.func.Event;
import su.j2e.af.func.Result;

/**
 * Delivers numbered events to its subscribers synchronously, on the calling thread.
 */
public class Dispatcher implements TaskSource {
    private final int changeEvent;
    private final Registry<Event> listeners = Registry.create();

    /**
     * notifyChanged then sends event 0.
     */
    public Dispatcher() {
        this(0);
    }

    /**
     * @param changeEvent the event that notifyChanged delivers
     */
    public Dispatcher(int changeEvent) {
        this.changeEvent = changeEvent;
    }

    public void notifyChanged() {
        dispatch(changeEvent);
    }

    /**
     * Listeners run in registration order; one that throws stops delivery to the rest.
     */
    public void dispatch(int event, Object... payload) {
        // Iterates a snapshot: a listener added during dispatch does not get this event.
        for (Event listener : listeners) {
            listener.accept(event, payload);
        }
    }

    @Override
    public Result<Event> subscribe(Event listener) {
        return listeners.add(listener);
    }
}
