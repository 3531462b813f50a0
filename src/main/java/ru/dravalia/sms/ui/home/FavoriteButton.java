/*
 * Decides whether to offer the rate prompt, and handles the answer. On construction, stored
 * preferences are checked. If the user has not rated yet and the launch count is above 20, the
 * menu item is enabled and the button opens RateDialog; otherwise the item is disabled. The heart
 * pulses until the user opens the dialog once. Each dialog button sends a RateEvent with a choice
 * code to the activity, and the listener registered here handles it. "Rate" and "never" both mark
 * the prompt as done and disable the item, "rate" also runs the favorite callback, and "later"
 * leaves everything unchanged.
 */
package ru.dravalia.sms.ui.home;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;

import ru.dravalia.sms.R;

import su.j2e.af.app.FragmentHost;
import su.j2e.af.component.dialog.DialogContracts;
import su.j2e.af.data.prefs.PreferenceStore;
import su.j2e.af.data.prefs.PreferenceStoreImpl;
import su.j2e.af.utils.ViewUtils;

/**
 * Helper class for displaying the rate dialog and menu item
 */
public class FavoriteButton implements DialogContracts.DialogListener {

    private final View button;
    private final MenuItem favoriteItem;
    private final PreferenceStore prefs;

    public FavoriteButton(View button, MenuItem favoriteItem, FragmentHost host, Runnable favorite) {
        this.favoriteItem = favoriteItem;
        this.button = button;
        // Preferences are read from the button's context, so all the flags below share one store.
        prefs = new PreferenceStoreImpl(button.getContext());

        if (shouldShowRate()) {
            ViewUtils.setItemEnabled(favoriteItem, true);
            button.setOnClickListener(v -> onClick(host, v));
            if (shouldPulse()) {
                // The pulse only calls attention before the first visit, because opening the
                // dialog sets RATE_SEEN.
                button.startAnimation(AnimationUtils.loadAnimation(button.getContext(), R.anim.heart_pulse));
            }
        } else {
            ViewUtils.setItemEnabled(favoriteItem, false);
        }

        // subscribe to rate dialog events
        host.cancelOnDestroy(host.getHostActivity().addListener(e -> onResult(favorite, e)));
    }

    private void onClick(FragmentHost host, View v) {
        markRateSeen();
        // The animation stops as soon as the dialog is opened, to match the RATE_SEEN flag just
        // written.
        button.clearAnimation();
        host.getHostActivity().showFragment(new RateDialog());
    }

    private void onResult(Runnable favorite, Object e) {
        // The activity listener receives any event object, so everything that is not a rate answer
        // is ignored.
        if (!(e instanceof RateDialog.RateEvent)) {
            return;
        }

        int result = ((RateDialog.RateEvent) e).choice;
        // Choice 2 ("later") falls through untouched, so the prompt stays available on the next
        // launch.
        if (result == 1 || result == 0) {
            markRated();
            ViewUtils.setItemEnabled(favoriteItem, false);
            if (result == 0) {
                favorite.run();
            }
        }
    }

    private boolean shouldShowRate() {
        // The launch count must exceed 20, not equal it: 21 launches shows the prompt and 20 does
        // not.
        return !prefs.getPreferences().getBoolean("ru._1ux.af.RATE_HELPER_ALREADY_RATE", false)
                && prefs.getPreferences().getInt("ru.dravalia.sms.prefs.LAUNCH_COUNT", 0) > 20;
    }

    private boolean shouldPulse() {
        return !prefs.getPreferences().getBoolean("ru.dravalia.sms.prefs.RATE_SEEN", false);
    }

    private void markRated() {
        prefs.putBoolean("ru._1ux.af.RATE_HELPER_ALREADY_RATE", true);
    }

    private void markRateSeen() {
        prefs.putBoolean("ru.dravalia.sms.prefs.RATE_SEEN", true);
    }

    @Override
    public void onDialogEvent(Object event) {

    }

    public static class RateDialog extends AppCompatDialogFragment {

        static class RateEvent {

            // 0 - rate, 1 - never, 2 - later
            final int choice;

            public RateEvent(int choice) {
                this.choice = choice;
            }

        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getContext())
                    .setView(buildView())
                    .create();
        }

        private View buildView() {
            View rateView = LayoutInflater.from(getContext()).inflate(R.layout.d_rate, null, false);
            // Each button is tied to the choice code that it reports, as listed in RateEvent.
            bindButton(rateView.findViewById(R.id.d_rate_later_btn), 2);
            bindButton(rateView.findViewById(R.id.d_rate_main_btn), 0);
            // the heart acts like the main button
            bindButton(rateView.findViewById(R.id.d_rate_heart), 0);
            bindButton(rateView.findViewById(R.id.d_rate_never_btn), 1);
            return rateView;
        }

        private void bindButton(View btn, int event) {
            btn.setOnClickListener(v -> onButtonClick(event, v));
        }

        private void onButtonClick(int event, View v) {
            // The hosting activity must implement DialogHost, because the cast is unchecked.
            DialogContracts.DialogHost dialogHost = (DialogContracts.DialogHost) getActivity();
            dialogHost.onDialogEvent(new RateEvent(event));
            // The dialog closes after reporting, so each answer is sent once.
            dismiss();
        }

    }

}
