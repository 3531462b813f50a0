/*
 * Opens one trashed conversation. The conversation key and a message id travel as intent extras,
 * and initContent hands them to an AddressFragment, built with
 * ConversationFragment.createArguments so the arguments have the layout the fragment's base class
 * reads.
 */
package ru.dravalia.sms.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.dravalia.sms.chat.ConversationFragment;
import ru.dravalia.sms.chat.address.AddressFragment;

import su.j2e.af.utils.FragmentUtils;

/**
 * Hosts one trashed conversation in the trash theme.
 */
public class ATrashConv extends TrashThemeActivity {

    private static final String EXTRA_PREFIX = ATrashConv.class.getName();
    private static final String EXTRA_KEY = EXTRA_PREFIX + ".EXTRA_KEY";
    private static final String EXTRA_MSG_ID = EXTRA_PREFIX + ".EXTRA_MSG_ID";

    /**
     * A messageId of -1 scrolls to no message.
     */
    public static Intent createIntent(Context context, String conversationKey, long messageId) {
        return new Intent(context, ATrashConv.class)
                .putExtra(EXTRA_KEY, conversationKey)
                .putExtra(EXTRA_MSG_ID, messageId);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // After recreation the fragment manager restores the fragment, so it is added only on a
        // fresh start.
        if (savedInstanceState == null) {
            FragmentUtils.addFragment(this, android.R.id.content,
                    FragmentUtils.withArguments(new AddressFragment(),
                            ConversationFragment.createArguments(getIntent().getStringExtra(EXTRA_KEY),
                                    getIntent().getLongExtra(EXTRA_MSG_ID, -1))));
        }
    }
}
