/*
 * Implements SettingsStore on top of a PreferenceStore's SharedPreferences, reading each setting
 * under a fixed key with a default and writing a few back through the PreferenceStore. The
 * constructor first reads the legacy ACCOUNTS string and applies defaults from R.xml.prefs. If
 * either one calls for it, the constructor rebuilds ACCOUNTS_LIST from the contact accounts that
 * getAccounts finds and clears the legacy string. It then registers a listener that passes changed
 * keys to observeChanges subscribers. getTheme turns the stored color names into style resources
 * through two static tables.
 */
package ru.dravalia.sms.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.dravalia.sms.R;

import su.j2e.af.app.Threads;
import su.j2e.af.func.Observable;
import su.j2e.af.func.Registry;
import su.j2e.af.func.Subject;
import su.j2e.af.data.prefs.PreferenceStore;

class PrefsSettingsStore implements SettingsStore {
    /**
     * Emits the key of each changed preference that passes the filter in onPrefKeyChanged;
     * observeChanges hands this subject out directly.
     */
    private final Subject<String> prefChanges = new Subject<>();
    private final PreferenceStore prefStore;
    /**
     * Kept in a field so the listener object stays reachable for as long as it is registered,
     * because SharedPreferences does not hold a strong reference to its listeners.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener = this::onPrefKeyChanged;

    /**
     * Color name to style resource, with the same nine names in both tables. getTheme unboxes each
     * lookup into an int parameter, so a stored color name must be one of these keys or getTheme
     * throws NullPointerException.
     */
    private static final Map<String, Integer> PRIMARY_STYLES = new HashMap<>();
    private static final Map<String, Integer> SECONDARY_STYLES = new HashMap<>();
    static {

        PRIMARY_STYLES.put("cyan", R.style.CyanPrimary);
        PRIMARY_STYLES.put("red", R.style.RedPrimary);
        PRIMARY_STYLES.put("purple", R.style.PurplePrimary);
        PRIMARY_STYLES.put("indigo", R.style.IndigoPrimary);
        PRIMARY_STYLES.put("orange", R.style.OrangePrimary);
        PRIMARY_STYLES.put("green", R.style.GreenPrimary);
        PRIMARY_STYLES.put("yellow", R.style.YellowPrimary);
        PRIMARY_STYLES.put("pink", R.style.PinkPrimary);
        PRIMARY_STYLES.put("blue", R.style.BluePrimary);

        SECONDARY_STYLES.put("cyan", R.style.CyanSec);
        SECONDARY_STYLES.put("red", R.style.RedSec);
        SECONDARY_STYLES.put("purple", R.style.PurpleSec);
        SECONDARY_STYLES.put("indigo", R.style.IndigoSec);
        SECONDARY_STYLES.put("orange", R.style.OrangeSec);
        SECONDARY_STYLES.put("green", R.style.GreenSec);
        SECONDARY_STYLES.put("yellow", R.style.YellowSec);
        SECONDARY_STYLES.put("pink", R.style.PinkSec);
        SECONDARY_STYLES.put("blue", R.style.BlueSec);
    }

    PrefsSettingsStore(PreferenceStore prefStore, Context context) {
        this.prefStore = prefStore;
        String prefsList = this.prefStore
                .getPreferences()
                .getString("ru.dravalia.sms.prefs.ACCOUNTS", null);
        // The account sync runs when setDefaults returns true or when a legacy ACCOUNTS value
        // exists. The legacy key is then set to null, so later constructions skip this branch
        // unless setDefaults returns true again.
        if (this.prefStore.setDefaults(R.xml.prefs) || prefsList != null) {
            syncAccounts(prefsList, context);
            if (prefsList != null)
                this.prefStore.putString("ru.dravalia.sms.prefs.ACCOUNTS", null);
        }
        this.prefStore.getPreferences().registerOnSharedPreferenceChangeListener(prefListener);
    }

