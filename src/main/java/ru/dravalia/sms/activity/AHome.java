/*
 * Sets up the launcher screen: a drawer whose navigation view starts the trash or settings
 * screens, with the home fragment added into its container. openDrawer and openStorePage are the
 * SearchContract.HomeScreen callbacks. Back closes an open drawer before it leaves the screen.
 */
package ru.dravalia.sms.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;

import ru.dravalia.sms.R;
import ru.dravalia.sms.ui.home.SearchContract;

import su.j2e.af.data.prefs.PersistentCounter;
import su.j2e.af.utils.FragmentUtils;

/**
 * The launcher: the home screen inside a navigation drawer that leads to the trash and the
 * settings.
 */
public class AHome extends PermissionActivity implements SearchContract.HomeScreen {

    private DrawerLayout drawer;
    private NavigationView navigation;

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.a_home);
        drawer = findViewById(R.id.a_home_drawer);
        navigation = findViewById(R.id.a_home_nav);
        navigation.setNavigationItemSelectedListener(this::onDrawerItemSelected);

        // A recreated instance gets its fragment back from the fragment manager, and the launch
        // count is not raised again on rotation.
        if (savedInstanceState == null) {
            // Counted once per fresh start; FavoriteButton offers the rate entry past 20.
            new PersistentCounter(this, "ru.dravalia.sms.prefs.LAUNCH_COUNT", 0).nextValue();
            FragmentUtils.addFragment(this, R.id.a_home_container, new SearchContract());
        }
    }

    private boolean onDrawerItemSelected(MenuItem item) {
        // The drawer closes before the chosen screen starts, so it is shut when the user comes
        // back.
        drawer.closeDrawer(navigation);
        if (item.getItemId() == R.id.m_drawer_trash) {
            startActivity(new Intent(this, ATrash.class));
        } else if (item.getItemId() == R.id.m_drawer_settings) {
            startActivity(new Intent(this, ASettings.class));
        }
        // The entries open other screens, so none stays checked.
        return false;
    }

    @Override
    public void openDrawer() {
        drawer.openDrawer(navigation);
    }

    @Override
    public void openStorePage() {
        // The store listing is addressed by this app's own package name.
        getComponent().startIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + getPackageName())));
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the Back press; Back reaches the default handling only when the
        // drawer is closed.
        if (drawer != null && drawer.isDrawerOpen(navigation)) {
            drawer.closeDrawer(navigation);
        } else {
            super.onBackPressed();
        }
    }
}
