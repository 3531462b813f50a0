/*
 * Collects the items and tag into a Bundle, and createFragment sets that Bundle as a new
 * ListDialog's arguments. Each setter returns the builder, so calls can be chained.
 */
package su.j2e.af.platform.dialog.list;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class ListDialogBuilder {
    private final Bundle arguments = new Bundle();

    public ListDialogBuilder(Context context) {
    }

    /**
     * Copies the items into an ArrayList, which the Bundle requires. ListDialog reads this list
     * without a null check, so call this before the dialog is shown.
     */
    public ListDialogBuilder setItemsList(List<String> items) {
        arguments.putStringArrayList(ListDialog.ARG_ITEMS, new ArrayList<>(items));
        return this;
    }

    /**
     * The tag comes back in the ListItemEvent.
     */
    public ListDialogBuilder setTag(String tag) {
        arguments.putString(ListDialog.ARG_TAG, tag);
        return this;
    }

    public ListDialog createFragment() {
        final ListDialog dialog = new ListDialog();
        dialog.setArguments(arguments);
        return dialog;
    }
}
