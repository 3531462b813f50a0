/*
 * Keeps runnables in a copy-on-write list; runAll calls them in the order they were added.
 */
package su.j2e.af.func;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * List of runnables that are all run again on each runAll.
 */
public class Callbacks {
    private final List<Runnable> callbacks = new CopyOnWriteArrayList<>();

    /**
     * Adding the same runnable twice runs it twice, and one cancel removes only one copy.
     */
    public Result<Runnable> add(final Runnable callback) {
        callbacks.add(callback);
        return new Result<Runnable>() {
            @Override
            public void cancel() {
                callbacks.remove(callback);
            }
        };
    }

    public void runAll() {
        for (Runnable callback : callbacks) {
            callback.run();
        }
    }
}
