/*
 * A Snackbar factory that paints every bar it creates with the value of the theme's snackBg
 * attribute.
 */
package ru.dravalia.sms.util;

import android.support.design.widget.Snackbar;
import android.view.View;

import ru.dravalia.sms.R;
import su.j2e.af.ui.SnackbarFactoryImpl;
import su.j2e.af.utils.ContextUtils;

public class SnackbarColorizer extends SnackbarFactoryImpl {

    private final int backgroundColor;

    public SnackbarColorizer(final View view) {
        super(view);
        // The colour is read once here, so theme changes made after construction are not picked
        // up.
        backgroundColor = ContextUtils.getThemeValue(view.getContext(), R.attr.snackBg);
    }

    @Override
    protected void onCreated(final Snackbar bar) {
        bar.getView().setBackgroundColor(backgroundColor);
    }

}
