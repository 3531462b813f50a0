/*
 * Builds the settings screen from R.xml.prefs, removes the entries that do not apply to the
 * running Android version, and keeps summaries and enabled states in step with the settings store.
 * onCreate inflates and prunes; onViewCreated looks up the remaining preferences, wires click
 * handlers, subscribes to store changes and runs one full refresh; onResume checks whether the
 * default SMS package has changed. updateSummaries does every refresh: a null key means a full
 * pass, which also rebuilds the account list, and a non-null key comes from the store subscription
 * or onResume. Color picker results come back through onEvent, told apart by the two request
 * codes, and the subscription is cancelled in onDestroyView.
 */
package ru.dravalia.sms.prefs;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.View;

import java.util.List;

import ru.dravalia.sms.R;
import ru.dravalia.sms.app.App;
import ru.dravalia.sms.app.SettingsStore;
import ru.dravalia.sms.chat.PresenterFragment;
import ru.dravalia.sms.util.VoiceLanguages;

import su.j2e.af.app.ActivityHost;
import su.j2e.af.app.Threads;
import su.j2e.af.func.Registry;
import su.j2e.af.func.Result;
import su.j2e.af.platform.intent.IntentFactory;
import su.j2e.af.utils.ContextUtils;
import su.j2e.af.util.SmsUtils;
import su.j2e.af.utils.StringUtils;

/**
 * Implements ActivityHost.EventListener so that the color picker dialogs can hand their results
 * back to onEvent.
 */
public class SettingsFragment extends PreferenceFragment implements ActivityHost.EventListener {

    // Request codes that tell the two color picker results apart
    private static final int primaryColorRequest = Threads.nextId();

    private static final int secondaryColorRequest = Threads.nextId();

    /**
     * Assigned in onViewCreated, so onEvent and updateSummaries rely on the view having been
     * created first.
     */
    private SettingsStore settings;

    private ListPreference themePreference;

    private MultiSelectListPreference accountsListPreference;

    private Preference pushEnabledPreference;

    private RingtonePreference pushSoundPreference;

    private RingtonePreference deliveredSoundPreference;

    private ListPreference recLangPreference;

    /**
     * Handle of the store-change subscription, opened in onViewCreated and cancelled in
     * onDestroyView.
     */
    private Result subscription;

    private Preference defSmsAppPreference;

    /**
     * Last default SMS package seen; onResume compares against it to spot a change made elsewhere.
     * It stays null below KitKat.
     */
    private String defaultSmsPackage;

    /**
     * Stays false until onSmsLanguagesLoaded accepts a result; until then every updateSummaries
     * pass disables the language list and starts another query.
     */
    private boolean languagesLoaded = false;

    private Preference openNotificationsPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences must be inflated before any of them can be removed below.
        addPreferencesFromResource(R.xml.prefs);