    /**
     * Keys contained in App.PrefKeys.prefKeys are not forwarded. Every other key reaches
     * observeChanges subscribers, for example PushNotifier, which reacts to PUSH_ENABLED.
     */
    private void onPrefKeyChanged(SharedPreferences sharedPreferences, String key) {
        if (!App.PrefKeys.prefKeys.contains(key))
            prefChanges.emit(key);
    }

    /**
     * A legacy value of "all" starts from every account type found, and any other non-null value
     * starts from "com.google" alone; the raw contact counts of the chosen types are summed. If
     * that sum is 0, or prefsList is null, the code adds the "com.google" type when it has more
     * than 10 contacts, and otherwise the type with the most contacts. Example: {com.google: 5,
     * local: 40} with null prefsList gives ACCOUNTS_LIST {local}. A non-null value whose types
     * count 0 keeps those types and adds the fallback as well.
     */
    private void syncAccounts(String prefsList, Context context) {
        AccountInfo[] accounts = getAccounts(context);

        // With no raw contacts, nothing is written, ACCOUNTS_LIST keeps its old value, and the
        // fallback below never has to pick from an empty array.
        if (accounts.length == 0)
            return;

        Set<String> accList = new HashSet<>();
        int count = 0;
        if (prefsList != null) {
            if ("all".equals(prefsList)) {
                // Keep all existing accounts
                accList.addAll(Registry
                        .of(accounts)
                        .map(account -> account.name)
                        .toList());
            } else {
                // Keep just google account
                accList.add("com.google");
            }
            // Sums the contact counts of the kept types, starting from 0. Example: "all" with
            // {com.google: 5, local: 40} gives 45, so no fallback is needed.
            count = Registry
                    .of(accounts)
                    .filter((SettingsStore.AccountInfo a) -> accList.contains(a.name))
                    .fold((a, b) -> b + a.getCount(), 0);
        }

        if (count == 0) {
            // Get first google account with more than 10 contacts. If it fails, add account with most contacts
            boolean foundGoogle = false;
            // getAccounts keys its entries by account type, so at most one entry can match
            // "com.google", and the loop stops at it.
            for (SettingsStore.AccountInfo acc : accounts) {
                if ("com.google".equals(acc.name) && acc.getCount() > 10) {
                    accList.add(acc.name);
                    foundGoogle = true;
                    break;
                }
            }
            // Sorting by count ascending makes last() the type with the most contacts. When counts
            // tie, the order of the array from the HashMap decides the winner.
            if (!foundGoogle)
                accList.add(Registry
                        .of(accounts)
                        .sorted((ac, bc) -> ac.getCount() - bc.getCount())
                        .last()
                        .name);
        }

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so getAccountsList sees the new set straight away.
        prefStore
                .getPreferences()
                .edit()
                .putStringSet("ru.dravalia.sms.prefs.ACCOUNTS_LIST", accList)
                .apply();
    }

