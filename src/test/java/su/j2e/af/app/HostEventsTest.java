/*
 * Runs the library's dialog, permission and intent helpers against a real launcher activity built
 * by Robolectric, collecting every delivered event into one list whose order the asserts check.
 * Listeners added on the host or a helper each return a Result whose cancel stops further
 * delivery, and the controller drives the pause and resume that permission results wait for.
 */
package su.j2e.af.app;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.dravalia.sms.Phone;
import ru.dravalia.sms.activity.AHome;

import su.j2e.af.component.dialog.DialogContracts.DialogListener;
import su.j2e.af.func.Result;
import su.j2e.af.platform.dialog.confirm.ConfirmDialogBuilder;
import su.j2e.af.platform.dialog.confirm.ConfirmEvent;
import su.j2e.af.platform.dialog.list.ListDialogBuilder;
import su.j2e.af.platform.dialog.list.ListItemEvent;
import su.j2e.af.platform.intent.IntentLauncher;
import su.j2e.af.platform.intent.IntentLauncherImpl;
import su.j2e.af.platform.permission.PermissionRequester;
import su.j2e.af.platform.permission.PermissionRequesterImpl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library's dialog, permission and intent helpers on a BaseActivity of the app (the launcher
 * while it still shows its permission screen).
 */
@RunWith(RobolectricTestRunner.class)
public class HostEventsTest {

    /**
     * Kept beside host so tests can pause and resume the same activity instance.
     */
    private ActivityController<AHome> controller;
    private BaseActivity host;
    /**
     * Every delivered event or formatted result, in arrival order; asserts read it by index.
     */
    private final List<Object> got = new ArrayList<>();

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(AHome.class).setup();
        host = controller.get();
    }

    @Test
    public void dialogChoicesReachListenersWithTheirTag() {
        // The method reference is cast so addListener takes it as a DialogListener; its Result is
        // cancelled near the end.
        Result<DialogListener> listener = host.addListener((DialogListener) got::add);
        Bundle args = new Bundle();
        args.putLong("id", 7);
        host.showFragment(new ConfirmDialogBuilder(host).setMessage("Sure?")
                .setNegativeTextRes(android.R.string.cancel).setSourceTag("delete").setArgsBundle(args).create());
        // Lets the fragment transaction run so the dialog exists before getLatestDialog looks for
        // it.
        Phone.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        ConfirmEvent confirm = (ConfirmEvent) got.get(0);
        assertEquals("delete", confirm.sourceTag);
        assertEquals(DialogInterface.BUTTON_NEGATIVE, confirm.which);
        // The event carries the builder's source tag, the clicked button and the args bundle's
        // values, here id 7.
        assertEquals(7, confirm.args.getLong("id"));

        host.showFragment(new ListDialogBuilder(host).setItemsList(Arrays.asList("+7 912", "+7 495"))
                .setTag("numbers").createFragment());
        Phone.idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 picks the second item; the event is read with no idle in between, so list
        // choices are delivered at once.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        ListItemEvent item = (ListItemEvent) got.get(1);
        assertEquals("numbers", item.tag);
        assertEquals("+7 495", item.item);

        listener.cancel();
        // After cancel, an event fed straight to the host is not recorded, so the list stays at
        // two.
        host.onDialogEvent("late");
        assertEquals(2, got.size());
    }

    @Test
    public void permissionResultsAreReportedAfterResume() {
        PermissionRequester requester = new PermissionRequesterImpl(host);
        requester.addResultListener((code, granted, payload) -> got.add(code + " " + granted));
        String[] perms = {Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS};
        requester.requestPermissions(9001, perms);
        // The shadow records the permissions asked for, in the given order.
        assertArrayEquals(perms, shadowOf(host).getLastRequestedPermission().requestedPermissions);

        host.onRequestPermissionsResult(9001, perms,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // A result arriving before the next resume is held back; the pause and resume below
        // deliver it.
        assertTrue(got.isEmpty());
        controller.pause().resume();
        host.onRequestPermissionsResult(9002, perms,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        controller.pause().resume();
        host.onRequestPermissionsResult(9003, perms, new int[0]);
        controller.pause().resume();
        controller.pause().resume();
        // granted is true only when every permission was granted: one denial makes 9001 false, all
        // granted makes 9002 true, an empty array makes 9003 false, and the extra pause and resume
        // adds nothing, so each result is delivered once.
        assertEquals(Arrays.asList("9001 false", "9002 true", "9003 false"), got);
    }

    @Test
    public void launcherCallsNoAppAndFeedsResults() {
        IntentLauncher launcher = new IntentLauncherImpl(host, (intent, code) -> got.add("none " + code));
        // With activity checks on, the shadow application refuses intents no activity handles,
        // which routes them to the no-app callback.
        shadowOf(Phone.app()).checkActivities(true);
        Intent none = new Intent("no.such.ACTION");
        launcher.startIntent(none);
        // startIntent reports code -1; launch with its last flag true returns false without
        // calling the callback for 3, and with it false reports 4.
        assertFalse(launcher.launch(none, 3, true, true));
        assertFalse(launcher.launch(none, 4, true, false));
        assertEquals(Arrays.asList("none -1", "none 4"), got);

        Result<IntentLauncher.IntentResultListener> listener =
                launcher.addResultListener((code, result, data) -> got.add(code + " " + result));
        Intent own = new Intent(host, AHome.class);
        assertTrue(launcher.launch(own, 7, true, false));
        // The request code given to launch reaches startActivityForResult.
        assertEquals(7, shadowOf(host).peekNextStartedActivityForResult().requestCode);
        shadowOf(host).receiveResult(own, Activity.RESULT_OK, null);
        // The first result reaches the listener as "7 -1" (RESULT_OK is -1); after cancel the
        // second one is dropped.
        listener.cancel();
        shadowOf(host).receiveResult(own, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("none -1", "none 4", "7 -1"), got);
    }
}
