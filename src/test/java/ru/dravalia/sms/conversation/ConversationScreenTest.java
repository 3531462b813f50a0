/*
 * Exercises the conversation screen end to end under Robolectric. Each test opens a conversation
 * by tapping a home screen row, then types, sends, taps menu items or long-presses rows. It checks
 * the toolbar, list rows, dialogs, started intents and the SMS recorded by the shadow SmsManager.
 * The message store works on its own threads, so list checks go through Phone.idleUntil or
 * awaitIcon, and list() and row() let a frame pass first. Sent and delivery reports are played by
 * sending the PendingIntents the app handed to SmsManager. The send timeout is played by firing
 * the scheduled alarm and running the service it names. ContactPickerTest and SimChoiceTest reuse
 * the package-visible static helpers.
 */
package ru.dravalia.sms.conversation;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;

import ru.dravalia.sms.Phone;
import ru.dravalia.sms.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The conversation screen, from the home screen on. */
@RunWith(RobolectricTestRunner.class)
public class ConversationScreenTest {

    /**
     * A fresh home screen for each test; every conversation here is reached by tapping one of its
     * rows.
     */
    private Activity home;

    @Before
    public void setUp() throws Exception {
        // Sounds are set up before Phone.setUp and the home screen, as in the other screen tests.
        phoneSounds();
        Phone.setUp();
        home = Phone.startHome();
    }

    @Test
    public void opensConversationFromHome() throws Exception {
        Activity conv = open(home, "Anna Smirnova");
        assertEquals("Anna Smirnova", ((Toolbar) conv.findViewById(R.id.toolbar)).getTitle().toString());
        View in = row(conv, "Hi! Are we still on");
        View out = row(conv, "Yes, at ten");
        // Incoming rows have no status icon view at all, so the lookup finds nothing rather than a
        // hidden view.
        assertNull(in.findViewById(R.id.i_message_out_status));
        assertTrue(((TextView) in.findViewById(R.id.message_date)).length() > 0);
        // The last outgoing message in Anna's history already shows the delivered icon.
        assertEquals(R.drawable.ic_msg_delivered, icon(out));
        assertEquals("", input(conv).getText().toString());
    }

    @Test
    public void sendsAndFollowsStatus() throws Exception {
        Activity conv = open(home, "courier");
        View send = conv.findViewById(R.id.f_conv_send);
        // Send stays disabled while the input is empty.
        assertFalse(send.isEnabled());
        input(conv).setText("See you there");
        assertTrue(send.isEnabled());
        // "See you there" is 13 characters, so 147 of a single 160-character part remain and the
        // text fits in 1 part.
        assertEquals("147 / 1", ((TextView) conv.findViewById(R.id.f_conv_length_info)).getText().toString());
        send.performClick();
        // The "courier" conversation sends on subscription 1; lastSms idles first so the send has
        // reached the shadow SmsManager.
        ShadowSmsManager.TextMultipartParams sms = lastSms(1);
        assertEquals("+79990001122", sms.getDestinationAddress());
        assertEquals(Arrays.asList("See you there"), sms.getParts());
        // The input is cleared as soon as the message is handed over.
        assertEquals("", input(conv).getText().toString());
        // The row appears only after the store writes the message on its own thread.
        Phone.idleUntil(() -> Phone.find(list(conv), "See you there") != null);
        assertEquals(R.drawable.ic_msg_sending, icon(row(conv, "See you there")));
        // Sending the app's sent-report PendingIntent with RESULT_OK plays the radio's report and
        // moves the icon from sending to sent. The delivery report then moves it to delivered.
        sms.getSentIntents().get(0).send(Activity.RESULT_OK);
        awaitIcon(conv, "See you there", R.drawable.ic_msg_sent);
        sms.getDeliveryIntents().get(0).send(Activity.RESULT_OK);
        awaitIcon(conv, "See you there", R.drawable.ic_msg_delivered);
    }

