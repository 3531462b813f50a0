/*
 * Checks that with two active subscriptions the conversation screen shows a SIM chip, and that a
 * choice from its popup decides which subscription's SmsManager sends. Both subscriptions are set
 * on the shadow SubscriptionManager after Phone.setUp and before the home screen starts, so the
 * screen sees them when it opens.
 */
package ru.dravalia.sms.conversation;

import android.app.Activity;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import ru.dravalia.sms.Phone;
import ru.dravalia.sms.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** With two SIMs the SIM chip chooses which one sends. */
@RunWith(RobolectricTestRunner.class)
public class SimChoiceTest {

    @Test
    public void simChipChoosesSendingSim() throws Exception {
        ConversationScreenTest.phoneSounds();
        Phone.setUp();
        shadowOf(Phone.app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0)
                        .setCarrierName("Carrier").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1)
                        .setCarrierName("Second").buildSubscriptionInfo());
        Activity conv = ConversationScreenTest.open(Phone.startHome(), "courier");
        TextView sim = conv.findViewById(R.id.f_conv_sim_name);
        // With two SIMs the chip is on screen, naming the first subscription SIM1 to begin with.
        assertTrue(sim.isShown());
        assertEquals("SIM1", sim.getText().toString());
        conv.findViewById(R.id.f_conv_sim_layout).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup lists one item per active subscription, in the order they were set.
        assertEquals(2, menu.getMenu().size());
        MenuItem second = menu.getMenu().getItem(1);
        assertTrue(second.getTitle().toString().contains("Second"));
        // MenuItem declares no invoke method, so the item's own no-argument invoke is called by
        // reflection to act as a tap.
        second.getClass().getMethod("invoke").invoke(second);
        Phone.idle();
        // After the choice the chip names the second subscription.
        assertEquals("SIM2", sim.getText().toString());
        ConversationScreenTest.input(conv).setText("From the second SIM");
        conv.findViewById(R.id.f_conv_send).performClick();
        // The message goes through subscription 2's SmsManager.
        assertEquals("From the second SIM", ConversationScreenTest.lastSms(2).getParts().get(0));
        // Subscription 1's SmsManager recorded nothing, so the message left on the chosen SIM
        // only.
        assertNull(shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentMultipartTextMessageParams());
    }
}
