package ru.dravalia.sms.activity;

import android.os.Bundle;

import ru.dravalia.sms.prefs.SettingsFragment;

import su.j2e.af.app.ActivityHost;

/**
 * Hosts the settings, a framework PreferenceFragment, so it goes through the framework fragment
 * manager; a theme or colour change recreates the screen in the new theme.
 */
public class ASettings extends PermissionActivity implements SettingsFragment.ThemeListener {

    @Override
    protected void initContent(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public void onThemeChanged() {
        recreate();
    }

    /**
     * The base only reaches support fragments; the colour picker's result must also reach the
     * settings fragment.
     */
    @Override
    public void dispatchEvent(int event, Object data) {
        // super runs first so that support fragments still get the event. The cast fails unless
        // the content fragment is the SettingsFragment added in initContent.
        super.dispatchEvent(event, data);
        ((ActivityHost.EventListener) getFragmentManager().findFragmentById(android.R.id.content))
                .onEvent(event, data);
    }
}
