package su.j2e.af.platform.dialog.confirm;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import su.j2e.af.component.dialog.DialogContracts;

/**
 * Message dialog with up to two buttons. A click goes to the host activity, which must be a
 * DialogHost, as a ConfirmEvent. All data is kept in the arguments, so it survives recreation.
 * Create it with ConfirmDialogBuilder.
 */
public class ConfirmDialog extends AppCompatDialogFragment implements DialogInterface.OnClickListener {
    static final String ARG_TITLE = "su.j2e.af.platform.dialog.confirm.ARG_TITLE";
    static final String ARG_MESSAGE = "su.j2e.af.platform.dialog.confirm.ARG_MESSAGE";
    static final String ARG_POSITIVE = "su.j2e.af.platform.dialog.confirm.ARG_POSITIVE";
    static final String ARG_NEGATIVE = "su.j2e.af.platform.dialog.confirm.ARG_NEGATIVE";
    static final String ARG_SOURCE_TAG = "su.j2e.af.platform.dialog.confirm.ARG_SOURCE_TAG";
    static final String ARG_ARGS = "su.j2e.af.platform.dialog.confirm.ARG_ARGS";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Everything is read from the arguments, so a dialog recreated by the system looks the
        // same.
        final Bundle arguments = getArguments();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(arguments.getCharSequence(ARG_TITLE))
                .setMessage(arguments.getCharSequence(ARG_MESSAGE))
                .setPositiveButton(arguments.getCharSequence(ARG_POSITIVE), this);
        // The negative button is shown only when it has a text.
        if (arguments.getCharSequence(ARG_NEGATIVE) != null) {
            builder.setNegativeButton(arguments.getCharSequence(ARG_NEGATIVE), this);
        }
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final Bundle arguments = getArguments();
        ((DialogContracts.DialogHost) getActivity()).onDialogEvent(
                new ConfirmEvent(arguments.getString(ARG_SOURCE_TAG), which, arguments.getBundle(ARG_ARGS)));
    }
}
