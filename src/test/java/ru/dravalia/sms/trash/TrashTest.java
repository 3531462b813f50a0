/*
 * Drives the trash screens through the app's own UI under Robolectric, starting each test from a
 * fresh home screen plus one long conversation added in setUp. Conversations reach the trash only
 * through trashFromHome, which long presses home rows and taps the selection toolbar's trash item.
 * openTrash then starts a new trash list from the drawer, so each call shows the state at that
 * moment. The row, tapMenu and confirm helpers idle the main looper after acting, and work that
 * finishes later is awaited with Phone.idleUntil before another screen is checked.
 */
package ru.dravalia.sms.trash;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.dravalia.sms.Phone;
import ru.dravalia.sms.R;
import ru.dravalia.sms.activity.ATrash;
import ru.dravalia.sms.activity.ATrashConv;
import ru.dravalia.stub.PhoneDataLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The trash as a user runs it: conversations moved to trash from home, the drawer's
 * trash list, restore with undo, delete for good, the trashed conversation screen and a search
 * hit in trash.
 */
@RunWith(RobolectricTestRunner.class)
public class TrashTest {

    /**
     * The home screen started in setUp and used by every helper; it stays alive while trash
     * screens are open, so asserts can check home after a restore or undo.
     */
    private Activity home;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        // an old conversation longer than the screen
        for (int i = 0; i < 25; i++) {
            // Each message is dated 30 days back (86_400_000 ms is a day) less i ms, so notice 0
            // has the latest time and notice 24 the earliest; all 25 share the INFO sender.
            PhoneDataLoader.addSms(Phone.app().getContentResolver(), true, true,
                    System.currentTimeMillis() - 86_400_000L * 30 - i, "INFO", "notice " + i);
        }
        home = Phone.startHome();
    }

    // The drawer's trash entry lists trashed conversations, last trashed first, in the trash theme
    @Test
    public void drawerOpensTrashListLastTrashedFirst() throws Exception {
        Activity trash = openTrash();
        assertTrue(trash instanceof ATrash);
        // An empty trash shows the same empty text as home, and the toolbar background must be a
        // plain ColorDrawable in the trash colour, or the cast fails.
        assertNotNull(Phone.find(root(trash), trash.getString(R.string.home_empty)));
        assertEquals(trash.getColor(R.color.trash_primary),
                ((ColorDrawable) trash.findViewById(R.id.toolbar).getBackground()).getColor());

        trashFromHome("Anna Smirnova");
        // Keeps the two trash moments apart, so the last-trashed-first order asserted below is not
        // a tie.
        Thread.sleep(5);
        trashFromHome("Boris Ivanov");
        assertNull(Phone.find(root(home), "Anna Smirnova"));

        // Opened again after the moves; exactly two rows must be laid out, child 0 being the top
        // one.
        trash = openTrash();
        RecyclerView list = trash.findViewById(R.id.z_conv_list_rv);
        assertEquals(2, list.getChildCount());
        assertNotNull(Phone.find(list.getChildAt(0), "Boris Ivanov"));
        assertNotNull(Phone.find(list.getChildAt(1), "Anna Smirnova"));
        assertNull(Phone.find(root(trash), trash.getString(R.string.home_empty)));
    }

    // Tap opens the conversation; long press and select all; restore, undo puts back in trash
    @Test
    public void trashListOpensSelectsAndRestoresWithUndo() throws Exception {
        trashFromHome("Anna Smirnova", "Boris Ivanov");
        Activity trash = openTrash();

        row(trash, "Anna Smirnova").performClick();
        // The intent is only read, not started, so the test goes on with the trash list in front.
        Intent opened = shadowOf(trash).getNextStartedActivity();
        assertEquals(ATrashConv.class.getName(), opened.getComponent().getClassName());

        row(trash, "Anna Smirnova").performLongClick();
        tapMenu(trash, R.id.sec_toolbar, R.id.m_sel_all);
        // The long press selects Anna and select all adds Boris, so the selection toolbar's title
        // counts 2.
        assertEquals("2", ((Toolbar) trash.findViewById(R.id.sec_toolbar)).getTitle().toString());
        tapMenu(trash, R.id.sec_toolbar, R.id.m_trash_sel_restore);
        // Restore ends after the tap returns, so the test waits for home to show both names before
        // checking that the trash list is empty.
        Phone.idleUntil(() -> Phone.find(root(home), "Anna Smirnova") != null
                && Phone.find(root(home), "Boris Ivanov") != null);
        assertNotNull(Phone.find(root(trash), trash.getString(R.string.home_empty)));

        // Undo puts both back in the trash; Boris reappearing there is awaited, then Anna must be
        // gone from home.
        Phone.find(root(trash), trash.getString(R.string.undo)).performClick();
        Phone.idleUntil(() -> Phone.find(root(trash), "Boris Ivanov") != null);
        assertNull(Phone.find(root(home), "Anna Smirnova"));
    }

    // Delete selected and delete all ask first, then delete for good
    @Test
    public void trashListDeletesForGoodAfterConfirmation() throws Exception {
        trashFromHome("Anna Smirnova", "Boris Ivanov", "the courier");
        Activity trash = openTrash();

        row(trash, "Anna Smirnova").performLongClick();
        tapMenu(trash, R.id.sec_toolbar, R.id.m_trash_sel_del);
        // Cancelling keeps the row and the selection: the second tap on the delete item works
        // without a new long press.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(Phone.find(root(trash), "Anna Smirnova"));
        tapMenu(trash, R.id.sec_toolbar, R.id.m_trash_sel_del);
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertNull(Phone.find(root(trash), "Anna Smirnova"));
        assertNotNull(Phone.find(root(trash), "Boris Ivanov"));

        // Delete all sits on the main toolbar, not the selection one, and removes the two rows
        // left; unlike restore, none of the three names returns to home.
        tapMenu(trash, R.id.toolbar, R.id.m_trash_del_all);
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(Phone.find(root(trash), trash.getString(R.string.home_empty)));
        assertNull(Phone.find(root(home), "Anna Smirnova"));
        assertNull(Phone.find(root(home), "Boris Ivanov"));
        assertNull(Phone.find(root(home), "the courier"));
    }

    // The trashed conversation shows its messages; restore (with undo) and delete selected ones
    @Test
    public void trashedConversationRestoresAndDeletesMessages() throws Exception {
        trashFromHome("Boris Ivanov");
        Activity trash = openTrash();
        row(trash, "Boris Ivanov").performClick();
        Activity conv = Phone.start(shadowOf(trash).getNextStartedActivity());
        assertNotNull(Phone.find(root(conv), "I left the keys with the neighbours."));
        assertNotNull(Phone.find(root(conv), "Got them, thanks!"));

        row(conv, "Got them, thanks!").performLongClick();
        // Restoring one message puts it on home and takes it off this screen; undo brings it back
        // here, and Boris leaves home again.
        tapMenu(conv, R.id.sec_toolbar, R.id.m_trash_conv_restore);
        Phone.idleUntil(() -> Phone.find(root(home), "Got them, thanks!") != null);
        assertNull(Phone.find(root(conv), "Got them, thanks!"));
        Phone.find(root(conv), conv.getString(R.string.undo)).performClick();
        Phone.idleUntil(() -> Phone.find(root(conv), "Got them, thanks!") != null);
        assertNull(Phone.find(root(home), "Boris Ivanov"));

        row(conv, "I left the keys").performLongClick();
        tapMenu(conv, R.id.sec_toolbar, R.id.m_trash_conv_delete);
        // With one message still left, the conversation stays in the trash list; deleting the last
        // one below finishes this screen and empties the list.
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertNull(Phone.find(root(conv), "I left the keys"));
        assertNotNull(Phone.find(root(trash), "Boris Ivanov"));

        row(conv, "Got them, thanks!").performLongClick();
        tapMenu(conv, R.id.sec_toolbar, R.id.m_trash_conv_delete);
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertTrue(conv.isFinishing());
        assertNotNull(Phone.find(root(trash), trash.getString(R.string.home_empty)));
    }

    // A home search hit on a trashed message opens the trashed conversation at that message
    @Test
    public void searchHitInTrashOpensTrashedConversationAtIt() throws Exception {
        // Select all then trash moves every home conversation, the INFO one included, so the
        // search hit is a trashed message.
        row(home, "Anna Smirnova").performLongClick();
        tapMenu(home, R.id.sec_toolbar, R.id.m_sel_all);
        tapMenu(home, R.id.sec_toolbar, R.id.m_home_sel_trash);
        tapMenu(home, R.id.toolbar, R.id.m_home_search);
        ((EditText) home.findViewById(R.id.f_home_search_input)).setText("tice 24");
        row(home, "notice 24").performClick();

        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(ATrashConv.class.getName(), opened.getComponent().getClassName());
        Activity conv = Phone.start(opened);
        // Gives the conversation screen time to position itself; since 25 rows are longer than the
        // screen, seeing notice 24 but not notice 0 shows it opened at the hit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertNotNull(Phone.find(root(conv), "notice 24"));
        assertNull(Phone.find(root(conv), "notice 0"));
    }

    // moving to trash from home is undone from its snackbar
    @Test
    public void homeUndoTakesConversationOutOfTrash() throws Exception {
        trashFromHome("Anna Smirnova");
        Phone.find(root(home), home.getString(R.string.undo)).performClick();
        Phone.idleUntil(() -> Phone.find(root(home), "Anna Smirnova") != null);
        assertNotNull(Phone.find(root(openTrash()), home.getString(R.string.home_empty)));
    }

    // back in the trash list first clears the selection, then closes the list
    @Test
    public void trashListBackClearsSelectionFirst() throws Exception {
        trashFromHome("Anna Smirnova");
        Activity trash = openTrash();
        row(trash, "Anna Smirnova").performLongClick();
        Phone.idle();
        trash.onBackPressed();
        assertFalse(trash.isFinishing());
        assertEquals(View.GONE, trash.findViewById(R.id.sec_toolbar).getVisibility());
        trash.onBackPressed();
        assertTrue(trash.isFinishing());
    }

    /**
     * The decor view covers the whole window, so searches also reach snackbars such as the undo
     * action.
     */
    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The list row that shows the text, as the user taps it. */
    private static View row(Activity activity, String text) {
        // a frame passes between two taps, so the list lays out what the last one changed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Phone.find gives null for absent text, so a missing text fails here with a
        // NullPointerException on getParent.
        View view = Phone.find(root(activity), text);
        // Climbs from the matched text view to the child whose parent is the RecyclerView, so
        // clicks and long presses act on the whole row.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static void tapMenu(Activity activity, int toolbarId, int itemId) {
        Toolbar toolbar = activity.findViewById(toolbarId);
        // performIdentifierAction returns false when the id is not found or not handled, so a
        // missing menu entry fails here; the idle then runs work the tap posted.
        assertTrue(toolbar.getMenu().performIdentifierAction(itemId, 0));
        Phone.idle();
    }

    private static void confirm(int which) {
        // Takes the most recent dialog; it must be an AlertDialog still showing, and which is a
        // DialogInterface button constant.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(which).performClick();
        Phone.idle();
    }

    /** The home UI's own selection action: long press the rows, then "move to trash". */
    private void trashFromHome(String... names) {
        // The first long press starts the selection and each further one adds its row, so one tap
        // below trashes every name.
        for (String name : names) {
            row(home, name).performLongClick();
        }
        tapMenu(home, R.id.sec_toolbar, R.id.m_home_sel_trash);
    }

    private Activity openTrash() throws Exception {
        NavigationView navigation = home.findViewById(R.id.a_home_nav);
        // Fires the drawer's trash item without opening the drawer, then starts the intent home
        // recorded, so each call returns a new trash activity.
        navigation.getMenu().performIdentifierAction(R.id.m_drawer_trash, 0);
        return Phone.start(shadowOf(home).getNextStartedActivity());
    }
}