    // A failed send and its resend
    @Test
    public void failedSendShowsErrorAndResends() throws Exception {
        Activity conv = open(home, "courier");
        input(conv).setText("Leave it at the door");
        conv.findViewById(R.id.f_conv_send).performClick();
        // A generic failure in the sent report turns the row's icon into the error icon.
        lastSms(1).getSentIntents().get(0).send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        awaitIcon(conv, "Leave it at the door", R.drawable.ic_error);
        View failed = row(conv, "Leave it at the door");
        View resend = failed.findViewById(R.id.i_msg_out_resend);
        assertEquals(View.VISIBLE, resend.getVisibility());
        // Clearing the recorded params means the next lastSms can only see what the resend itself
        // sent.
        shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).clearLastSentMultipartTextMessageParams();
        resend.performClick();
        assertEquals(Arrays.asList("Leave it at the door"), lastSms(1).getParts());
        // The resend reuses the failed row: exactly one row holds the text, and it is back on the
        // sending icon.
        Phone.idleUntil(() -> count(list(conv), "Leave it at the door") == 1
                && icon(row(conv, "Leave it at the door")) == R.drawable.ic_msg_sending);
    }

    // A contact with several numbers
    @Test
    public void chooserSendsToNumberAndRemembersIt() throws Exception {
        Activity conv = open(home, "Anna Smirnova");
        input(conv).setText("Ring me");
        conv.findViewById(R.id.f_conv_send).performClick();
        // Anna has several numbers and no remembered one, so Send opens the number chooser first.
        Dialog chooser = latestDialog();
        // The office number is found by its 495 area code; row() climbs to its list item so the
        // tap selects it.
        TextView office = Phone.find(chooser.getWindow().getDecorView(), "495");
        row(office).performClick();
        ((CheckBox) chooser.findViewById(R.id.d_num_remember)).setChecked(true);
        ((TextView) chooser.findViewById(R.id.d_num_ok_btn)).performClick();
        // The dialog's result reaches the screen and the send only after the main thread runs.
        Phone.idle();
        assertEquals("+74951234567", lastSms(1).getDestinationAddress());
        // remembered: the primary number is the subtitle, and the call dials it
        Toolbar toolbar = conv.findViewById(R.id.toolbar);
        // With "remember" ticked, the chosen number becomes the primary one shown as the toolbar
        // subtitle.
        assertTrue(toolbar.getSubtitle().toString().contains(office.getText()));
        toolbar.getMenu().performIdentifierAction(R.id.m_conv_call, 0);
        Intent dial = shadowOf(conv).getNextStartedActivity();
        // Call opens the dialer on the primary number instead of asking again.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+74951234567", dial.getData().getSchemeSpecificPart());
    }

    // The primary number from the menu; call on no primary asks; the header opens the contact
    @Test
    public void setsPrimaryNumberAndOpensContact() throws Exception {
        Activity conv = open(home, "Anna Smirnova");
        Toolbar toolbar = conv.findViewById(R.id.toolbar);
        // With no primary number yet, Call opens the number dialog, its button reading "Call".
        toolbar.getMenu().performIdentifierAction(R.id.m_conv_call, 0);
        Dialog call = latestDialog();
        assertEquals("Call", ((TextView) call.findViewById(R.id.d_num_ok_btn)).getText().toString());
        call.dismiss();
        toolbar.getMenu().performIdentifierAction(R.id.m_conv_primary, 0);
        Dialog primary = latestDialog();
        // Chosen from the menu, the number is set as primary without a "remember" checkbox.
        assertEquals(View.GONE, primary.findViewById(R.id.d_num_remember).getVisibility());
        TextView mobile = Phone.find(primary.getWindow().getDecorView(), "912");
        row(mobile).performClick();
        ((TextView) primary.findViewById(R.id.d_num_ok_btn)).performClick();
        Phone.idle();
        // The subtitle now shows the mobile number, found by its 912 code.
        assertTrue(toolbar.getSubtitle().toString().contains(mobile.getText()));
        input(conv).setText("Hello");
        conv.findViewById(R.id.f_conv_send).performClick();
        // Sending now goes straight to the primary number, with no chooser.
        assertEquals("+79123456789", lastSms(1).getDestinationAddress());
        toolbar.performClick();
        // Tapping the toolbar header opens the contact with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, shadowOf(conv).getNextStartedActivity().getAction());
    }

    // An unknown number
    @Test
    public void addsUnknownNumberToContacts() throws Exception {
        Activity conv = open(home, "courier");
        Toolbar toolbar = conv.findViewById(R.id.toolbar);
        // For a number with no contact, the menu offers an insert intent with the number in its
        // "phone" extra.
        toolbar.getMenu().performIdentifierAction(R.id.m_conv_add_to_cont, 0);
        Intent insert = shadowOf(conv).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("+79990001122", insert.getStringExtra("phone"));
        // An unknown number has only one number, so Call dials it directly.
        toolbar.getMenu().performIdentifierAction(R.id.m_conv_call, 0);
        assertEquals("+79990001122", shadowOf(conv).getNextStartedActivity().getData().getSchemeSpecificPart());
    }

    @Test
    public void selectsCopiesSharesAndClears() throws Exception {
        Activity conv = open(home, "Anna Smirnova");
        // A long press starts selection mode, which shows the second toolbar.
        row(conv, "Hi! Are we still on").performLongClick();
        Phone.idle();
        Toolbar select = conv.findViewById(R.id.sec_toolbar);
        assertEquals(View.VISIBLE, select.getVisibility());
        // Copy puts the selected text on the clipboard and leaves selection mode.
        select.getMenu().performIdentifierAction(R.id.m_conv_sel_copy, 0);
        ClipboardManager clip = conv.getSystemService(ClipboardManager.class);
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().contains("Hi! Are we still on"));
        assertEquals(View.GONE, select.getVisibility());
        row(conv, "Yes, at ten").performLongClick();
        // Select all then Share wraps a send intent in a chooser; the inner intent's EXTRA_TEXT
        // holds both messages.
        select.getMenu().performIdentifierAction(R.id.m_sel_all, 0);
        select.getMenu().performIdentifierAction(R.id.m_conv_sel_share, 0);
        Intent share = shadowOf(conv).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        String text = share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("Hi! Are we still on") && text.contains("Yes, at ten"));
        row(conv, "Yes, at ten").performLongClick();
        // Back during selection only leaves selection mode; the screen itself stays open.
        conv.onBackPressed();
        assertEquals(View.GONE, select.getVisibility());
        assertFalse(conv.isFinishing());
    }

    @Test
    public void trashesMessagesWithUndo() throws Exception {
        Activity conv = open(home, "Anna Smirnova");
        row(conv, "Hi! Are we still on").performLongClick();
        ((Toolbar) conv.findViewById(R.id.sec_toolbar)).getMenu()
                .performIdentifierAction(R.id.m_conv_sel_trash, 0);
        // Trashing removes the row once the store has run; the other message stays.
        Phone.idleUntil(() -> Phone.find(list(conv), "Hi! Are we still on") == null);
        assertNotNull(Phone.find(list(conv), "Yes, at ten"));
        // The "Undo" text is found anywhere in the window, outside the list, and tapping it brings
        // the message back.
        Phone.find(conv.getWindow().getDecorView(), "Undo").performClick();
        Phone.idleUntil(() -> Phone.find(list(conv), "Hi! Are we still on") != null);
    }

    @Test
    public void voiceInputInsertsRecognisedText() throws Exception {
        Activity conv = open(home, "courier");
        input(conv).setText("Say");
        // The cursor sits at offset 3, the end of "Say". The first recognised result goes in there
        // with a space, giving "Say hello".
        input(conv).setSelection(3);
        conv.findViewById(R.id.fab).performClick();
        Intent speech = shadowOf(conv).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        shadowOf(conv).receiveResult(speech, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                        new ArrayList<>(Arrays.asList("hello", "yellow"))));
        assertEquals("Say hello", input(conv).getText().toString());
    }

    // With the variants setting on, the user picks one of them
    @Test
    public void voiceVariantsAreOffered() throws Exception {
        // The preference is written before the conversation opens, so the screen already sees it
        // when the result comes.
        android.preference.PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit()
                .putBoolean("ru.dravalia.sms.prefs.SHOW_REC_VARS", true).apply();
        Activity conv = open(home, "courier");
        conv.findViewById(R.id.fab).performClick();
        Intent speech = shadowOf(conv).getNextStartedActivityForResult().intent;
        shadowOf(conv).receiveResult(speech, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                        new ArrayList<>(Arrays.asList("hello", "yellow"))));
        android.widget.ListView variants = ((android.support.v7.app.AlertDialog) latestDialog()).getListView();
        // Position 1 is the second result, "yellow", which fills the empty input.
        variants.performItemClick(null, 1, 1);
        Phone.idle();
        assertEquals("yellow", input(conv).getText().toString());
    }

    @Test
    public void noRecogniserOffersInstallOrHide() throws Exception {
        Activity conv = open(home, "courier");
        // Activities that nothing resolves can no longer be started, so the speech request finds
        // no recogniser. This is set after the conversation opened so the opening still works.
        shadowOf(Phone.app()).checkActivities(true);
        View mic = conv.findViewById(R.id.fab);
        mic.performClick();
        Phone.idle();
        Dialog dialog = latestDialog();
        assertNotNull(Phone.find(dialog.getWindow().getDecorView(), "Install"));
        // android.R.id.button2 is the dialog's negative button, which hides the microphone.
        dialog.findViewById(android.R.id.button2).performClick(); // Hide
        Phone.idle();
        // Only "not visible" is checked, so GONE and INVISIBLE both pass.
        assertNotEquals(View.VISIBLE, mic.getVisibility());
    }

    @Test
    public void leavingKeepsTypedTextAsDraft() throws Exception {
        row(home, "courier").performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The screen is built by hand so the test holds its controller and can take it through
        // pause, stop and destroy.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        input(screen.get()).setText("Half-written");
        // Back with typed text still finishes the screen.
        screen.get().onBackPressed();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        // Reopening the same conversation after a full teardown shows the typed text in the input.
        Activity again = open(home, "courier");
        assertEquals("Half-written", input(again).getText().toString());
    }

    // rule: a send still unanswered after 30 minutes counts as failed; an answered one does not
    @Test
    public void sendTimeoutMarksOnlyUnansweredAsFailed() throws Exception {
        Activity conv = open(home, "courier");
        input(conv).setText("First");
        conv.findViewById(R.id.f_conv_send).performClick();
        // "First" gets its sent report before its timeout fires.
        lastSms(1).getSentIntents().get(0).send(Activity.RESULT_OK);
        fireTimeout();
        input(conv).setText("Second");
        conv.findViewById(R.id.f_conv_send).performClick();
        // "Second" never got a report, so the second timeout marks it failed.
        fireTimeout();
        awaitIcon(conv, "Second", R.drawable.ic_error);
        // The answered "First" keeps its sent icon after both timeouts.
        assertEquals(R.drawable.ic_msg_sent, icon(row(conv, "First")));
    }

    // rule: the undo button brings back text that a big change replaced; the delete button clears
    @Test
    public void undoRestoresReplacedTextAndDeleteClears() throws Exception {
        Activity conv = open(home, "courier");
        View undo = conv.findViewById(R.id.f_conv_undo_btn);
        View delete = conv.findViewById(R.id.f_conv_delete_btn);
        input(conv).setText("Short note");
        // Replacing the whole text with a different, longer one counts as a big change, which
        // offers undo.
        input(conv).setText("A completely different and much longer text");
        // The buttons' visibility is read after a frame has passed.
        frame();
        assertTrue(undo.isShown());
        undo.performClick();
        assertEquals("Short note", input(conv).getText().toString());
        frame();
        assertTrue(delete.isShown());
        delete.performClick();
        assertEquals("", input(conv).getText().toString());
        // After the clear the input is empty again, so Send is disabled once more.
        assertFalse(conv.findViewById(R.id.f_conv_send).isEnabled());
    }

    /** The 30-minute alarm the last send set goes off: the phone runs the service it names to its end. */
    private static void fireTimeout() throws Exception {
        // The send posts its work, so the main thread runs first and the alarm is scheduled before
        // it is read.
        Phone.idle();
        android.app.AlarmManager alarms = Phone.app().getSystemService(android.app.AlarmManager.class);
        // The scheduled clock is not moved 30 minutes on; the alarm's PendingIntent is taken from
        // the shadow instead.
        android.app.PendingIntent alarm = shadowOf(alarms).getNextScheduledAlarm().operation;
        alarms.cancel(alarm);
        // Sending it only records the service start on the shadow application; nothing runs it
        // yet.
        alarm.send();
        Intent intent = shadowOf(Phone.app()).getNextStartedService();
        // The named service class is built and taken through create and one start command with
        // start id 1.
        android.app.Service service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                .asSubclass(android.app.Service.class), intent).create().startCommand(0, 1).get();
        // the service works on its own thread and posts what it found to the main thread
        Phone.idleUntil(() -> shadowOf(service).isStoppedBySelf());
        // A last idle delivers what the service posted before stopping, so rows show the new
        // status.
        Phone.idle();
    }

    /** The phone plays the app's sounds (Robolectric's MediaPlayer needs to be told it can). */
    static void phoneSounds() {
        // Every media source is given a 300 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    /** Lets a frame pass, as the user sees the screen before the next touch. */
    static void frame() {
        // Runs the main looper for 50 ms of its clock, so posted work and pending layout happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Taps the row showing the text on the given screen and starts the activity that tap asked
     * for.
     */
    static Activity open(Activity from, String text) throws Exception {
        row(from, text).performClick();
        return Phone.start(shadowOf(from).getNextStartedActivity());
    }

    static EditText input(Activity conv) {
        return conv.findViewById(R.id.f_conv_text_input);
    }

    static View list(Activity conv) {
        frame();
        return conv.findViewById(R.id.z_msg_list_rv);
    }

    /**
     * Idles first so queued sends reach SmsManager, then fails with the subscription id if that
     * SIM sent nothing.
     */
    static ShadowSmsManager.TextMultipartParams lastSms(int subId) {
        Phone.idle();
        ShadowSmsManager.TextMultipartParams sms =
                shadowOf(SmsManager.getSmsManagerForSubscriptionId(subId)).getLastSentMultipartTextMessageParams();
        assertNotNull("nothing sent on SIM " + subId, sms);
        return sms;
    }

    static Dialog latestDialog() {
        Phone.idle();
        // The dialog must be on screen; a dismissed one left as latest fails the assertion.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    /** The list row that shows the text. */
    static View row(Activity activity, String text) {
        frame();
        // A frame passes first so the text is on screen; a missing text fails with the text as the
        // message.
        View view = Phone.find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        return row(view);
    }

    /**
     * Walks up from any view inside a list item to the direct child of the RecyclerView; the view
     * must lie inside one.
     */
    static View row(View view) {
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * Counts visible text views containing the text; a hidden group hides its whole subtree.
     * Example: two visible rows both holding the text give 2.
     */
    static int count(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return 0;
        if (view instanceof TextView) return ((TextView) view).getText().toString().contains(text) ? 1 : 0;
        int n = 0;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                n += count(((android.view.ViewGroup) view).getChildAt(i), text);
            }
        }
        return n;
    }

    /** Waits until the row of the outgoing message shows this status icon: the store works on its own threads. */
    static void awaitIcon(Activity conv, String text, int expected) throws InterruptedException {
        // The row is checked only after Phone.find sees it in the list, so row() never fails while
        // the store is still writing.
        Phone.idleUntil(() -> Phone.find(list(conv), text) != null && icon(row(conv, text)) == expected);
    }

    /**
     * Only for outgoing rows; getCreatedFromResId gives the drawable resource the status icon was
     * loaded from.
     */
    static int icon(View row) {
        ImageView status = row.findViewById(R.id.i_message_out_status);
        return shadowOf(status.getDrawable()).getCreatedFromResId();
    }
}
