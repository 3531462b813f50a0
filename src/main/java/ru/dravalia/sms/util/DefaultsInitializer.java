package ru.dravalia.sms.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import su.j2e.af.data.prefs.PreferenceStoreImpl;

public class DefaultsInitializer extends PreferenceStoreImpl {

    private final Context context;

    public DefaultsInitializer(final Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Applies preference defaults from the resource unless the marker flag is set.
     */
    @Override
    public boolean setDefaults(final int resId) {
        final SharedPreferences p = context.getSharedPreferences("_has_set_default_values", Context.MODE_PRIVATE);
        // setDefaultValues sets the flag itself, so only the first call on a fresh install loads
        // the defaults.
        if (!p.getBoolean("_has_set_default_values", false)) {
            PreferenceManager.setDefaultValues(context, resId, false);
            return true;
        }
        return false;
    }
}
