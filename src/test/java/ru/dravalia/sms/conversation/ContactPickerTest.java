/*
 * Drives the contact picker under Robolectric. Each test starts at the home screen and taps its
 * button to reach the picker. It then types into the toolbar search field and checks three things:
 * the contact list, the conversation screen the picker opens, and the SMS sent from there. Helpers
 * from ConversationScreenTest and Phone find rows, let frames pass and read the last sent SMS.
 * list() lets a frame pass before it returns the list, so filtered results are on screen. opened()
 * checks that the picker started something and finished itself, then starts that conversation.
 */
package ru.dravalia.sms.conversation;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.dravalia.sms.Phone;
import ru.dravalia.sms.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The contact picker, from the home screen's button. */
@RunWith(RobolectricTestRunner.class)
public class ContactPickerTest {

    /**
     * The picker screen that setUp reaches through the home screen's button.
     */
    private Activity picker;
    /**
     * The search field in the picker's toolbar, where each test types its query.
     */
    private EditText search;

    @Before
    public void setUp() throws Exception {
        // Media info is registered before any screen starts, so sounds the app plays on the way
        // are resolved.
        ConversationScreenTest.phoneSounds();
        Phone.setUp();
        Activity home = Phone.startHome();
        home.findViewById(R.id.fab).performClick();
        // The tap only records an intent on the home shadow; Phone.start turns it into the running
        // picker.
        picker = Phone.start(shadowOf(home).getNextStartedActivity());
        search = picker.findViewById(R.id.toolbar_input);
    }

    @Test
    public void searchesByNameAndPicks() throws Exception {
        // names are typed on a text keyboard
        assertEquals(InputType.TYPE_CLASS_TEXT, search.getInputType() & InputType.TYPE_MASK_CLASS);
        // Before anything is typed, the list shows every contact, Anna included.
        assertNotNull(Phone.find(list(), "Anna Smirnova"));
        // Lower-case "bor" must still match "Boris", so matching ignores case.
        search.setText("bor");
        assertNotNull(Phone.find(list(), "Boris Ivanov"));
        assertNull(Phone.find(list(), "Anna Smirnova"));
        // The row is found by its text and tapped, which hands the contact to a conversation
        // screen.
        ConversationScreenTest.row(picker, "Boris Ivanov").performClick();
        Activity conv = opened();
        assertEquals("Boris Ivanov", title(conv));
        // Boris already has messages, so the conversation opens on his history rather than an
        // empty list.
        assertNotNull(Phone.find(ConversationScreenTest.list(conv), "Got them, thanks!"));
        // a new conversation with a contact of several numbers asks for the primary one
        assertNotNull(ConversationScreenTest.latestDialog().findViewById(R.id.d_num_rv));
    }

    @Test
    public void searchesByNumberAndSendsToTypedNumber() throws Exception {
        // The picker's own button is pressed before digits are typed.
        picker.findViewById(R.id.fab).performClick();
        search.setText("+7 903 555");
        // A search by number shows its result only after queued work runs, so the test waits for
        // Boris to appear.
        Phone.idleUntil(() -> Phone.find(list(), "Boris Ivanov") != null);
        // This number belongs to no contact: Boris drops out and a "Send to" row offers the typed
        // number.
        search.setText("8 900 123-45-67");
        Phone.idle();
        assertNull(Phone.find(list(), "Boris Ivanov"));
        ConversationScreenTest.row(picker, "Send to").performClick();
        Activity conv = opened();
        assertTrue(title(conv).contains("900"));
        ConversationScreenTest.input(conv).setText("Hi");
        conv.findViewById(R.id.f_conv_send).performClick();
        // Spaces and dashes are gone from the address: "8 900 123-45-67" is sent to "89001234567".
        assertEquals("89001234567", ConversationScreenTest.lastSms(1).getDestinationAddress());
    }

    @Test
    public void doneOpensTheOnlyMatch() throws Exception {
        // A query that does not narrow to one contact starts nothing on Done.
        search.setText("+7 903");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNull(shadowOf(picker).getNextStartedActivity());
        // "anna" matches one contact, so Done opens that conversation directly.
        search.setText("anna");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Anna Smirnova", title(opened()));
    }

    private android.view.View list() {
        // The filter result reaches the list on a later frame, so one passes before the list is
        // read.
        ConversationScreenTest.frame();
        return picker.findViewById(R.id.f_contact_rv);
    }

    private Activity opened() throws Exception {
        Intent intent = shadowOf(picker).getNextStartedActivity();
        assertNotNull(intent);
        // Handing off finishes the picker, so Back from the conversation does not return to it.
        assertTrue(picker.isFinishing());
        return Phone.start(intent);
    }

    private static String title(Activity conv) {
        return ((Toolbar) conv.findViewById(R.id.toolbar)).getTitle().toString();
    }
}
