/*
 * Runs tasks repeatedly on the main thread. A single background scheduler thread fires at a fixed
 * rate, starting immediately, and each firing only posts the task to the main looper.
 */
package ru.dravalia.sms.util;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import su.j2e.af.app.Threads;

public class RepeatingScheduler {

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final Set<ScheduledFuture> tasks = new HashSet<ScheduledFuture>(3);

    private static void runTask(final Runnable task) {
        Threads.postToMain(task);
    }

    public void schedule(final Runnable task, final long everyMillis) {
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                runTask(task);
            }
        };
        tasks.add(executor.scheduleAtFixedRate(r, 0, everyMillis, TimeUnit.MILLISECONDS));
    }

    public void cancelAll() {
        for (ScheduledFuture future : tasks) {
            // Passing false lets a firing already in progress finish, and a post that firing
            // already queued to the main thread still runs.
            future.cancel(false);
        }
    }
}
