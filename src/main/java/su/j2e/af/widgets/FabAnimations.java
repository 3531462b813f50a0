/*
 * Static helpers that show, hide and swap floating action buttons. A swap hides one button and
 * shows the other only after the hide has finished.
 */
package su.j2e.af.widgets;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.support.v4.view.ViewCompat;
import android.view.View;

public interface FabAnimations {


    class FabAnimator {
        @SuppressLint("NewApi")
        public static void showWithAnimation(final FloatingActionButton fab) {
            // Laid-out buttons and old APIs use the built-in show; otherwise a manual
            // scale-and-fade-in is run from a hidden state.
            if (ViewCompat.isLaidOut(fab) || Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                fab.show();
            } else {
                // Cancels any running animation so it does not fight the new one.
                fab.animate().cancel();
                fab.setScaleX(0f);
                fab.setScaleY(0f);
                fab.setAlpha(0f);
                // Scale and alpha are zeroed before the view becomes visible, so it never appears
                // at full size first.
                fab.setVisibility(View.VISIBLE);
                fab.animate()
                        .setDuration(200L)
                        .scaleX(1f)
                        .scaleY(1f)
                        .alpha(1f)
                        .setInterpolator(new LinearOutSlowInInterpolator());
            }
        }

        /**
         * Varargs; with no arguments nothing happens.
         */
        public static void hideAll(final FloatingActionButton... fabs) {
            for (FloatingActionButton fab : fabs) {
                fab.hide();
            }
        }

        public static void switchButton(final FloatingActionButton toHide, final FloatingActionButton toShow) {
            // When toHide is already hidden, toShow is shown at once instead of waiting for an
            // onHidden callback.
            if (toHide.isShown()) {
                toHide.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                    @Override
                    public void onHidden(FloatingActionButton hiddenFab) {
                        showWithAnimation(toShow);
                    }
                });
            } else {
                showWithAnimation(toShow);
            }
        }

        public static void setShown(final FloatingActionButton fab, boolean shown) {
            if (shown) {
                fab.show();
            } else {
                fab.hide();
            }
        }
    }
}
