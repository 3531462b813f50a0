/*
 * Replaces the parent's theming with a light or dark trash theme plus only the secondary style,
 * and sets no task description.
 */
package ru.dravalia.sms.activity;

import ru.dravalia.sms.R;
import ru.dravalia.sms.app.SettingsStore;

public abstract class TrashThemeActivity extends PermissionActivity {

    @Override
    protected void applyTheme(SettingsStore.ThemeStyle theme) {
        setTheme(theme.lightTheme ? R.style.AppTheme_Trash : R.style.AppTheme_Dark_Trash);
        getTheme().applyStyle(theme.secondaryStyleRes, true);
    }

}
