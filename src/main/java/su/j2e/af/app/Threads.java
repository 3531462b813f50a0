/*
 * Static helpers for moving work between threads, handing out ids and falling back when a value is
 * null or empty.
 */
package su.j2e.af.app;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import su.j2e.af.function.Consumer;

public class Threads {

    private static int idCounter = 1;

    public static int nextId() {
        // Post-increment, so ids run 1, 2, 3 for the lifetime of the process.
        return idCounter++;
    }

    public static <T extends CharSequence> T firstNonEmpty(final T a, final T b) {
        // A null or zero-length a falls back to b.
        return TextUtils.isEmpty(a) ? b : a;
    }

    public static <T> T firstNonNull(final T a, final T b) {
        return a != null ? a : b;
    }

    public static <T> T tap(final T o, Consumer<T> tapper) {
        tapper.accept(o);
        return o;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void runInBackground(final Runnable r) {
        // Off the main thread, the runnable runs synchronously on the caller's thread instead of
        // going to the pool.
        if (isMainThread()) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(r);
        } else {
            r.run();
        }
    }

    public static void postToMain(final Runnable r) {
        // Even with zero delay the runnable is queued, never run inline, including when called
        // from the main thread.
        postDelayed(r, 0);
    }

    public static void postDelayed(final Runnable r, final long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMillis);
    }

}