        // On O and later, the push switch, sound and vibration entries give way to a link to the
        // system channel settings; on older versions only that link is removed. The matching
        // fields therefore end up null, which is why they are null-checked later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            removePreference("ru.dravalia.sms.prefs.PUSH_ENABLED");
            removePreference("ru.dravalia.sms.prefs.PUSH_SOUND");
            removePreference("ru.dravalia.sms.prefs.VIBRATE");
        } else {
            removePreference("ru.dravalia.sms.prefs.OPEN_NOTIFICATIONS");
        }
    }

    /**
     * Zeroes the padding of the framework list view when the layout contains one.
     */
    private void removeListPadding(View view) {
        View list = view.findViewById(android.R.id.list);
        if (list != null) {
            list.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        settings = App.getInstance().getSettings();

        removeListPadding(view);

        themePreference = (ListPreference) findPreference("ru.dravalia.sms.prefs.THEME");
        accountsListPreference = (MultiSelectListPreference) findPreference("ru.dravalia.sms.prefs.ACCOUNTS_LIST");

        // findPreference returns null for entries removed in onCreate, so pushEnabled, pushSound
        // and openNotifications may be null from here on.
        pushEnabledPreference = findPreference("ru.dravalia.sms.prefs.PUSH_ENABLED");
        pushSoundPreference = (RingtonePreference) findPreference("ru.dravalia.sms.prefs.PUSH_SOUND");
        deliveredSoundPreference = (RingtonePreference) findPreference("ru.dravalia.sms.prefs.DELIVERED_SOUND");
        recLangPreference = (ListPreference) findPreference("ru.dravalia.sms.prefs.REC_LANG");
        openNotificationsPreference = findPreference("ru.dravalia.sms.prefs.OPEN_NOTIFICATIONS");
        if (openNotificationsPreference != null) {
            openNotificationsPreference.setOnPreferenceClickListener(this::openChannelSettings);
        }

        findPreference("ru.dravalia.sms.prefs.PRIMARY_COLOR")
                .setOnPreferenceClickListener(this::pickPrimaryColor);
        findPreference("ru.dravalia.sms.prefs.SEC_COLOR")
                .setOnPreferenceClickListener(this::pickSecondaryColor);

        // Looked up before the possible removal below, so on pre-KitKat it still refers to the
        // detached preference; updateSummaries only touches it on KitKat and later.
        defSmsAppPreference = getPreferenceScreen().findPreference("ru.dravalia.sms.prefs.DEF_SMS_APP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(getActivity());
            findPreference("ru.dravalia.sms.prefs.DEF_SMS_APP")
                    .setOnPreferenceClickListener(this::openDefaultSmsSettings);
        } else {
            removePreference("ru.dravalia.sms.prefs.DEF_SMS_APP");
        }

        // Each emitted value from the store is handed to updateSummaries as the changed key.
        subscription = settings
                .observeChanges()
                .subscribe(this::updateSummaries);

        // The initial null pass fills every summary and builds the account entries, which only a
        // null key does.
        updateSummaries(null);
    }

    /**
     * Opens the system page for the notification channel with id "SMS"; the preference exists only
     * on O and later.
     */
    private boolean openChannelSettings(Preference preference) {
        startActivity(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, "SMS"));
        return true;
    }

    /**
     * Opens the picker seeded with the current primary color; the choice returns in onEvent under
     * primaryColorRequest.
     */
    private boolean pickPrimaryColor(Preference preference) {
        ((ActivityHost) getActivity()).showFragment(ColorPickerDialog.newInstance(primaryColorRequest,
                getString(R.string.pref_primary_color), settings.getPrimaryColor()));
        return true;
    }

    private boolean pickSecondaryColor(Preference preference) {
        ((ActivityHost) getActivity()).showFragment(ColorPickerDialog.newInstance(secondaryColorRequest,
                getString(R.string.pref_sec_color), settings.getSecondaryColor()));
        return true;
    }

    /**
     * Passes the app's own package name only while it is not the default SMS app, and null when it
     * already is.
     */
    private boolean openDefaultSmsSettings(Preference preference) {
        launchIntent(IntentFactory.defaultSmsIntent(
                SmsUtils.isDefaultSmsApp(getActivity()) ? null : getActivity().getPackageName()));
        return true;
    }

    /**
     * PreferenceGroup.removePreference only removes direct children, so removal has to find the
     * group that actually holds the nested preference.
     */
    private void removePreference(String key) {
        removePreferenceFrom(getPreferenceScreen(), findPreference(key));
    }

    // Searches nested groups until the one holding the preference removes it
    private void removePreferenceFrom(Preference parent, Preference p) {
        if (parent instanceof PreferenceGroup) {
            PreferenceGroup group = (PreferenceGroup) parent;
            // When this group does not hold it directly, each child is searched in turn; children
            // that are not groups fall through the instanceof check.
            if (!group.removePreference(p)) {
                for (int i = 0; i < group.getPreferenceCount(); i++) {
                    removePreferenceFrom(group.getPreference(i), p);
                }
            }
        }
    }

    /**
     * The event carries the chosen color as a String; request codes other than the two color codes
     * are ignored.
     */
    @Override
    public void onEvent(int requestCode, Object event) {
        if (requestCode == primaryColorRequest) {
            settings.setPrimaryColor((String) event);
        } else if (requestCode == secondaryColorRequest) {
            settings.setSecondaryColor((String) event);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes only when the package differs; TextUtils.equals treats two nulls as equal. For
        // example, returning from the system default-app screen after switching apps updates the
        // summary.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String nextDefaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(getActivity());
            if (!TextUtils.equals(defaultSmsPackage, nextDefaultSmsPackage)) {
                defaultSmsPackage = nextDefaultSmsPackage;
                updateSummaries("ru.dravalia.sms.prefs.DEF_SMS_APP");
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void launchIntent(Intent intent) {
        ((PresenterFragment.ComponentProvider) getActivity()).getComponent().startIntent(intent);
    }

    /**
     * A null changedKey means a full refresh, otherwise the key of the setting that changed.
     */
    private void updateSummaries(String changedKey) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            CharSequence appName = null;
            try {
                PackageManager pm = getActivity().getPackageManager();
                // If the package is not installed, NameNotFoundException leaves appName null and
                // the summary is cleared.
                ApplicationInfo app = pm.getApplicationInfo(defaultSmsPackage, 0);
                appName = pm.getApplicationLabel(app);
            } catch (PackageManager.NameNotFoundException e) {
            }
            defSmsAppPreference.setSummary(appName);

            if (pushEnabledPreference != null) {
                // Push and channel settings can only be changed while this app is the default SMS
                // app.
                pushEnabledPreference.setEnabled(SmsUtils.isDefaultSmsApp(getActivity()));
            }

            if (openNotificationsPreference != null) {
                openNotificationsPreference.setEnabled(SmsUtils.isDefaultSmsApp(getActivity()));
            }
        }

        if (pushSoundPreference != null) {
            updateRingtoneSummary(pushSoundPreference, settings.getPushSound());
        }
        updateRingtoneSummary(deliveredSoundPreference, settings.getDeliveredSound());

        // While languages are unloaded, the list stays disabled and another asynchronous query is
        // started on each pass.
        if (!languagesLoaded) {
            recLangPreference.setEnabled(false);
            VoiceLanguages.queryLanguages(getActivity(), this::onSmsLanguagesLoaded);
        } else {
            updateRecLangSummary();
        }

        themePreference.setSummary(themePreference.getEntry());

        // Theme and both color keys make the host activity re-theme, so the host has to implement
        // ThemeListener or the cast fails.
        if ("ru.dravalia.sms.prefs.THEME".equals(changedKey)
                || "ru.dravalia.sms.prefs.PRIMARY_COLOR".equals(changedKey)
                || "ru.dravalia.sms.prefs.SEC_COLOR".equals(changedKey)) {
            ((ThemeListener) getActivity()).onThemeChanged();
        }

        // Account entries are built only on the null pass when the view is created, and later
        // store changes do not rebuild them.
        if (changedKey == null) {
            Registry<SettingsStore.AccountInfo> result =
                    Registry.of(settings.getAccounts(getActivity()))
                    .sorted(SettingsFragment::compareByCount);

            // Values and labels come from the same sorted registry, so index i of each list
            // describes the same account.
            accountsListPreference.setEntryValues(
                    result.map(SettingsFragment::keyOf).toList().toArray(new String[result.size()])
            );
            accountsListPreference.setEntries(
                    result.map(this::buildItemLabel).toList().toArray(new CharSequence[result.size()])
            );
        }
    }

    /**
     * Drops the result if the fragment is no longer visible or the query returned null. Both lists
     * are changed in place, so they must be mutable.
     */
    private void onSmsLanguagesLoaded(List<String> values, List<CharSequence> names) {
        if (!isVisible() || values == null) {
            return;
        }

        // Inserting at index 0 in both lists keeps names and values aligned, pairing the default
        // label with a blank value.
        names.add(0, getString(R.string.def_rec_lang_name));
        recLangPreference.setEntries(names.toArray(new String[names.size()]));

        values.add(0, "");
        recLangPreference.setEntryValues(values.toArray(new String[values.size()]));

        languagesLoaded = true;
        recLangPreference.setEnabled(true);
        updateRecLangSummary();
    }

    /**
     * Sorts in descending order of count: for counts 3 and 10 it returns 10 - 3 = 7, so the
     * account with 10 comes first.
     */
    private static int compareByCount(SettingsStore.AccountInfo item1, SettingsStore.AccountInfo item2) {
        return item2.getCount() - item1.getCount();
    }

    private static String keyOf(SettingsStore.AccountInfo item) {
        return item.name;
    }

    @SuppressWarnings("ConstantConditions")
    private CharSequence buildItemLabel(SettingsStore.AccountInfo item) {
        return TextUtils.concat(
                StringUtils.span(item.name,
                        new TextAppearanceSpan(getActivity(), ContextUtils.getThemeData(getActivity(), R.attr.titleTextAppearance))
                ),
                "\n",
                StringUtils.span(item.label,
                        new TextAppearanceSpan(getActivity(), ContextUtils.getThemeData(getActivity(), R.attr.bodyTextAppearance))
                ),
                "\n",
                StringUtils.span(getString(R.string.contacts) + ": " + item.getCount(),
                        new TextAppearanceSpan(getActivity(), ContextUtils.getThemeData(getActivity(), R.attr.captionTextAppearance))
                )
        );
    }

    @SuppressWarnings("ConstantConditions")
    private void updateRingtoneSummary(RingtonePreference pref, Uri soundUri) {
        try {
            Ringtone ringtone = soundUri != null ?
                    RingtoneManager.getRingtone(getActivity(), soundUri) : null;
            pref.setSummary(ringtone != null ?
                    ringtone.getTitle(getActivity()) : getString(R.string.sound_silent));
        } catch (SecurityException e) {
            pref.setSummary("");
        }
    }

    private void updateRecLangSummary() {
        // getEntry is null until the stored value matches an entry, which in turn needs the
        // languages to be loaded.
        recLangPreference.setSummary(recLangPreference.getEntry());
    }

    @Override
    public void onDestroyView() {
        // Cancelled before super so that no store change reaches preferences whose views are going
        // away.
        subscription.cancel();
        super.onDestroyView();
    }

    /**
     * Implemented by the host activity; called when the theme or either color changes.
     */
    public interface ThemeListener {
        void onThemeChanged();
    }
}
