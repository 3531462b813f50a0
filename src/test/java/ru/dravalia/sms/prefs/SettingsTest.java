/*
 * Robolectric tests of the settings screen, reached from home's drawer the way a user reaches it.
 * openSettings builds the settings activity from the intent home started and keeps its
 * ActivityController, so a test can pause and resume it or see the new instance after a theme
 * change recreates it. The helpers tap and pick click rows of the preference list and of the
 * latest list dialog, and attr reads resolved theme attributes for colour and darkness checks.
 * Tests then check the stored values through App's settings or SharedPreferences, with
 * SDK-specific facts such as notification channels, the ringtone picker and a voice recogniser set
 * up through shadows.
 */
package ru.dravalia.sms.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.speech.RecognizerIntent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephony;

import ru.dravalia.sms.Phone;
import ru.dravalia.sms.R;
import ru.dravalia.sms.app.App;
import ru.dravalia.sms.util.DefaultsInitializer;

import su.j2e.af.data.prefs.PreferenceStoreImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, opened from home's drawer as a user does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Prefix of every preference key the app stores; pref and tests add the short name.
     */
    private static final String K = "ru.dravalia.sms.prefs.";

    private Activity home;
    /**
     * Holds the controller, not the activity, because a re-theme replaces the activity, and
     * screen.get() then returns the new one.
     */
    private ActivityController<? extends Activity> screen;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
    }

    /** Home → drawer → "Settings"; keeps the controller so a re-themed (recreated) screen can be seen. */
    private Activity openSettings() throws Exception {
        home = Phone.startHome();
        ((DrawerLayout) home.findViewById(R.id.a_home_drawer)).openDrawer(GravityCompat.START, false);
        Phone.idle();

        View item = Phone.find(home.findViewById(R.id.a_home_nav), "Settings");
        while (!item.hasOnClickListeners()) item = (View) item.getParent();
        item.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The class name from the started intent is loaded and built with the same intent, so
        // whatever activity the entry targets is the one tested.
        screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
        Phone.idle();
        return screen.get();
    }

    private PreferenceFragment fragment() {
        // Looked up on the current instance each time, so after recreation it returns the new
        // fragment.
        return (PreferenceFragment) screen.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    private Preference pref(String key) {
        return fragment().findPreference(K + key);
    }

    /** Taps the preference's row in the settings list. */
    private void tap(String key) {
        ListView list = fragment().getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches by identity with the Preference object, so a preference removed from the
            // screen or never added ends in the AssertionError.
            if (adapter.getItem(i) == pref(key)) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                Phone.idle();
                return;
            }
        }
        throw new AssertionError("not shown: " + key);
    }

    /** Taps the row of the open list dialog whose text contains the given text. */
    private static void pick(String text) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by substring of their toString, first match in adapter order; the
            // row position also serves as the item id.
            if (list.getAdapter().getItem(i).toString().contains(text)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                Phone.idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static int attr(Activity activity, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so data holds the final colour int, or 0 for a false boolean such
        // as isLightTheme.
        activity.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    private static int color(int res) {
        return Phone.app().getColor(res);
    }

    @Test
    public void drawerOpensSettingsInCurrentTheme() throws Exception {
        // Written before the screen opens, so the first layout already uses the dark theme and the
        // chosen colours.
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putString(K + "THEME", "dark")
                .putString(K + "PRIMARY_COLOR", "green").putString(K + "SEC_COLOR", "pink").apply();
        Activity settings = openSettings();
        assertNotNull(Phone.find(settings.getWindow().getDecorView(), "Primary colour"));
        assertEquals(0, attr(settings, R.attr.isLightTheme));
        assertEquals(color(R.color.green), attr(settings, R.attr.colorPrimary));
        assertEquals(color(R.color.pink), attr(settings, R.attr.colorAccent));
    }

    @Test
    public void darkThemeReThemesScreenAndTheNextOnes() throws Exception {
        Activity before = openSettings();
        tap("THEME");
        pick("Dark");
        Phone.idle();
        // Picking Dark recreates the screen, so the controller now holds a different instance.
        assertTrue(screen.get() != before);
        assertEquals(0, attr(screen.get(), R.attr.isLightTheme));
        assertEquals("Dark", pref("THEME").getSummary());
        // a conversation opened from home afterwards is dark too
        View row = Phone.find(home.getWindow().getDecorView(), "Anna Smirnova");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        Activity conv = Phone.start(shadowOf(home).getNextStartedActivity());
        // The theme choice also applies to activities started after it.
        assertEquals(0, attr(conv, R.attr.isLightTheme));
    }

    /** Opens the entry's colour picker, sees the current colour marked, picks another and applies. */
    private void chooseColour(String key, int current, int chosen) {
        tap(key);
        AppCompatDialogFragment picker = (AppCompatDialogFragment) ((AppCompatActivity) screen.get())
                .getSupportFragmentManager().getFragments().get(0);
        RecyclerView colours = picker.getDialog().findViewById(R.id.d_color_rv);
        // Nine colours; the current one is marked selected, and Apply stays disabled until another
        // is tapped.
        assertEquals(9, colours.getAdapter().getItemCount());
        assertTrue(colours.getChildAt(current).findViewById(R.id.i_color_iv).isSelected());
        View apply = picker.getDialog().findViewById(R.id.d_color_apply);
        assertFalse(apply.isEnabled());
        colours.getChildAt(chosen).performClick();
        Phone.idle();
        assertTrue(apply.isEnabled());
        apply.performClick();
        Phone.idle();
        // closed, and not brought back on the re-themed screen
        assertTrue(((AppCompatActivity) screen.get()).getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void primaryColourPickedSavedAndReThemes() throws Exception {
        openSettings();
        // Index 0 is the current primary and index 1 the chosen one; the accent stays at its
        // default.
        chooseColour("PRIMARY_COLOR", 0, 1); // cyan → red
        assertEquals("red", App.getInstance().getSettings().getPrimaryColor());
        assertEquals(color(R.color.red), attr(screen.get(), R.attr.colorPrimary));
        assertEquals(color(R.color.yellow), attr(screen.get(), R.attr.colorAccent));
    }

    @Test
    public void secondaryColourGoesToItsOwnSetting() throws Exception {
        openSettings();
        // Index 6 is the current secondary and 8 the chosen one; the primary keeps its default.
        chooseColour("SEC_COLOR", 6, 8); // yellow → blue
        assertEquals("blue", App.getInstance().getSettings().getSecondaryColor());
        assertEquals("cyan", App.getInstance().getSettings().getPrimaryColor());
        assertEquals(color(R.color.blue), attr(screen.get(), R.attr.colorAccent));
    }

    @Test
    public void accountChoiceChangesWhichContactsNameConversations() throws Exception {
        openSettings();
        tap("ACCOUNTS_LIST");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListAdapter rows = dialog.getListView().getAdapter();
        assertEquals(2, rows.getCount());
        // Each row reads account type, name and contact count on separate lines; the second
        // account has an empty type and no name.
        assertEquals("com.google\nowner@example.com\nContacts: 2", rows.getItem(0).toString());
        assertEquals("\nUntitled account\nContacts: 1", rows.getItem(1).toString());
        // Multi-choice rows toggle: the first run chose com.google, so this unticks it and the
        // next pick ticks the untitled account.
        pick("com.google");
        pick("Untitled");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        // Only the empty account type is saved, so names come from that account's contacts alone.
        assertEquals(Collections.singleton(""), App.getInstance().getSettings().getAccountsList());
        Phone.idleUntil(() -> Phone.find(home.getWindow().getDecorView(), "Anna Smirnova") == null);
        // Anna's contact is in the unticked account, so her conversation falls back to a formatted
        // number.
        assertNotNull(Phone.find(home.getWindow().getDecorView(), "+7 495 123-45-67"));
    }

    @Test
    public void soundsAndChannelEntry() throws Exception {
        Activity settings = openSettings();
        // on O+ the push entries move to the system channel screen
        assertNull(pref("PUSH_ENABLED"));
        assertNull(pref("PUSH_SOUND"));
        assertNull(pref("VIBRATE"));
        tap("OPEN_NOTIFICATIONS");
        Intent channel = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        String id = channel.getStringExtra(Settings.EXTRA_CHANNEL_ID);
        // The extra names a channel that really exists in NotificationManager.
        assertNotNull(Phone.app().getSystemService(NotificationManager.class).getNotificationChannel(id));

        assertEquals("Silent", pref("DELIVERED_SOUND").getSummary());
        tap("DELIVERED_SOUND");
        IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // the phone's sound: its player knows the chosen file
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Uri sound = Settings.System.DEFAULT_NOTIFICATION_URI;
        // Delivers the picker's answer as the system picker would, with the picked URI as an
        // extra.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        Phone.idle();
        assertEquals(sound, App.getInstance().getSettings().getDeliveredSound());
        // The summary becomes the picked ringtone's title.
        assertEquals(RingtoneManager.getRingtone(settings, sound).getTitle(settings),
                pref("DELIVERED_SOUND").getSummary());

        assertTrue(App.getInstance().getSettings().isSentSoundEnabled());
        tap("SENT_SOUND_ENABLED");
        assertFalse(App.getInstance().getSettings().isSentSoundEnabled());
        // only theme and colour changes re-theme the screen
        assertTrue(screen.get() == settings);
    }

    /** The recogniser, another app: answers the language-details broadcast with its languages. */
    private static void installRecogniser(Bundle answer) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.voice";
        info.activityInfo.name = "com.example.voice.Search";
        info.activityInfo.metaData = new Bundle();
        // The metadata names the details receiver that the language query goes to.
        info.activityInfo.metaData.putString(RecognizerIntent.DETAILS_META_DATA, "com.example.voice.Details");
        shadowOf(Phone.app().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_WEB_SEARCH), info);
        // A dynamically registered receiver answers the ordered language broadcast by putting the
        // given bundle into its result extras.
        Phone.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setResultExtras(answer);
            }
        }, new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS));
    }

    @Test
    public void voiceInputLanguageAndVariants() throws Exception {
        Bundle answer = new Bundle();
        answer.putStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES,
                new ArrayList<>(Arrays.asList("en-US", "ru-RU")));
        // Installed before the screen opens, so the language query on opening finds it.
        installRecogniser(answer);
        openSettings();
        assertTrue(pref("REC_LANG").isEnabled());
        tap("REC_LANG");
        ListAdapter rows = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().getAdapter();
        // Two languages plus a first row for the default.
        assertEquals(3, rows.getCount());
        assertEquals("Default language", rows.getItem(0));
        pick("ru-RU");
        assertEquals("ru-RU", App.getInstance().getSettings().getRecLang());
        assertEquals("ru-RU", pref("REC_LANG").getSummary());
        tap("REC_LANG");
        pick("Default language");
        // Choosing the default row stores null, not a language code.
        assertNull(App.getInstance().getSettings().getRecLang());

        tap("VOICE_INPUT_ENABLED");
        assertFalse(App.getInstance().getSettings().isVoiceInputEnabled());
        tap("SHOW_REC_VARS");
        assertTrue(App.getInstance().getSettings().isRecVarsShown());
    }

    @Test
    public void recogniserWithoutLanguagesLeavesListOff() throws Exception {
        // An answer without a language list leaves the language entry disabled.
        installRecogniser(new Bundle());
        openSettings();
        assertFalse(pref("REC_LANG").isEnabled());
    }

    @Test
    public void defaultSmsAppSummaryAndChange() throws Exception {
        Activity settings = openSettings();
        // The summary shows the current default SMS app's label.
        assertEquals("SMS", pref("DEF_SMS_APP").getSummary());
        tap("DEF_SMS_APP");
        Intent ask = shadowOf(settings).getNextStartedActivity();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, ask.getAction());
        // the user picks another app in the system dialog and comes back
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        other.applicationInfo.nonLocalizedLabel = "Other SMS";
        shadowOf(Phone.app().getPackageManager()).installPackage(other);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(other.packageName);
        // Pause and resume make the screen read the default app again.
        screen.pause().resume();
        assertEquals("Other SMS", pref("DEF_SMS_APP").getSummary().toString());
    }

    @Test
    public void defaultsAppliedOnFirstRunOnly() throws Exception {
        Phone.startHome();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Phone.app());
        // The first start wrote the defaults.
        assertEquals("light", prefs.getString(K + "THEME", null));
        assertTrue(prefs.getBoolean(K + "SENT_SOUND_ENABLED", false));
        // the first run chose the account with the most contacts
        assertEquals(Collections.singleton("com.google"), prefs.getStringSet(K + "ACCOUNTS_LIST", null));
        prefs.edit().putString(K + "THEME", "dark").remove(K + "SENT_SOUND_ENABLED").apply();
        // Both initialisers report false and overwrite nothing: the changed theme and the removed
        // key both stay as they are.
        assertFalse(new DefaultsInitializer(Phone.app()).setDefaults(R.xml.prefs));
        assertFalse(new PreferenceStoreImpl(Phone.app()).setDefaults(R.xml.prefs));
        assertEquals("dark", prefs.getString(K + "THEME", null));
        assertFalse(prefs.contains(K + "SENT_SOUND_ENABLED"));
    }

    @Test
    public void legacyAllAccountsSettingIsMigrated() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Phone.app());
        // The old single-value key is written before the first start so startup finds it.
        prefs.edit().putString(K + "ACCOUNTS", "all").apply();
        Phone.startHome();
        // "all" becomes the set of every account type, the empty type included, and the old key is
        // removed.
        assertEquals(new HashSet<>(Arrays.asList("com.google", "")), prefs.getStringSet(K + "ACCOUNTS_LIST", null));
        assertFalse(prefs.contains(K + "ACCOUNTS"));
    }
}
