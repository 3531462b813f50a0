/*
 * Writes single values into the app's default shared preferences, using one editor per call.
 * Defaults from an XML resource are loaded at most once, guarded by the platform's own flag.
 */
package su.j2e.af.data.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

public class PreferenceStoreImpl implements PreferenceStore {
    private final Context context;
    private final SharedPreferences preferences;

    public PreferenceStoreImpl(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public boolean setDefaults(int preferencesResId) {
        // PreferenceManager.setDefaultValues records its own run under this flag key, in a file of
        // the same name, so this check mirrors it and avoids reloading the XML.
        boolean defaultsWasSet = context.getSharedPreferences("_has_set_default_values", Context.MODE_PRIVATE)
                .getBoolean("_has_set_default_values", false);
        if (!defaultsWasSet) {
            PreferenceManager.setDefaultValues(context, preferencesResId, false);
        }
        // The result is true only for the call that ran the load, so a caller can tell a first run
        // from later ones.
        return !defaultsWasSet;
    }

    @Override
    public void putString(String key, String value) {
        applyEditor(editor().putString(key, value));
    }

    @Override
    public void putInt(String key, int value) {
        applyEditor(editor().putInt(key, value));
    }

    @Override
    public void putBoolean(String key, boolean value) {
        applyEditor(editor().putBoolean(key, value));
    }

    @Override
    public SharedPreferences getPreferences() {
        return preferences;
    }

    private SharedPreferences.Editor editor() {
        return preferences.edit();
    }

    private void applyEditor(SharedPreferences.Editor editor) {
        // apply writes to disk asynchronously and exists only from Gingerbread on, so older
        // devices fall back to the blocking commit. Each put applies its own editor, so several
        // puts are several separate writes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }
    }
}
