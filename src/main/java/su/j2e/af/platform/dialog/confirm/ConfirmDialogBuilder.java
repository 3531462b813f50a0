package su.j2e.af.platform.dialog.confirm;

import android.content.Context;
import android.os.Bundle;

/**
 * Builds a ConfirmDialog. Texts given as resources are read at once; without a positive text the
 * button says OK.
 */
public class ConfirmDialogBuilder {
    private final Context context;
    private final Bundle arguments = new Bundle();

    public ConfirmDialogBuilder(Context context) {
        this.context = context;
        // Set first so that setPositiveTextRes, called later, replaces it.
        arguments.putCharSequence(ConfirmDialog.ARG_POSITIVE, context.getString(android.R.string.ok));
    }

    public ConfirmDialogBuilder setTitleRes(int title) {
        // Without this call the arguments hold no title and the dialog shows none.
        arguments.putCharSequence(ConfirmDialog.ARG_TITLE, context.getString(title));
        return this;
    }

    public ConfirmDialogBuilder setMessageRes(int message) {
        return setMessage(context.getString(message));
    }

    public ConfirmDialogBuilder setMessage(String message) {
        // A null message leaves the dialog without a message.
        arguments.putCharSequence(ConfirmDialog.ARG_MESSAGE, message);
        return this;
    }

    public ConfirmDialogBuilder setPositiveTextRes(int text) {
        arguments.putCharSequence(ConfirmDialog.ARG_POSITIVE, context.getString(text));
        return this;
    }

    public ConfirmDialogBuilder setNegativeTextRes(int text) {
        arguments.putCharSequence(ConfirmDialog.ARG_NEGATIVE, context.getString(text));
        return this;
    }

    /**
     * The tag comes back in each ConfirmEvent, so listeners can tell their dialog's events.
     */
    public ConfirmDialogBuilder setSourceTag(String sourceTag) {
        arguments.putString(ConfirmDialog.ARG_SOURCE_TAG, sourceTag);
        return this;
    }

    /**
     * The bundle comes back in each ConfirmEvent.
     */
    public ConfirmDialogBuilder setArgsBundle(Bundle args) {
        arguments.putBundle(ConfirmDialog.ARG_ARGS, args);
        return this;
    }

    public ConfirmDialog create() {
        final ConfirmDialog dialog = new ConfirmDialog();
        // Hands over this builder's own bundle, so build a new builder per dialog.
        dialog.setArguments(arguments);
        return dialog;
    }
}
