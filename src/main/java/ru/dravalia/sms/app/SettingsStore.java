/*
 * Contract for the app's settings: individual preference getters and setters, the contact accounts
 * with their contact counts, the resolved theme resources, and observeChanges, which reports the
 * keys of changed preferences.
 */
package ru.dravalia.sms.app;

import android.content.Context;
import android.net.Uri;

import java.util.Set;

import su.j2e.af.func.Observable;

public interface SettingsStore {
    /**
     * The resolved theme as getTheme builds it: the light flag, the app theme style and the
     * primary and secondary color style resource ids.
     */
    class ThemeStyle {
        public final boolean lightTheme;
        public final int appThemeRes;
        public final int primaryStyleRes;
        public final int secondaryStyleRes;

        public ThemeStyle(boolean lightTheme, int appThemeRes, int primaryStyleRes, int secondaryStyleRes) {
            this.lightTheme = lightTheme;
            this.appThemeRes = appThemeRes;
            this.primaryStyleRes = primaryStyleRes;
            this.secondaryStyleRes = secondaryStyleRes;
        }
    }

    AccountInfo[] getAccounts(Context context);
    Observable<String> observeChanges();

    boolean isVoiceInputEnabled();
    void disableVoiceInput();
    String getRecLang();
    boolean isRecVarsShown();
    boolean isPushEnabled();

    Uri getPushSound();
    Uri getDeliveredSound();

    ThemeStyle getTheme();

    void setPrimaryColor(String color);
    String getPrimaryColor();
    void setSecondaryColor(String color);
    String getSecondaryColor();

    boolean isVibrate();
    boolean isSentSoundEnabled();
    Set<String> getAccountsList();

    /**
     * One contact account type with the number of raw contacts counted for it. name holds the type
     * and serves as the grouping key, and label holds the display text. count starts at 0 and
     * grows only through increment, once per raw contact.
     */
    class AccountInfo {
        public final String name;
        public final String label;
        private int count;

        public AccountInfo(String name, String label) {
            this.name = name;
            this.label = label;
        }

        public void increment() {
            count++;
        }

        public int getCount() {
            return count;
        }
    }

}
