package su.j2e.af.component.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import su.j2e.af.func.Result;

/**
 * Routing of dialog results: a dialog hands its event to the host activity, which passes it to
 * every listener; each listener picks out its own events, e.g. by tag.
 */
public class DialogContracts {

    /**
     * Receives every dialog event of the host, not just its own; it must ignore events it does not
     * know.
     */
    public interface DialogListener {
        void onDialogEvent(Object event);
    }

    public interface DialogHost {
        void onDialogEvent(Object event);

        void showFragment(DialogFragment dialog);

        /**
         * The Result's cancel undoes the registration, e.g. when the listener's owner goes away.
         */
        Result<DialogListener> addListener(DialogListener listener);
    }

    /**
     * Base of dialog events: the tag of the dialog that sent it and the arguments given to it.
     */
    public static class DialogArgs {
        public final String sourceTag;
        public final Bundle args;

        /**
         * Either value may be null when the dialog was built without it.
         */
        public DialogArgs(String sourceTag, Bundle args) {
            this.sourceTag = sourceTag;
            this.args = args;
        }
    }
}
