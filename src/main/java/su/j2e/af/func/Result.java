package su.j2e.af.func;

/**
 * Handle of a registration; cancel undoes it. Cancelling twice does nothing more.
 */
public interface Result<T> {
    void cancel();
}
