/*
 * Keeps an int counter in the default shared preferences under one key, which nextValue reads,
 * advances and writes back. Each method locks only this instance, so two counters made for the
 * same key do not block each other.
 */
package su.j2e.af.data.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PersistentCounter {
    private final SharedPreferences preferences;
    private final String key;
    private final int defaultValue;

    public PersistentCounter(Context context, String key, int defaultValue) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.key = key;
        this.defaultValue = defaultValue;
    }

    /**
     * @return next value
     */
    public synchronized int nextValue() {
        // With nothing stored, load gives defaultValue, so a counter made with default 0 returns 1
        // on its first call. At Integer.MAX_VALUE the counter restarts at defaultValue instead of
        // overflowing.
        int value = load();
        if (value >= Integer.MAX_VALUE) {
            value = defaultValue;
        } else {
            ++value;
        }
        store(value);
        return value;
    }

    public synchronized void store(int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public synchronized int load() {
        return preferences.getInt(key, defaultValue);
    }
}
