package ru.dravalia.sms.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import su.j2e.af.data.prefs.PreferenceStoreImpl;

public class DefaultsInitializer extends PreferenceStoreImpl {

    private final Context context2;

    public DefaultsInitializer(final Context context) {
        super(context);
        context2 = context;
    }

    /**
     * Applies preference defaults from the resource unless the marker flag is set.
     */
    @Override
    public boolean setDefaults(final int resId) {
        final SharedPreferences p = context2.getSharedPreferences("_has_set_default_values", 0);
        // Nothing here writes the flag, so the result depends on whether another path has already
        // set it.
        if (!p.getBoolean("_has_set_default_values", false)) {
            PreferenceManager.setDefaultValues(context2, resId, false);
            return true;
        }
        return false;
    }
}
