package h7tmp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephony;

import java.lang.reflect.Field;

import ru.dravalia.sms.R;
import ru.dravalia.sms.activity.AContacts;
import ru.dravalia.sms.activity.AConv;
import ru.dravalia.sms.activity.AReply;
import ru.dravalia.sms.app.App;
import ru.dravalia.stub.ContactsProviderStub;
import ru.dravalia.stub.PhoneDataLoader;
import ru.dravalia.stub.SmsProviderStub;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class H7CheckTest {

    Application ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        shadowOf(ctx).grantPermissions(App.requiredPermissions);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(ctx.getPackageName());
        SubscriptionInfo sim = ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                .setId(1).setSimSlotIndex(0).setCarrierName("Carrier").buildSubscriptionInfo();
        shadowOf(ctx.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(java.util.Collections.singletonList(sim));
        Robolectric.setupContentProvider(SmsProviderStub.class, SmsProviderStub.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        PhoneDataLoader.load(ctx.getContentResolver());
        App.getInstance().initServices();
        idle();
    }

    void idle() throws Exception {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            CharSequence h = ((TextView) view).getHint();
            if ((t != null && t.length() > 0) || h != null) System.out.println(indent + view.getClass().getSimpleName() + ": " + t + (h != null ? " [hint " + h + "]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + " ");
        }
    }

    @Test
    public void conversation() throws Exception {
        ActivityController<AConv> c = Robolectric.buildActivity(AConv.class,
                AConv.createIntentForNumber(ctx, "+7 999 000-11-22", null)).setup();
        idle();
        Activity a = c.get();
        System.out.println("== AConv");
        print(a.getWindow().getDecorView(), "");
        RecyclerView rv = a.findViewById(R.id.z_msg_list_rv);
        System.out.println("rows: " + rv.getAdapter().getItemCount());
        EditText in = a.findViewById(R.id.f_conv_text_input);
        in.setText("On my way");
        idle();
        View send = a.findViewById(R.id.f_conv_send);
        System.out.println("send enabled: " + send.isEnabled());
        send.performClick();
        idle();
        System.out.println("sent: " + shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
        System.out.println("rows after: " + rv.getAdapter().getItemCount() + " input='" + in.getText() + "'");
        print(a.getWindow().getDecorView(), "");
        c.pause().stop().destroy();
    }

    @Test
    public void sendTo() throws Exception {
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+79035550102")).putExtra("sms_body", "hello there");
        i.setClass(ctx, AConv.class);
        ActivityController<AConv> c = Robolectric.buildActivity(AConv.class, i).setup();
        idle();
        System.out.println("== SENDTO");
        print(c.get().getWindow().getDecorView(), "");
    }

    @Test
    public void contacts() throws Exception {
        ActivityController<AContacts> c = Robolectric.buildActivity(AContacts.class, AContacts.createIntent(ctx, "Bor")).setup();
        idle();
        System.out.println("== AContacts");
        print(c.get().getWindow().getDecorView(), "");
        EditText in = c.get().findViewById(R.id.toolbar_input);
        in.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        idle();
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        System.out.println("next: " + next + " finishing=" + c.get().isFinishing());
        if (next != null) {
            ActivityController<AConv> cc = Robolectric.buildActivity(AConv.class, next).setup();
            idle();
            print(cc.get().getWindow().getDecorView(), "");
            System.out.println("dialogs: " + cc.get().getSupportFragmentManager().getFragments());
        }
    }

    @Test
    public void reply() throws Exception {
        ActivityController<AReply> c = Robolectric.buildActivity(AReply.class, AReply.createIntent(ctx, "{|key|}+79990001122", "+79990001122")).setup();
        idle();
        System.out.println("== AReply title=" + c.get().getTitle());
        print(c.get().getWindow().getDecorView(), "");
        ViewGroup root = (ViewGroup) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) root.getChildAt(0)).setText("ok, coming");
        ((Button) root.getChildAt(1)).performClick();
        idle();
        System.out.println("sent: " + shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams() + " finishing=" + c.get().isFinishing());
    }

    @Test
    public void filterWiped() throws Exception {
        ActivityController<AConv> a = Robolectric.buildActivity(AConv.class,
                AConv.createIntentForNumber(ctx, "+79990001122", null)).setup();
        idle();
        Object store = App.getInstance().getRepository();
        Field f = store.getClass().getDeclaredField("filter");
        f.setAccessible(true);
        System.out.println("filter with A open: " + f.get(store));
        a.pause();
        ActivityController<AConv> b = Robolectric.buildActivity(AConv.class,
                AConv.createIntentForNumber(ctx, "+79035550102", null)).create().start().postCreate(null).resume().visible();
        System.out.println("filter after B start: " + f.get(store));
        a.stop();
        System.out.println("filter after A stop (B open): " + f.get(store));
    }
}
