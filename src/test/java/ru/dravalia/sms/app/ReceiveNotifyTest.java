/*
 * Drives the app end to end under Robolectric. Each test starts from a fresh phone through
 * Phone.setUp and Phone.startHome, then plays the system's part: it hands delivery broadcasts
 * straight to the manifest's receiver, runs whatever service the app started, and answers sends
 * through their sent and delivery PendingIntents. Assertions read the app's state from the system
 * SMS store, the notification manager's shadow, the views on screen and the media player shadows
 * collected since creation. The app works on its own threads, so checks that depend on it go
 * through Phone.idleUntil rather than a single idle.
 */
package ru.dravalia.sms.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ImageView;
import android.support.v7.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.util.DataSource;

import ru.dravalia.sms.Phone;
import ru.dravalia.sms.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Messages and MMS notifications delivered as the phone delivers them (a broadcast to the
 * manifest's receiver), the notification and its actions, and the status of a sent message.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveNotifyTest {

    /**
     * The sound the tests expect for an incoming message when no preference sets one; playing
     * compares it with each player's data source.
     */
    private static final Uri PUSH_SOUND = Uri.parse("content://settings/system/notification_sound");
    /**
     * Every media player shadow created since setUp, in creation order; tests clear it to count
     * only later plays.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Stays alive through each test, so its list shows messages as they arrive.
     */
    private Activity home;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // Gives every data source a 60-second MediaInfo with no preparation delay, so players the
        // app creates can start and stay playing while the test counts them.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // Registered before the app starts, so players created during startup are collected too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // the phone's notification volume is up
        Phone.app().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        // Must run before startHome: the providers, the phone data and the SIM have to exist when
        // the app first starts and imports the store.
        Phone.setUp();
        home = Phone.startHome();
        notifications = Phone.app().getSystemService(NotificationManager.class);
    }

    /** A new SMS is stored, shown unread at home and notified; several are counted. */
    @Test
    public void receiveSms() throws Exception {
        deliverSms("+79161112233", "Привет, ты дома?");
        Cursor sys = Phone.app().getContentResolver().query(Telephony.Sms.CONTENT_URI, null,
                "body = ?", new String[]{"Привет, ты дома?"}, null);
        assertEquals(1, sys.getCount());
        sys.close();
        // The home list updates asynchronously, so the test waits for the row before checking its
        // unread marker.
        Phone.idleUntil(() -> Phone.find(root(home), "Привет, ты дома?") != null);
        assertTrue(unread(home, "Привет, ты дома?"));

        // Id 1 carries incoming messages; with a single sender, the title is that sender's number
        // in formatted form.
        Notification n = notification(1);
        assertEquals("+7 916 111-22-33", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Привет, ты дома?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.getLargeIcon());

        // A second sender updates the same notification instead of posting another. The title
        // lists both senders, one by contact name and one by number, and the count becomes 2.
        deliverSms("+79123456789", "On my way");
        n = notification(1);
        String title = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
        assertTrue(title, title.contains("Anna Smirnova") && title.contains("+7 916 111-22-33"));
        assertEquals("2 new messages", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals(2, n.number);
    }

    /** A message to the conversation that is open is not notified, only the sound plays. */
    @Test
    public void messageToOpenConversationOnlyPlaysSound() throws Exception {
        // The next SMS comes from the sender of this conversation, which stays open in the
        // foreground.
        Activity conv = openFromHome("Hello, this is the courier");
        deliverSms("+79990001122", "Open up");
        Phone.idleUntil(() -> Phone.find(root(conv), "Open up") != null);
        // Nothing is posted under id 1, yet exactly one player plays the push sound.
        assertNull(shadowOf(notifications).getNotification(1));
        assertEquals(1, playing(PUSH_SOUND));

        // with no push sound set, nothing plays
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit()
                .putString("ru.dravalia.sms.prefs.PUSH_SOUND", "").commit();
        // Cleared so only players created for the next message are counted.
        players.clear();
        deliverSms("+79990001122", "Downstairs");
        Phone.idleUntil(() -> Phone.find(root(conv), "Downstairs") != null);
        assertEquals(0, playing(PUSH_SOUND));
    }

    /** Tapping opens the conversation of one sender, or home for several. */
    @Test
    public void tapOpensConversationOrHome() throws Exception {
        deliverSms("+79161112233", "One");
        // The content intent starts a service, so runService plays the system's part before the
        // activity that service starts can be read.
        notification(1).contentIntent.send();
        runService();
        Intent opened = shadowOf(Phone.app()).getNextStartedActivity();
        Activity conv = Phone.start(opened);
        assertNotNull(Phone.find(root(conv), "One"));
        // the messages shown are seen: the notification is gone
        Phone.idleUntil(() -> shadowOf(notifications).getNotification(1) == null);

        // two senders, none of them the conversation now open
        deliverSms("+79035550102", "Two");
        deliverSms("+79123456789", "Three");
        // With two senders the tap leads to the home activity rather than to a conversation.
        notification(1).contentIntent.send();
        runService();
        opened = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(home.getClass().getName(), opened.getComponent().getClassName());
    }

    /** Mark as read marks the messages read; dismissing only marks them seen. */
    @Test
    public void markAsReadAndDismiss() throws Exception {
        deliverSms("+79161112233", "Read me");
        // actions[0] is mark as read, which also goes through a service.
        notification(1).actions[0].actionIntent.send();
        runService();
        Phone.idleUntil(() -> shadowOf(notifications).getNotification(1) == null);
        Phone.idleUntil(() -> !unread(home, "Read me"));

        deliverSms("+79161112233", "Swipe me");
        // deleteIntent is what the system sends when the user dismisses the notification.
        notification(1).deleteIntent.send();
        runService();
        Phone.idleUntil(() -> shadowOf(notifications).getNotification(1) == null);
        // Dismissing leaves the message unread at home.
        assertTrue(unread(home, "Swipe me"));
        // a seen message is not notified again with the next one
        deliverSms("+79123456789", "Fresh");
        // The text shows only the newest message, so the dismissed one no longer counts as new.
        assertEquals("Fresh", notification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** The inline reply goes to the conversation's primary number and marks it read. */
    @Test
    public void inlineReply() throws Exception {
        // Boris's second number; his only number with messages, the first, is his primary one
        deliverSms("+78127000001", "Where are you?");
        // actions[1] is the inline reply; reply fills its RemoteInput and runs the service that
        // sends.
        reply(notification(1).actions[1], "Soon");
        // The send goes over subscription 1, the SIM that Phone.setUp inserts, and the joined
        // multipart parts must equal the reply.
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentMultipartTextMessageParams();
        assertEquals("+79035550102", sent.getDestinationAddress());
        assertEquals("Soon", String.join("", sent.getParts()));
        Phone.idleUntil(() -> shadowOf(notifications).getNotification(1) == null);
        Phone.idleUntil(() -> !unread(home, "Soon"));
    }

    /** Sent, delivered (with its sound), a send error and the 30-minute timeout. */
    @Test
    public void sendStatus() throws Exception {
        Activity conv = openFromHome("Hello, this is the courier");
        // The returned parameters hold the sent and delivery intents, which are answered below as
        // the radio would answer them.
        ShadowSmsManager.TextMultipartParams first = send(conv, "Coming down");
        send(first.getSentIntents(), Activity.RESULT_OK);
        Phone.idleUntil(() -> status(conv, "Coming down") == R.drawable.ic_msg_sent);
        // The delivered sound is set only now, so the playing count below comes from the delivery
        // report.
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit()
                .putString("ru.dravalia.sms.prefs.DELIVERED_SOUND", PUSH_SOUND.toString()).commit();
        send(first.getDeliveryIntents(), Activity.RESULT_OK);
        Phone.idleUntil(() -> status(conv, "Coming down") == R.drawable.ic_msg_delivered);
        assertEquals(1, playing(PUSH_SOUND));

        ShadowSmsManager.TextMultipartParams second = send(conv, "Will fail");
        // A generic failure on the sent intent turns the status icon into the error drawable.
        send(second.getSentIntents(), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        Phone.idleUntil(() -> status(conv, "Will fail") == R.drawable.ic_error);

        send(conv, "No answer");
        AlarmManager alarms = Phone.app().getSystemService(AlarmManager.class);
        // The list still holds the alarms of earlier sends, so index 2 is the third send's. It
        // must fire 30 × 60 × 1000 = 1,800,000 ms after now, within one second.
        ShadowAlarmManager.ScheduledAlarm timeout = shadowOf(alarms).getScheduledAlarms().get(2);
        assertEquals(30 * 60 * 1000, timeout.triggerAtTime - SystemClock.elapsedRealtime(), 1000);
        shadowOf(alarms).fireAlarm(timeout);
        runService();
        Phone.idleUntil(() -> status(conv, "No answer") == R.drawable.ic_error);
        // the first message is no longer sending: its timeout changes nothing
        shadowOf(alarms).fireAlarm(shadowOf(alarms).getScheduledAlarms().get(0));
        runService();
        // After the stale alarm and a main-looper idle, the delivered status must still stand.
        Phone.idle();
        assertEquals(R.drawable.ic_msg_delivered, status(conv, "Coming down"));
    }

    /** A failure outside the conversation shows the failure notification and plays the error sound. */
    @Test
    public void failureNotification() throws Exception {
        deliverSms("+79161112233", "Answer");
        reply(notification(1).actions[1], "Lost");
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentMultipartTextMessageParams();
        // Counted before the failure, so the check below measures only the error sound.
        int before = playing(null);
        send(sent.getSentIntents(), SmsManager.RESULT_ERROR_NO_SERVICE);
        // Failures use id 2, apart from incoming messages at id 1, and the big text holds the lost
        // message.
        Notification failure = notification(2);
        assertEquals("Message not sent", failure.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(failure.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().contains("Lost"));
        // The error sound is counted only after the main looper runs one second of its clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(before + 1, playing(null));
        failure.contentIntent.send();
        // The failure's content intent opens an activity directly, with no service in between.
        Activity opened = Phone.start(shadowOf(Phone.app()).getNextStartedActivity());
        Phone.idleUntil(() -> Phone.find(root(opened), "Lost") != null);
    }

    /** An MMS notification (m-notification-ind) gives a placeholder message and a notification. */
    @Test
    public void receiveMmsNotification() throws Exception {
        // An m-notification-ind built with bytes, whose sender is the number used in receiveSms,
        // hence the same formatted title.
        byte[] pdu = bytes(0x8C, 0x82, 0x98, "T1\0", 0x8D, 0x92,
                0x89, 24, 0x80, "+79161112233/TYPE=PLMN\0",
                0x8A, 0x80, 0x8E, 0x02, 0x0B, 0xB8, 0x83, "http://mms.example/1\0");
        // Delivered as a WAP push with the MMS content type and the PDU in the data extra.
        Intent push = new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
                .setType("application/vnd.wap.mms-message").putExtra("data", pdu);
        deliver(push);
        Notification n = notification(1);
        assertEquals("+7 916 111-22-33", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("MMS message", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Phone.idleUntil(() -> Phone.find(root(home), "MMS message") != null);
        assertTrue(unread(home, "MMS message"));
    }

    // --- the phone's side

    private static void deliverSms(String from, String text) throws Exception {
        // The PDU goes in the pdus extra as an Object array, with format 3gpp, which is where
        // Telephony.Sms.Intents.getMessagesFromIntent reads it.
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .putExtra("pdus", new Object[]{deliverPdu(from, text)}).putExtra("format", "3gpp");
        deliver(intent);
    }

    /** Delivers the broadcast to the manifest's receiver for it, as the system does. */
    private static void deliver(Intent intent) throws Exception {
        // Takes the first receiver the package manager resolves for the intent, instantiates it by
        // reflection and calls onReceive directly. It then idles the main looper once, leaving
        // slower work to idleUntil at the call site.
        String name = Phone.app().getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name;
        ((BroadcastReceiver) Class.forName(name).newInstance()).onReceive(Phone.app(), intent);
        Phone.idle();
    }

    /** An SMS-DELIVER TPDU (3GPP TS 23.040) with no SMSC, an international sender and UCS-2 text. */
    static byte[] deliverPdu(String from, String text) {
        // The plus is dropped, and an F pads an odd digit count; +79161112233 has 11 digits and
        // becomes 79161112233F.
        String digits = from.substring(1) + (from.length() % 2 == 0 ? "F" : "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // no SMSC, SMS-DELIVER, the sender's digit count and type
        out.write(bytes(0x00, 0x04, from.length() - 1, 0x91), 0, 4);
        // Each pair is written low digit first: 79 becomes 0x97, and the final 3F becomes 0xF3.
        for (int i = 0; i < digits.length(); i += 2) {
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        // protocol id, UCS-2, the time stamp, the text
        byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
        // The last value is the user data length in bytes, two per UTF-16 unit; the 16-character
        // text of receiveSms gives 32.
        out.write(bytes(0x00, 0x08, 0x52, 0x10, 0x10, 0x21, 0x43, 0x00, 0x00, ud.length), 0, 10);
        out.write(ud, 0, ud.length);
        return out.toByteArray();
    }

    /**
     * A String part is written as its US-ASCII bytes; any other part must be an Integer and is
     * written as one byte, its low eight bits. PduParserTest builds its PDUs with this too.
     */
    static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof String) {
                byte[] b = ((String) part).getBytes(StandardCharsets.US_ASCII);
                out.write(b, 0, b.length);
            } else {
                out.write((Integer) part);
            }
        }
        return out.toByteArray();
    }

    /** The user types a reply into the notification's action. */
    private static void reply(Notification.Action reply, String text) throws Exception {
        // The typed text goes into a fresh intent, which is sent as fill-in data with the action's
        // PendingIntent.
        Intent typed = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), text);
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, results);
        reply.actionIntent.send(Phone.app(), 0, typed);
        runService();
    }

    /** Runs the service the app last started, as the system would. */
    private static void runService() throws Exception {
        // Takes the next service start the app recorded, builds that service with its intent,
        // creates it and delivers one start command. It then waits until the service stops itself,
        // failing after idleUntil's ten seconds if it never does.
        Intent intent = shadowOf(Phone.app()).getNextStartedService();
        Service service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Service.class), intent).create().startCommand(0, 1).get();
        Phone.idleUntil(() -> shadowOf(service).isStoppedBySelf());
        Phone.idle();
    }

    /** The radio's answer to a send: the last part's PendingIntent with its result code. */
    private static void send(List<PendingIntent> intents, int resultCode) throws Exception {
        // Sending with a code makes that code the result the app reads, as a radio report would.
        intents.get(intents.size() - 1).send(resultCode);
        Phone.idle();
    }

    /** How many players of this sound (any, for null) play. */
    private int playing(Uri sound) {
        // Counts players in the STARTED state; for a null sound every such player counts,
        // otherwise its data source must equal the one built from the URI.
        int count = 0;
        for (ShadowMediaPlayer player : players) {
            if ((sound == null || DataSource.toDataSource(Phone.app(), sound).equals(player.getDataSource()))
                    && player.getState() == ShadowMediaPlayer.State.STARTED) count++;
        }
        return count;
    }

    // --- the user's side

    private Notification notification(int id) throws Exception {
        // Waits until the id is posted, then reads it again to return the latest version.
        Phone.idleUntil(() -> shadowOf(notifications).getNotification(id) != null);
        return shadowOf(notifications).getNotification(id);
    }

    /**
     * Climbs from the matching text to the RecyclerView's direct child, the whole row, and clicks
     * it; the conversation that click starts is then built and shown.
     */
    private Activity openFromHome(String text) throws Exception {
        View item = Phone.find(root(home), text);
        while (!(item.getParent() instanceof RecyclerView)) item = (View) item.getParent();
        item.performClick();
        return Phone.start(shadowOf(home).getNextStartedActivity());
    }

    /**
     * Idles after typing so the input can react before send is tapped. It then waits for the text
     * to show and returns the last multipart send on subscription 1.
     */
    private static ShadowSmsManager.TextMultipartParams send(Activity conv, String text) throws Exception {
        ((android.widget.EditText) conv.findViewById(R.id.f_conv_text_input)).setText(text);
        Phone.idle();
        conv.findViewById(R.id.f_conv_send).performClick();
        Phone.idleUntil(() -> Phone.find(root(conv), text) != null);
        return shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentMultipartTextMessageParams();
    }

    /**
     * True when the unread marker in the row holding the text is visible.
     */
    private static boolean unread(Activity activity, String text) {
        return row(Phone.find(root(activity), text), R.id.z_conv_unread)
                .findViewById(R.id.z_conv_unread).getVisibility() == View.VISIBLE;
    }

    /** The status icon's drawable resource of the outgoing message with this text. */
    private static int status(Activity conv, String text) {
        // Returns 0 while the text is not yet on screen, so idleUntil keeps waiting; otherwise it
        // returns the resource id the status icon's drawable was created from.
        View found = Phone.find(root(conv), text);
        if (found == null) return 0;
        ImageView icon = row(found, R.id.i_message_out_status).findViewById(R.id.i_message_out_status);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /**
     * Walks up the parents until the view itself or one of its descendants has childId, and takes
     * that ancestor as the row.
     */
    private static View row(View view, int childId) {
        while (view.findViewById(childId) == null) view = (View) view.getParent();
        return view;
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }
}
