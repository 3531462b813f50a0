package ru.dravalia.sms;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelephony;

import ru.dravalia.stub.ContactsProviderStub;
import ru.dravalia.stub.PhoneDataLoader;
import ru.dravalia.stub.SmsProviderStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * The stand-in phone the tests and the start run on: the host's part only. It registers the
 * stand-in SMS and contacts providers and fills them from stubs/phone-data.txt, puts one SIM in,
 * and plays the user's part in the system dialogs (permissions, default SMS app). Every app class
 * is created by the app itself, from the manifest's launcher on.
 */
public final class Phone {

    private Phone() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The phone as the app finds it on first start: data in, a SIM in, no rights granted yet. */
    public static void setUp() throws Exception {
        // The providers are registered before loading, because the loader writes to them through
        // the content resolver.
        Robolectric.setupContentProvider(SmsProviderStub.class, SmsProviderStub.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsProviderStub.AUTHORITY);
        PhoneDataLoader.load(app().getContentResolver());
        // Subscription id 1 is the one the tests later pass to getSmsManagerForSubscriptionId.
        shadowOf(app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0)
                        .setCarrierName("Carrier").buildSubscriptionInfo());
    }

    /** What the user grants in the system dialogs: the manifest's permissions and the default SMS role. */
    public static void grantAll() throws Exception {
        // Grants exactly the permissions the manifest requests, nothing beyond them.
        String[] requested = app().getPackageManager().getPackageInfo(app().getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app()).grantPermissions(requested);
        // Makes the app the default SMS app, which the app's writes to the system store need.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app().getPackageName());
    }

    /**
     * Starts the manifest's launcher as a user does on a fresh phone: the permission screen, the
     * rights granted in the system dialogs, back to the app, which then opens its home screen.
     */
    public static Activity startHome() throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // The launcher is set up before anything is granted, as on a first start.
        ActivityController<? extends Activity> perms = Robolectric.buildActivity(type, launch).setup();
        grantAll();
        // Pausing and resuming brings the activity back after the grant, as returning from the
        // system dialogs would.
        perms.pause().resume();
        // Home is the activity the launcher starts once the rights are in place.
        Activity home = start(shadowOf(perms.get()).getNextStartedActivity());
        // the first start imports the system store on a background thread
        idleUntil(() -> find(home.getWindow().getDecorView(), "Anna Smirnova") != null);
        return home;
    }

    /** Builds and shows the activity an intent that the app started names. */
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; the app's store works on its own threads. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The limit is in real time, because the awaited work runs on other threads; after 10
        // seconds the test fails.
        long realEnd = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > realEnd) throw new AssertionError("timed out");
            // The sleep gives background threads time to progress between idles.
            Thread.sleep(20);
        }
    }

    /** The first shown TextView whose text contains the given text, or null. */
    public static TextView find(View view, String text) {
        // A hidden view hides its whole subtree, so nothing below it is searched.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The search is depth-first in child order, and the first match wins.
                TextView found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
