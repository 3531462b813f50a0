/*
 * Shows the contact picker over the whole screen and turns a pick into a new conversation screen.
 * The intent's filter extra becomes ContactFragment's argument. The fragment reports the picked
 * key through openConversation, which starts AConv with newConv set and then finishes this
 * activity, so Back from the conversation skips the picker.
 */
package ru.dravalia.sms.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.dravalia.sms.chat.contact.ContactFragment;

import su.j2e.af.utils.FragmentUtils;

/**
 * The contact picker: a pick opens that conversation as a new one and closes the picker.
 */
public class AContacts extends PermissionActivity implements ContactFragment.Listener {

    private static final String EXTRA_FILTER = AContacts.class.getName() + ".EXTRA_FILTER";

    public static Intent createIntent(Context context, String filter) {
        return new Intent(context, AContacts.class).putExtra(EXTRA_FILTER, filter);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // A restored instance gets its fragment back from the fragment manager, so adding it again
        // would stack a second picker.
        if (savedInstanceState == null) {
            FragmentUtils.addFragment(this, android.R.id.content,
                    FragmentUtils.withArguments(new ContactFragment(),
                            ContactFragment.newArguments(getIntent().getStringExtra(EXTRA_FILTER))));
        }
    }

    @Override
    public void openConversation(String key) {
        startActivity(AConv.createConvIntent(this, key, null, -1, true));
        finish();
    }
}
