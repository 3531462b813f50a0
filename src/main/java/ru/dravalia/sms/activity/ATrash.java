/*
 * Shows the trash list over the whole screen, in the look that TrashThemeActivity gives. The
 * fragment is added only on a fresh start.
 */
package ru.dravalia.sms.activity;

import android.os.Bundle;

import ru.dravalia.sms.trash.TrashFragment;

import su.j2e.af.utils.FragmentUtils;

/**
 * Hosts the trash list in the trash theme.
 */
public class ATrash extends TrashThemeActivity {

    @Override
    protected void initContent(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            FragmentUtils.addFragment(this, android.R.id.content, new TrashFragment());
        }
    }
}
