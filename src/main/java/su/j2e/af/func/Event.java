package su.j2e.af.func;

/**
 * Handler of a numbered event with an optional payload.
 */
public interface Event {
    /**
     * A call without payload gets an empty array, not null.
     */
    void accept(int event, Object... payload);
}
