/*
 * Holds the trash cursor and a set of selected conversations keyed by their text, and drives
 * TrashView from both. updateView queries the store on first use or on reload; the SelectionSet
 * receives updateSelection as its change callback, which shows the selection toolbar or hides it.
 * A toggle that the selection set does not take opens the conversation instead. Deletions run only
 * after the view's confirm dialog calls confirmDelete.
 */
package ru.dravalia.sms.trash;

import ru.dravalia.sms.chat.BasePresenter;
import ru.dravalia.sms.data.SmsStore;
import ru.dravalia.sms.data.model.Recipient;
import ru.dravalia.sms.util.SelectionSet;
import ru.dravalia.sms.util.TypedCursor;

import su.j2e.af.func.Registry;

public class TrashPresenterImpl extends BasePresenter<TrashContract.TrashView>
        implements TrashContract.TrashPresenter {

    /**
     * Action codes shared with TrashFragment's menu handlers.
     */
    static final int ACTION_CLEAR = 0;

    static final int ACTION_RESTORE = 1;

    static final int ACTION_DELETE = 2;

    static final int ACTION_SELECT_ALL = 3;

    private final SelectionSet<Recipient, String> selection;

    /**
     * Null until the first updateView; reused afterwards unless a reload is requested.
     */
    private TypedCursor<Recipient> conversations;

    public TrashPresenterImpl(SmsStore bus) {
        super(bus);
        selection = new SelectionSet<Recipient, String>(
                TrashPresenterImpl::keyOf,
                this::updateSelection
        );
    }

    private static String keyOf(Recipient o) {
        return o.text;
    }

    @Override
    protected void updateView(boolean reload, boolean force) {
        if (conversations == null || reload) {
            conversations = bus.queryTrashConversations();
        }
        view.showItems(conversations);
        // A forced update also re-sends the selection state, for example after the view is
        // re-attached.
        if (force) {
            updateSelection();
        }
    }

    private void updateSelection() {
        if (selection.hasSelection()) {
            view.showItemsWithSelection(selection.getPredicate(), selection.size());
        } else {
            view.hideSelection();
        }
    }

    @Override
    public void toggleSelection(Recipient conv, boolean checked) {
        // When toggle returns false, the tap is treated as opening the conversation.
        if (!selection.toggle(conv, checked)) {
            view.openConversationById(conv.text);
        }
    }

    @Override
    public boolean clearSelection() {
        return selection.clearSelection();
    }

    /**
     * Any id other than select-all or delete ends by clearing the selection, so restore first
     * hands the selected keys to the store and then clears.
     */
    @Override
    public void onSelectionAction(int id) {
        if (id == ACTION_SELECT_ALL) {
            // Adds every row of the current cursor.
            selection.addAll(conversations);
        } else if (id == ACTION_DELETE) {
            // Only asks for confirmation; the delete itself waits for confirmDelete(true).
            view.showDeleteDialog(true);
        } else {
            if (id == ACTION_RESTORE) {
                // The Runnable returned by prepareRestoreAll becomes the snackbar's undo action.
                view.showRestoredMessage(bus.prepareRestoreAll(selection.getSelectedKeys()));
            }
            selection.clearSelection();
        }
    }

    @Override
    public void requestDeleteAll() {
        view.showDeleteDialog(false);
    }

    @Override
    public void confirmDelete(boolean selected) {
        // Selected items are handled by key and the selection is then cleared; the whole-trash
        // branch collects every conversation key from the current cursor.
        if (selected) {
            bus.deleteConversationsForever(selection.getSelectedKeys());
            onSelectionAction(ACTION_CLEAR);
        } else {
            // Deleting the whole trash takes every conversation's text from the cursor loaded by
            // updateView.
            bus.deleteConversationsForever(Registry
                    .of(TypedCursor.Empty.asList(conversations))
                    .map(TrashPresenterImpl::toAddress)
                    .toList()
            );
        }
        // Shown after either branch.
        view.showDeletedMessage();
    }

    /**
     * Yields the same text that keyOf uses as the selection key.
     */
    private static String toAddress(Recipient r) {
        return r.text;
    }
}
