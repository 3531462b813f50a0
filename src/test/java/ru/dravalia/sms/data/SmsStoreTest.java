/*
 * Robolectric tests of the message store, run against the conversations and SMS rows that
 * Phone.setUp prepares. Each test seeds or changes system rows through the shared ContentResolver,
 * starts home through Phone, and then checks the conversations the repository from App returns.
 * The static helpers row and count read the repository's own lists, while systemRows queries
 * Telephony.Sms directly, so a test can compare the app's store with the system store. Tests that
 * watch a screen pass a condition to Phone.idleUntil and assert only after the expected text has
 * appeared or gone.
 */
package ru.dravalia.sms.data;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.RawContacts;
import android.provider.Telephony;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephony;

import ru.dravalia.sms.Phone;
import ru.dravalia.sms.R;
import ru.dravalia.sms.app.App;
import ru.dravalia.sms.data.model.Recipient;
import ru.dravalia.sms.data.model.SmsItem;
import ru.dravalia.stub.PhoneDataLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static su.j2e.af.util.SmsUtilsTest.pdu;

/**
 * The data layer, on the stand-in phone of stubs/phone-data.txt: Anna Smirnova has two
 * numbers (+79123456789, +74951234567), Boris Ivanov writes from +79035550102, the courier
 * +79990001122 has no contact, and Vera Petrova's contact has no account, so it is not chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsStoreTest {

    /**
     * Taken from Phone.app() in setUp and shared by the tests and by systemRows.
     */
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        // Runs before each test and before the resolver is fetched, so every test starts from what
        // Phone.setUp prepares.
        Phone.setUp();
        resolver = Phone.app().getContentResolver();
    }

    @Test
    public void firstRunImportsSystemSmsGroupedIntoConversations() throws Exception {
        // Anna's raw contact gets a thumbnail URI before home first starts, so the first import
        // can carry it into her conversation; the assertion on photoUri checks that it did.
        ContentValues photo = new ContentValues();
        photo.put("photo_thumb_uri", "content://photos/anna");
        resolver.update(RawContacts.CONTENT_URI, photo, "display_name = ?", new String[]{"Anna Smirnova"});
        // Two system messages are seeded before the first start: one from the courier's number
        // written with spaces and dashes, and one from a number with a leading 8 whose contact the
        // assertions show is not used as a label.
        PhoneDataLoader.addSms(resolver, true, false, 1000, "+7 999 000-11-22", "Second ring");
        PhoneDataLoader.addSms(resolver, true, true, 2000, "8 921 000-11-22", "Vera here");
        // Home starts only after the seeding, so the first-run import reads these rows as well.
        Phone.startHome();

        // Anna's two numbers make one row, newest message and unread count over both
        Recipient anna = row("Anna Smirnova");
        // The subtitle is the newest message across both of Anna's numbers, not only the number
        // that matched her name.
        assertEquals("Call me at the office when you are free, please.", anna.subtitle.toString());
        assertEquals(1, anna.unreadCount);
        assertEquals("content://photos/anna", repo().getConversation(anna.text).photoUri);
        // the courier's two spellings make one numbered row; Vera's contact is in no chosen account
        Recipient courier = row("Hello, this is the courier. I am at your door.");
        // Two unread: the seeded "Second ring" counts together with the message already stored
        // under the other spelling of the same number.
        assertEquals(2, courier.unreadCount);
        // One occurrence across all conversations shows that the merged spellings did not import
        // the message twice.
        assertEquals(1, count("Second ring"));
        assertNotNull(row("Vera here"));
        assertNull(row("Vera Petrova"));
        assertEquals(6, repo().queryConversations().size());
    }

    @Test
    public void otherAppsChangesAreSyncedWhenNotDefault() throws Exception {
        Activity home = Phone.startHome();
        // After home is running, another package becomes the default SMS app, so the app has to
        // follow changes made to the system store by others.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.other.sms");

        // The returned row id is needed to delete this exact system row below.
        long id = PhoneDataLoader.addSms(resolver, true, false, System.currentTimeMillis(),
                "+79035550102", "Are you home?");
        Phone.idleUntil(() -> Phone.find(home.getWindow().getDecorView(), "Are you home?") != null);
        resolver.delete(ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id), null, null);
        // Once the new message is deleted, Boris's row falls back to his previous newest message,
        // which is what this waits for.
        Phone.idleUntil(() -> Phone.find(home.getWindow().getDecorView(), "Got them, thanks!") != null);
        // The app's own store must have dropped the deleted message as well, not just the screen.
        assertEquals(0, count("Are you home?"));
    }

    @Test
    public void receivedAndSentMessagesAreWrittenToBothStores() throws Exception {
        Activity home = Phone.startHome();
        // A single-part 3gpp PDU from a number with no contact, delivered with the action a
        // default SMS app receives.
        Intent deliver = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .putExtra("pdus", new Object[]{pdu("+79161234567", "Parcel is here", 1, 1)})
                .putExtra("format", "3gpp");
        Phone.app().sendBroadcast(deliver);
        Phone.idleUntil(() -> row("Parcel is here") != null);
        // The received message must also land in the system store as an inbox row.
        assertEquals(1, systemRows("+79161234567", "Parcel is here", Telephony.Sms.MESSAGE_TYPE_INBOX));

        // The matched text view is a descendant of the row; climbing to the RecyclerView's direct
        // child reaches the view that handles the click.
        View courier = Phone.find(home.getWindow().getDecorView(), "courier");
        while (!(courier.getParent() instanceof RecyclerView)) courier = (View) courier.getParent();
        courier.performClick();
        Activity conv = Phone.start(shadowOf(home).getNextStartedActivity());
        // Gives any MediaPlayer the send path prepares some media info, so playback in the shadow
        // does not fail.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ((EditText) conv.findViewById(R.id.f_conv_text_input)).setText("On my way");
        // Lets the typed text reach the screen's state before Send is pressed.
        Phone.idle();
        conv.findViewById(R.id.f_conv_send).performClick();
        Phone.idleUntil(() -> row("On my way") != null);
        // The sent reply is written to the system store as a SENT row for the courier's number in
        // the format stored there.
        assertEquals(1, systemRows("+79990001122", "On my way", Telephony.Sms.MESSAGE_TYPE_SENT));
    }

    @Test
    public void trashQueriesChangeHomeAndTrashLists() throws Exception {
        Activity home = Phone.startHome();
        ((NavigationView) home.findViewById(R.id.a_home_nav)).getMenu()
                .performIdentifierAction(R.id.m_drawer_trash, 0);
        Activity trash = Phone.start(shadowOf(home).getNextStartedActivity());
        // The conversation key is the row's text field; the store methods below take sets of these
        // keys.
        Set<String> anna = Collections.singleton(row("Anna Smirnova").text);

        // prepareArchive moves to trash
        repo().prepareArchive(anna);
        // Moving to trash shows up on the already open trash screen, and the home list loses the
        // row.
        Phone.idleUntil(() -> Phone.find(trash.getWindow().getDecorView(), "Anna Smirnova") != null);
        assertNull(row("Anna Smirnova"));
        repo().prepareRestoreAll(anna);
        Phone.idleUntil(() -> Phone.find(trash.getWindow().getDecorView(), "Anna Smirnova") == null);
        assertNotNull(row("Anna Smirnova"));

        // Delete-forever is applied to a conversation that is already in trash, as the user would
        // do from the trash screen.
        repo().prepareArchive(anna);
        repo().deleteConversationsForever(anna);
        // Type 0 and a null body count every system row for each of Anna's two numbers, so this
        // waits until both are gone.
        Phone.idleUntil(() -> systemRows("+79123456789", null, 0) + systemRows("+74951234567", null, 0) == 0);
        assertEquals(0, repo().queryTrashConversations().size());
        assertNull(row("Anna Smirnova"));
        assertNull(Phone.find(trash.getWindow().getDecorView(), "Anna Smirnova"));
    }

    /**
     * Looked up on each call, so the helpers always query the repository App currently holds.
     */
    static SmsStore repo() {
        return App.getInstance().getRepository();
    }

    /** The home row whose label or newest message is the text, or null. */
    static Recipient row(String text) {
        for (Recipient r : repo().queryConversations()) {
            // label and subtitle are CharSequences, so they are compared as strings; the first
            // match in the repository's order wins.
            if (text.equals(r.label.toString()) || text.equals(r.subtitle.toString())) return r;
        }
        return null;
    }

    /**
     * Counts exact body matches across every conversation's numbers, so a message stored twice, in
     * one conversation or in two, counts twice.
     */
    static int count(String body) {
        int n = 0;
        for (Recipient r : repo().queryConversations()) {
            for (SmsItem item : repo().queryMessagesByAddresses(new HashSet<>(repo().getConversation(r.text).numbers))) {
                if (body.equals(item.body)) n++;
            }
        }
        return n;
    }

    /** Rows of the system store with the address, and the body and type unless null / 0. */
    int systemRows(String address, String body, int type) {
        // The type is inlined as a number; for example 0 gives "0 in(0, type)", true for every
        // row, while 1 gives "1 in(0, type)", true only where type is 1. Address and body go in as
        // bound arguments.
        String where = "address = ? and " + type + " in(0, type)";
        // Two query forms because a null body means any body; try-with-resources closes the cursor
        // after counting.
        try (Cursor c = body == null
                ? resolver.query(Telephony.Sms.CONTENT_URI, null, where, new String[]{address}, null)
                : resolver.query(Telephony.Sms.CONTENT_URI, null, where + " and body = ?",
                        new String[]{address, body}, null)) {
            return c.getCount();
        }
    }
}