    @Override
    public AccountInfo[] getAccounts(Context context) {
        final Map<String, SettingsStore.AccountInfo> accMap = new HashMap<>();
        // Counts raw contacts per ACCOUNT_TYPE, with one AccountInfo per distinct type. A null
        // type becomes "". The label is the ACCOUNT_NAME of the first row of that type, falling
        // back to the type itself, or to the untitledAccount string when the type is empty. A null
        // cursor gives an empty array.
        Cursor acc = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts._ID,
                        ContactsContract.RawContacts.ACCOUNT_TYPE,
                        ContactsContract.RawContacts.ACCOUNT_NAME}, null, null, null);
        if (acc != null) {
            while (acc.moveToNext()) {
                // Indexes 1 and 2 follow the projection order: ACCOUNT_TYPE, then ACCOUNT_NAME.
                String accountType = Threads.firstNonNull(acc.getString(1), "");
                SettingsStore.AccountInfo account = accMap.get(accountType);
                if (account == null) {
                    String accountName = !TextUtils.isEmpty(accountType)
                            ? Threads.firstNonNull(acc.getString(2), accountType)
                            : context.getString(R.string.untitledAccount);
                    account = new SettingsStore.AccountInfo(accountType, accountName);
                    accMap.put(accountType, account);
                }
                account.increment();
            }
            acc.close();
        }

        return accMap.values().toArray(new SettingsStore.AccountInfo[accMap.size()]);
    }

    @Override
    public Observable<String> observeChanges() {
        return prefChanges;
    }

    @Override
    public boolean isVoiceInputEnabled() {
        return prefStore
                .getPreferences()
                .getBoolean("ru.dravalia.sms.prefs.VOICE_INPUT_ENABLED", true);
    }

    @Override
    public void disableVoiceInput() {
        prefStore.putBoolean("ru.dravalia.sms.prefs.VOICE_INPUT_ENABLED", false);
    }

    @Override
    public String getRecLang() {
        return (String) Threads.firstNonEmpty(prefStore
                .getPreferences()
                .getString("ru.dravalia.sms.prefs.REC_LANG", null), null);
    }

    @Override
    public boolean isRecVarsShown() {
        return prefStore
                .getPreferences()
                .getBoolean("ru.dravalia.sms.prefs.SHOW_REC_VARS", false);
    }


    @Override
    public boolean isPushEnabled() {
        return prefStore.getPreferences().getBoolean("ru.dravalia.sms.prefs.PUSH_ENABLED", true);
    }

    @Override
    public Uri getPushSound() {
        return loadUri("ru.dravalia.sms.prefs.PUSH_SOUND");
    }

    @Override
    public Uri getDeliveredSound() {
        return loadUri("ru.dravalia.sms.prefs.DELIVERED_SOUND");
    }

    private Uri loadUri(String key) {
        String uriStr = prefStore.getPreferences().getString(key, null);
        // A missing or empty stored string gives null instead of a parsed empty Uri.
        return !TextUtils.isEmpty(uriStr) ? Uri.parse(uriStr) : null;
    }

    @Override
    public ThemeStyle getTheme() {
        // The theme is light when THEME is "light" or unset, and any other stored value selects
        // AppTheme_Dark. The colors default to cyan and yellow, both present in the style tables.
        boolean lightTheme = isLightTheme();

        return new ThemeStyle(
                lightTheme,
                lightTheme ? R.style.AppTheme : R.style.AppTheme_Dark,
                PRIMARY_STYLES.get(getPrimaryColor()),
                SECONDARY_STYLES.get(getSecondaryColor()));
    }

    private boolean isLightTheme() {
        return "light".equals(prefStore.getPreferences()
                .getString("ru.dravalia.sms.prefs.THEME", "light"));
    }

    @Override
    public void setPrimaryColor(String name) {
        prefStore.putString("ru.dravalia.sms.prefs.PRIMARY_COLOR", name);
    }

    @Override
    public String getPrimaryColor() {
        return prefStore.getPreferences()
                .getString("ru.dravalia.sms.prefs.PRIMARY_COLOR", "cyan");
    }

    @Override
    public void setSecondaryColor(String name) {
        prefStore.putString("ru.dravalia.sms.prefs.SEC_COLOR", name);
    }

    @Override
    public String getSecondaryColor() {
        return prefStore.getPreferences()
                .getString("ru.dravalia.sms.prefs.SEC_COLOR", "yellow");
    }

    @Override
    public Set<String> getAccountsList() {
        // Returns the stored set, or an empty set if none was saved. By the SharedPreferences
        // contract, callers must not modify the returned set.
        return prefStore.getPreferences()
                .getStringSet("ru.dravalia.sms.prefs.ACCOUNTS_LIST", Collections.emptySet());
    }

    @Override
    public boolean isSentSoundEnabled() {
        return prefStore.getPreferences()
                .getBoolean("ru.dravalia.sms.prefs.SENT_SOUND_ENABLED", true);
    }

    @Override
    public boolean isVibrate() {
        return prefStore.getPreferences()
                .getBoolean("ru.dravalia.sms.prefs.VIBRATE", true);
    }
}
