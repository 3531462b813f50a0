/*
 * Robolectric tests that drive the launcher and home screen with clicks, long presses, menu
 * actions, swipes and broadcasts, and then read what the views show. Each test starts home through
 * Phone or walks the permission screen with an ActivityController, keeps the activity in home, and
 * finds rows by their visible text. The helpers climb from a matched text view to the RecyclerView
 * child that is the row, feed synthetic touch sequences to the list, and advance the main looper
 * clock with settle so that animations, snackbars and retries run. The screen is 1000dp high,
 * because row, titles and badge only see rows the list has laid out as children.
 */
package ru.dravalia.sms.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephony;

import ru.dravalia.af.ads.AfBannerAdView;
import ru.dravalia.sms.Phone;
import ru.dravalia.sms.R;
import ru.dravalia.sms.activity.AContacts;
import ru.dravalia.sms.activity.AConv;
import ru.dravalia.sms.activity.AHome;
import ru.dravalia.sms.activity.ATrash;
import ru.dravalia.sms.activity.ATrashConv;
import ru.dravalia.sms.app.App;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher and the home screen as a user runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class HomeTest {

    /**
     * Set by each test and read by list, started, heartOn, undo and frames, so those helpers only
     * work once a test has assigned it.
     */
    private Activity home;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
    }

    /** Permission screen → default-SMS role → permissions → home. */
    @Test
    public void permissionScreenLeadsHome() throws Exception {
        // setup runs create, start and resume; the app is not yet the default SMS app, so the
        // permission screen comes up first.
        ActivityController<AHome> perms = Robolectric.buildActivity(AHome.class, launcher()).setup();
        Activity screen = perms.get();
        assertNotNull(Phone.find(screen(screen), screen.getString(R.string.require_def_sms_text)));

        Phone.find(screen(screen), "Allow").performClick();
        Intent role = shadowOf(screen).getNextStartedActivity();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, role.getAction());
        assertEquals(screen.getPackageName(), role.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        // Plays the user accepting the role request; the screen only notices on its next resume.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(screen.getPackageName());
        // Pausing and resuming makes the screen check again, and it moves on to the
        // runtime-permission step.
        perms.pause().resume();
        assertNotNull(Phone.find(screen(screen), screen.getString(R.string.required_perms_desc)));

        Phone.find(screen(screen), "App settings").performClick();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets this app's own details page through a package: URI.
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());

        Phone.find(screen(screen), "Allow").performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(App.requiredPermissions, asked.requestedPermissions);
        // Granting in the shadow first means later permission checks pass, whatever the result
        // array says.
        shadowOf(Phone.app()).grantPermissions(asked.requestedPermissions);
        // The result is delivered while paused, between pause and resume, as the platform does
        // when its permission dialog closes.
        perms.pause();
        // new int[6] is six zeros, which is PERMISSION_GRANTED for each, and it assumes six
        // requested permissions.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[6]);
        perms.resume();
        // On success the permission screen finishes and starts a fresh AHome, which then shows the
        // list.
        assertTrue(screen.isFinishing());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(AHome.class.getName(), next.getComponent().getClassName());
        home = Phone.start(next);
        Phone.idleUntil(() -> row("Anna Smirnova") != null);
    }

    /** One row per conversation, newest first, with name or number, text, time, unread count. */
    @Test
    public void listShowsConversationsNewestFirst() throws Exception {
        home = Phone.startHome();
        // Newest first; the courier has no contact, so its row shows the formatted number instead
        // of a name.
        assertEquals(Arrays.asList("+7 999 000-11-22", "Anna Smirnova", "Boris Ivanov", "INFO"), titles());
        View anna = row("Anna Smirnova");
        assertNotNull(Phone.find(anna, "Call me at the office"));
        assertTrue(((TextView) anna.findViewById(R.id.i_conv_time)).length() > 0);
        assertEquals(View.VISIBLE, badge("Anna Smirnova"));
        // The unread badge holds the unread count, 1 for Anna.
        assertNotNull(Phone.find(anna.findViewById(R.id.z_conv_unread), "1"));
        assertEquals(View.GONE, badge("Boris Ivanov"));
        // The tutorial text is part of the list itself, not a separate view.
        assertNotNull(Phone.find(list(), home.getString(R.string.tutor_text)));

        receiveSms("+79035550102", "See you soon");
        // A new message from Boris moves his row to the top and turns his badge on.
        Phone.idleUntil(() -> titles().get(0).equals("Boris Ivanov"));
        assertNotNull(Phone.find(row("Boris Ivanov"), "See you soon"));
        assertEquals(View.VISIBLE, badge("Boris Ivanov"));
    }

    /** Long press selects; count; select all; mark read; trash with undo; back clears. */
    @Test
    public void selectionActs() throws Exception {
        home = Phone.startHome();
        // The secondary toolbar is the selection bar; its title is the selected count.
        Toolbar sel = home.findViewById(R.id.sec_toolbar);
        row("Anna Smirnova").performLongClick();
        // Advancing the looper 100 ms lets the selection bar animate in before the next tap.
        settle(100);
        // Once selection has started, a plain tap adds a row instead of opening it.
        row("Boris Ivanov").performClick();
        settle(100);
        assertEquals(View.VISIBLE, sel.getVisibility());
        assertEquals("2", sel.getTitle().toString());
        // performIdentifierAction returns true only when the menu item was handled.
        assertTrue(sel.getMenu().performIdentifierAction(R.id.m_home_sel_read, 0));
        Phone.idleUntil(() -> badge("Anna Smirnova") == View.GONE);
        // Marking read also ends selection.
        assertEquals(View.GONE, sel.getVisibility());
        settle(100);

        row("INFO").performLongClick();
        assertTrue(sel.getMenu().performIdentifierAction(R.id.m_sel_all, 0));
        settle(100);
        // Select all sets the title to the number of conversations it selected, five here.
        assertEquals("5", sel.getTitle().toString());
        // Back clears selection first instead of leaving home.
        home.onBackPressed();
        assertEquals(View.GONE, sel.getVisibility());
        settle(100);

        row("INFO").performLongClick();
        assertTrue(sel.getMenu().performIdentifierAction(R.id.m_home_sel_trash, 0));
        Phone.idleUntil(() -> row("INFO") == null);
        // The trashed row comes back when Undo on the snackbar is pressed.
        undo();
        Phone.idleUntil(() -> row("INFO") != null);
    }

    /** Swipe left moves to trash with undo; swipe right past the limit toggles read. */
    @Test
    public void swipesTrashAndToggleRead() throws Exception {
        home = Phone.startHome();
        // A drag from x 300 to 10 is a long left swipe, which trashes the row.
        swipe(row("INFO"), 300, 10);
        Phone.idleUntil(() -> row("INFO") == null);
        undo();
        Phone.idleUntil(() -> row("INFO") != null);

        // A long right swipe from 20 to 200 toggles read state: Anna goes from unread to read, and
        // Boris, read, becomes unread.
        swipe(row("Anna Smirnova"), 20, 200);
        Phone.idleUntil(() -> badge("Anna Smirnova") == View.GONE);
        swipe(row("Boris Ivanov"), 20, 200);
        Phone.idleUntil(() -> badge("Boris Ivanov") == View.VISIBLE);
    }

    /** Search filters by name or number, finds messages; a hit opens its conversation; back leaves. */
    @Test
    public void searchFindsConversationsAndMessages() throws Exception {
        home = Phone.startHome();
        Toolbar bar = home.findViewById(R.id.toolbar);
        assertTrue(bar.getMenu().performIdentifierAction(R.id.m_home_search, 0));
        View search = home.findViewById(R.id.search_toolbar);
        assertEquals(View.VISIBLE, search.getVisibility());
        EditText input = home.findViewById(R.id.f_home_search_input);
        RecyclerView results = home.findViewById(R.id.f_home_search_list_rv);

        // The name query keeps Anna's conversation and drops Boris.
        input.setText("anna");
        Phone.idle();
        assertNull(Phone.find(results, "Boris Ivanov"));
        // A digit query matches the number, so the courier's formatted number is found while
        // Anna's name is not.
        input.setText("999");
        Phone.idleUntil(() -> Phone.find(results, "+7 999 000-11-22") != null);
        assertNull(Phone.find(results, "Anna Smirnova"));

        // A word from a message body finds the message itself, and tapping it opens its
        // conversation.
        input.setText("keys");
        Phone.idleUntil(() -> Phone.find(results, "I left the keys") != null);
        itemOf(results, Phone.find(results, "I left the keys")).performClick();
        Intent open = started();
        assertEquals(AConv.class.getName(), open.getComponent().getClassName());
        Activity conv = Phone.start(open);
        Phone.idleUntil(() -> Phone.find(screen(conv), "I left the keys") != null);

        // Back closes search and keeps home open, so the activity is not finishing.
        home.onBackPressed();
        assertEquals(View.GONE, search.getVisibility());
        assertFalse(home.isFinishing());
    }

    /** The FAB opens the contact picker. */
    @Test
    public void fabOpensContacts() throws Exception {
        home = Phone.startHome();
        home.findViewById(R.id.fab).performClick();
        Activity contacts = Phone.start(started());
        Phone.idleUntil(() -> Phone.find(screen(contacts), "Boris Ivanov") != null);
    }

    /** The menu button opens the drawer, whose entries open trash and settings. */
    @Test
    public void drawerOpensTrashAndSettings() throws Exception {
        home = Phone.startHome();
        Toolbar bar = home.findViewById(R.id.toolbar);
        // The toolbar's navigation button is an ImageButton child; clicking each one opens the
        // drawer.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        }
        DrawerLayout drawer = home.findViewById(R.id.a_home_drawer);
        NavigationView nav = home.findViewById(R.id.a_home_nav);
        // The drawer only reports open after its slide has run through drawn frames.
        frames();
        assertTrue(drawer.isDrawerOpen(nav));

        nav.getMenu().performIdentifierAction(R.id.m_drawer_trash, 0);
        // Each drawer entry starts its own activity; started takes the next one from the queue.
        assertEquals(ATrash.class.getName(), Phone.start(started()).getClass().getName());
        nav.getMenu().performIdentifierAction(R.id.m_drawer_settings, 0);
        Activity prefs = Phone.start(started());
        assertNotNull(Phone.find(screen(prefs), prefs.getString(R.string.pref_theme)));
    }

    /** Past 20 launches the heart is enabled; later keeps it, rate opens the store page. */
    @Test
    public void heartAfterTwentyLaunches() throws Exception {
        Phone.startHome();
        // The stored launch count is set to 20 before the relaunch; the relaunch is the one that
        // turns the heart on.
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit()
                .putInt("ru.dravalia.sms.prefs.LAUNCH_COUNT", 20).commit();
        home = Phone.start(launcher());
        Toolbar bar = home.findViewById(R.id.toolbar);
        assertTrue(heartOn());
        View heart = bar.findViewById(R.id.m_home_heart);
        // An enabled heart starts with an animation running on its view.
        assertNotNull(heart.getAnimation());

        heart.performClick();
        Phone.idle();
        // "Later" keeps the heart enabled but stops its animation.
        Phone.find(dialogRoot(), "Later").performClick();
        Phone.idle();
        assertTrue(heartOn());
        assertNull(heart.getAnimation());

        heart.performClick();
        Phone.idle();
        Phone.find(dialogRoot(), "Rate").performClick();
        Phone.idle();
        assertFalse(heartOn());
        Intent store = started();
        assertEquals("market://details?id=" + home.getPackageName(), store.getDataString());
    }

    /** The banner builds the stand-in ad view on attach, and retries while loads fail. */
    @Test
    public void bannerRetriesAfterFailure() throws Exception {
        home = Phone.startHome();
        // The first AfBannerAdView found depth-first in the window.
        AfBannerAdView banner = find(screen(home), AfBannerAdView.class);
        // Attaching the banner builds exactly one child, an AdView from the Google Mobile Ads
        // library.
        assertEquals(1, banner.getChildCount());
        View ad = banner.getChildAt(0);
        assertEquals(com.google.android.gms.ads.AdView.class, ad.getClass());
        assertEquals(View.VISIBLE, ad.getVisibility());
        // the failed load is retried 5 s later; offline that retry hides the slot
        ConnectivityManager net = Phone.app().getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo online = net.getActiveNetworkInfo();
        // No active network means offline; 6 s passes the 5 s retry, and the offline retry hides
        // the slot.
        shadowOf(net).setActiveNetworkInfo(null);
        settle(6000);
        assertEquals(View.GONE, ad.getVisibility());
        // offline, it keeps retrying every 5 s, and asks again once the network is back
        shadowOf(net).setActiveNetworkInfo(online);
        settle(6000);
        assertEquals(View.VISIBLE, ad.getVisibility());
    }

    // --- rules and branches

    /** A denial leaves the user on the permission screen. */
    @Test
    public void deniedPermissionsKeepTheScreen() throws Exception {
        // Already the default SMS app, so the first "Allow" asks for runtime permissions straight
        // away.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(Phone.app().getPackageName());
        ActivityController<AHome> perms = Robolectric.buildActivity(AHome.class, launcher()).setup();
        Activity screen = perms.get();
        Phone.find(screen(screen), "Allow").performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        perms.pause();
        int[] denied = new int[6];
        // -1 is PERMISSION_DENIED for every requested permission.
        Arrays.fill(denied, -1);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        perms.resume();
        // After a denial the screen stays and still explains which permissions are required.
        assertFalse(screen.isFinishing());
        assertNotNull(Phone.find(screen(screen), screen.getString(R.string.required_perms_desc)));
    }

    /** Short drags snap back, and rows don't swipe while selecting. */
    @Test
    public void shortDragsAndSelectionDoNotSwipe() throws Exception {
        home = Phone.startHome();
        // A 100 px drag left and a 40 px drag right both fall short of a swipe, so neither row
        // changes.
        swipe(row("INFO"), 300, 200);
        swipe(row("Boris Ivanov"), 20, 60);
        row("Anna Smirnova").performLongClick();
        settle(100);
        // A full left swipe while selecting is ignored: INFO stays, and the selected count stays
        // at 1.
        swipe(row("INFO"), 300, 10);
        // Waits in real time as well as on the looper clock before checking that INFO was not
        // removed.
        Thread.sleep(300);
        settle(100);
        assertNotNull(row("INFO"));
        assertEquals(View.GONE, badge("Boris Ivanov"));
        assertEquals("1", ((Toolbar) home.findViewById(R.id.sec_toolbar)).getTitle().toString());
    }

    /** A mark set by swiping right goes with a second swipe, or when the row is opened. */
    @Test
    public void unreadMarkClearsOnSwipeOrOpen() throws Exception {
        home = Phone.startHome();
        // A right swipe on a read row marks it unread, and a second right swipe clears the mark.
        swipe(row("Boris Ivanov"), 20, 200);
        Phone.idleUntil(() -> badge("Boris Ivanov") == View.VISIBLE);
        swipe(row("Boris Ivanov"), 20, 200);
        Phone.idleUntil(() -> badge("Boris Ivanov") == View.GONE);
        swipe(row("INFO"), 20, 200);
        Phone.idleUntil(() -> badge("INFO") == View.VISIBLE);
        // Opening a conversation that has the mark clears it once home updates.
        row("INFO").performClick();
        assertEquals(AConv.class.getName(), started().getComponent().getClassName());
        Phone.idleUntil(() -> badge("INFO") == View.GONE);
    }

    /** A tap toggles while selecting, the last one off ends selection; mark read needs unread. */
    @Test
    public void tapsToggleSelection() throws Exception {
        home = Phone.startHome();
        Toolbar sel = home.findViewById(R.id.sec_toolbar);
        row("Boris Ivanov").performLongClick();
        settle(100);
        // Mark read is disabled when no selected row is unread; Boris's row is read.
        assertFalse(sel.getMenu().findItem(R.id.m_home_sel_read).isEnabled());
        // Tapping the only selected row deselects it, which ends selection and opens nothing.
        row("Boris Ivanov").performClick();
        settle(100);
        assertEquals(View.GONE, sel.getVisibility());
        assertNull(started());
        // Outside selection the same tap opens the conversation.
        row("Boris Ivanov").performClick();
        assertEquals(AConv.class.getName(), started().getComponent().getClassName());
    }

    /** A hit in trash opens the trashed conversation; no match says so; the FAB takes the query. */
    @Test
    public void searchInTrashAndEmpty() throws Exception {
        home = Phone.startHome();
        // INFO is moved to trash first, so the search below can reach a trashed conversation.
        swipe(row("INFO"), 300, 10);
        Phone.idleUntil(() -> row("INFO") == null);
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.m_home_search, 0);
        EditText input = home.findViewById(R.id.f_home_search_input);
        RecyclerView results = home.findViewById(R.id.f_home_search_list_rv);
        input.setText("balance");
        Phone.idleUntil(() -> Phone.find(results, "Your balance") != null);
        itemOf(results, Phone.find(results, "Your balance")).performClick();
        // A hit in a trashed conversation opens the trash conversation screen, not AConv.
        assertEquals(ATrashConv.class.getName(), started().getComponent().getClassName());
        input.setText("zzz");
        // With no results, the search list area shows the empty-search text.
        Phone.idleUntil(() -> Phone.find(screen(home), home.getString(R.string.search_empty)) != null);
        home.findViewById(R.id.fab).performClick();
        // The FAB passes the current query to the contact picker as an extra keyed by the
        // AContacts class name plus ".EXTRA_FILTER".
        assertEquals("zzz", started().getStringExtra(AContacts.class.getName() + ".EXTRA_FILTER"));
    }

    /** Off until the 21st launch; "never" turns it off for good without opening the store. */
    @Test
    public void heartOffBeforeTwentyLaunchesAndAfterNever() throws Exception {
        home = Phone.startHome();
        assertFalse(heartOn());
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit()
                .putInt("ru.dravalia.sms.prefs.LAUNCH_COUNT", 20).commit();
        home = Phone.start(launcher());
        home.findViewById(R.id.m_home_heart).performClick();
        Phone.idle();
        Phone.find(dialogRoot(), "Never").performClick();
        Phone.idle();
        // "Never" opens no store page, and the heart stays off after another launch.
        assertNull(started());
        home = Phone.start(launcher());
        assertFalse(heartOn());
    }

    // --- the user's hands

    private static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private RecyclerView list() {
        return home.findViewById(R.id.z_conv_list_rv);
    }

    private int badge(String name) {
        // Precondition: the row must be shown, because row returns null otherwise.
        return row(name).findViewById(R.id.z_conv_unread).getVisibility();
    }

    private Intent started() {
        // Takes the next started intent from the shadow's queue, so each call consumes one; null
        // when nothing more was started.
        return shadowOf(home).getNextStartedActivity();
    }

    private boolean heartOn() {
        // The heart's on state is its menu item's enabled flag.
        return ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.m_home_heart).isEnabled();
    }

    private static Intent launcher() {
        return Phone.app().getPackageManager().getLaunchIntentForPackage(Phone.app().getPackageName());
    }

    private View row(String text) {
        // Null when no text view in the list shows the text.
        TextView found = Phone.find(list(), text);
        return found == null ? null : itemOf(list(), found);
    }

    private static View itemOf(RecyclerView rv, View v) {
        while (v.getParent() != rv) v = (View) v.getParent();
        return v;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        RecyclerView rv = list();
        // Reads only children the list has laid out, in on-screen order; children without a title
        // view are skipped.
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView title = rv.getChildAt(i).findViewById(R.id.i_conv_title);
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    private void undo() {
        // Idles first so the snackbar holding Undo is on screen before it is looked up.
        Phone.idle();
        Phone.find(screen(home), "Undo").performClick();
    }

    private View dialogRoot() {
        // Dialogs have their own window, so their views are searched from that window's decor
        // view.
        return org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** A finger drag across a row, from one x to another, as the list receives it. */
    private void swipe(View row, float fromX, float toX) {
        RecyclerView rv = list();
        // Touches run along the row's vertical middle, in list coordinates.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Five moves 50 ms apart, evenly spaced; for example 300 to 10 steps through 242, 184,
        // 126, 68 and 10 before the up event at 300 ms.
        for (int i = 1; i <= 5; i++) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 5, y, 0));
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, toX, y, 0));
        // One second of looper time lets the swipe's settle animation and any resulting update
        // finish.
        settle(1000);
    }

    /** The screen draws a few frames (the drawer slides in while drawn). */
    private void frames() {
        for (int i = 0; i < 10; i++) {
            settle(50);
            // Each draw on a small bitmap runs the frame drawing code between clock steps.
            screen(home).draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        }
    }

    private static void settle(long millis) {
        // Advances the main looper clock by millis and runs the tasks that fall due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static <T> T find(View view, Class<T> type) {
        // Depth-first pre-order: the view itself is checked before its children, and the first
        // match wins.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The phone delivers an SMS (a GSM SMS-DELIVER PDU, UCS-2 text) from an 11-digit number. */
    static void receiveSms(String from, String body) {
        // The fixed hex framing stays as written; only the sender and the text are filled in.
        StringBuilder hex = new StringBuilder("00040B91");
        // Precondition: from is "+" and 11 digits; dropping the plus and padding with F gives 12
        // characters to encode.
        String d = from.substring(1) + "F";
        // Swaps each digit pair; for example "+79035550102" becomes "79035550102F" and then
        // "9730550501F2".
        for (int i = 0; i < 12; i += 2) hex.append(d.charAt(i + 1)).append(d.charAt(i));
        // The length byte is the UCS-2 byte count, two per char; "See you soon" has 12 chars, so
        // it is written as 18 hex.
        hex.append(String.format("000852101021000000%02X", body.length() * 2));
        // Each char becomes four hex digits, so the text has to stay within single UTF-16 code
        // units.
        for (char c : body.toCharArray()) hex.append(String.format("%04X", (int) c));
        byte[] pdu = new byte[hex.length() / 2];
        // Turns every two hex digits into one byte.
        for (int i = 0; i < pdu.length; i++) pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        Phone.app().sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp"));
    }
}
