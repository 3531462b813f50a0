package su.j2e.af.platform.dialog.list;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import java.util.List;

import su.j2e.af.component.dialog.DialogContracts;

/**
 * Pick-one list dialog. The picked item goes to the host activity, which must be a DialogHost, as
 * a ListItemEvent. Items and tag are kept in the arguments, so they survive recreation. Create it
 * with ListDialogBuilder.
 */
public class ListDialog extends AppCompatDialogFragment implements DialogInterface.OnClickListener {
    static final String ARG_ITEMS = "su.j2e.af.platform.dialog.list.ARG_ITEMS";
    static final String ARG_TAG = "su.j2e.af.platform.dialog.list.ARG_TAG";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // setItemsList must have been called; without it items is null here.
        final List<String> items = getArguments().getStringArrayList(ARG_ITEMS);
        return new AlertDialog.Builder(getActivity())
                .setItems(items.toArray(new CharSequence[items.size()]), this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final Bundle arguments = getArguments();
        ((DialogContracts.DialogHost) getActivity()).onDialogEvent(
                new ListItemEvent(arguments.getString(ARG_TAG), arguments.getStringArrayList(ARG_ITEMS).get(which)));
    }
}
