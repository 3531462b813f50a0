package su.j2e.af.data.prefs;

import android.content.SharedPreferences;

/**
 * Write access to one SharedPreferences file plus a one-time defaults load.
 */
public interface PreferenceStore {
    SharedPreferences getPreferences();

    void putString(String key, String value);

    void putInt(String key, int value);

    void putBoolean(String key, boolean value);

    /**
     * Fill preferences by default values
     *
     * @param preferencesResId resource ID
     * @return true if defaults was set.
     */
    boolean setDefaults(int preferencesResId);
}
