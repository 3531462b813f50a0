/*
 * Turns string resources or plain text into snackbars anchored to one view and shows them at once,
 * so every create method returns a snackbar already on screen. Resource variants resolve the text
 * through the view's context and hand it to the text variants. The text variants call the
 * onCreated hook just before show.
 */
package su.j2e.af.ui;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.view.View;

public class SnackbarFactoryImpl implements SnackbarFactory {
    private View view;
    private Context context;

    public SnackbarFactoryImpl(View view) {
        this.view = view;
        context = this.view.getContext();
    }

    @Override
    public Snackbar create(int text) {
        return createFromRes(text, false);
    }

    public Snackbar createFromText(String text, boolean longDuration) {
        Snackbar snackbar = Snackbar.make(view, text, longDuration ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT);
        onCreated(snackbar);
        snackbar.show();
        return snackbar;
    }

    public Snackbar createFromRes(int text, boolean longDuration) {
        return createFromText(context.getString(text), longDuration);
    }

    @Override
    public Snackbar createWithAction(int text, int action, Runnable consumer) {
        // The interface's action snackbar always passes longDuration true, so it shows for
        // LENGTH_LONG.
        return createWithActionRes(text, context.getString(action), consumer, true);
    }

    public Snackbar createWithActionText(String text, String action, final Runnable consumer, boolean longDuration) {
        Snackbar snackbar = Snackbar
                .make(view, text, longDuration ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE)
                .setAction(action, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        consumer.run();
                    }
                });
        onCreated(snackbar);
        snackbar.show();
        return snackbar;
    }

    /**
     * @return snackbar already shown
     */
    public Snackbar createWithActionRes(int text, String action, Runnable consumer, boolean longDuration) {
        return createWithActionText(context.getString(text), action, consumer, longDuration);
    }

    /**
     * Empty hook that lets subclasses adjust each snackbar before it is shown.
     */
    protected void onCreated(Snackbar snackbar) {

    }
}
