/*
 * Builds snackbars from string resources, with or without an action button.
 */
package su.j2e.af.ui;

import android.support.design.widget.Snackbar;

public interface SnackbarFactory {
    Snackbar create(int text);

    Snackbar createWithAction(int text, int action, Runnable consumer);
}
