/*
 * Opens one conversation in a ConversationFragment over the whole screen, from this app's own
 * intents or from another app's intent that carries a number in its data URI. Every factory goes
 * through createConvIntent, and initContent reads the same extras back. The data URI is read only
 * when the key extra is absent, and the number in it is turned into a key the same way
 * createIntentForNumber does it.
 */
package ru.dravalia.sms.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.dravalia.sms.conversation.ConversationFragment;
import ru.dravalia.sms.data.route.MessageDatabase;

import su.j2e.af.platform.phone.PhoneUtils;
import su.j2e.af.utils.FragmentUtils;

/**
 * Hosts one conversation. Also serves SENDTO sms:/smsto: intents from other apps, taking the
 * number from the data URI and the text from "sms_body".
 */
public class AConv extends PermissionActivity {

    private static final String EXTRA_PREFIX = AConv.class.getName();
    private static final String EXTRA_KEY = EXTRA_PREFIX + ".EXTRA_KEY";
    private static final String EXTRA_BODY = EXTRA_PREFIX + ".EXTRA_BODY";
    private static final String EXTRA_MSG_ID = EXTRA_PREFIX + ".EXTRA_MSG_ID";
    private static final String EXTRA_NEW_CONV = EXTRA_PREFIX + ".EXTRA_NEW_CONV";

    public static Intent createIntent(Context context, String conversationKey) {
        return createConvIntent(context, conversationKey, null, -1, false);
    }

    /**
     * A messageId of -1 scrolls to no message; newConv opens the number picker for a contact with
     * several numbers.
     */
    public static Intent createConvIntent(Context context, String conversationKey, String body,
                                          long messageId, boolean newConv) {
        return new Intent(context, AConv.class)
                .putExtra(EXTRA_KEY, conversationKey)
                .putExtra(EXTRA_BODY, body)
                .putExtra(EXTRA_MSG_ID, messageId)
                .putExtra(EXTRA_NEW_CONV, newConv);
    }

    public static Intent createIntentForNumber(Context context, String number, String body) {
        return createConvIntent(context, numberKey(number), body, -1, false);
    }

    /**
     * The key comes from the normalized number with a null first argument; both
     * createIntentForNumber and external sms:/smsto: intents use this path.
     */
    private static String numberKey(String number) {
        return MessageDatabase.conversationKey(null, PhoneUtils.normalizeNumber(number));
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            String key = intent.getStringExtra(EXTRA_KEY);
            String body = intent.getStringExtra(EXTRA_BODY);
            // For an intent such as sms:5551234 the scheme-specific part is 5551234, and the text
            // comes from the "sms_body" extra instead of EXTRA_BODY.
            if (key == null && intent.getData() != null) {
                key = numberKey(intent.getData().getSchemeSpecificPart());
                body = intent.getStringExtra("sms_body");
            }
            // The defaults match createIntent: -1 for no message to scroll to, false for not a new
            // conversation.
            FragmentUtils.addFragment(this, android.R.id.content,
                    FragmentUtils.withArguments(new ConversationFragment(),
                            ConversationFragment.createArguments(key, body,
                                    intent.getLongExtra(EXTRA_MSG_ID, -1),
                                    intent.getBooleanExtra(EXTRA_NEW_CONV, false))));
        }
    }
}
