/*
 * Defines the contract between the trash screen and its presenter: the presenter pushes the
 * cursor, selection state, confirm dialog and snackbars to TrashView, while the view forwards
 * toggles, selection-toolbar actions, delete requests and confirmed deletions through
 * TrashPresenter.
 */
package ru.dravalia.sms.trash;

import ru.dravalia.sms.chat.Presenter;
import ru.dravalia.sms.data.model.Recipient;
import ru.dravalia.sms.util.TypedCursor;

import su.j2e.af.func.Supplier;

public interface TrashContract {

    interface TrashView {

        void showItems(TypedCursor<Recipient> items);

        void showItemsWithSelection(Supplier<Recipient> selection, int n);

        void showDeleteDialog(boolean selected);

        void openConversationById(String cid);

        void hideSelection();

        void showDeletedMessage();

        void showRestoredMessage(Runnable r);
    }

    interface TrashPresenter extends Presenter<TrashContract.TrashView> {

        void toggleSelection(Recipient c, boolean checked);

        void onSelectionAction(int actionId);

        void requestDeleteAll();

        void confirmDelete(boolean selected);

        boolean clearSelection();
    }
}
