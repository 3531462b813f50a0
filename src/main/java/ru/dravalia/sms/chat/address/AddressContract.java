package ru.dravalia.sms.chat.address;

import ru.dravalia.sms.chat.ConversationContract;
import ru.dravalia.sms.chat.Presenter;
import ru.dravalia.sms.data.model.SmsItem;

/**
 * Contract between the trashed-conversation screen and its presenter. The action codes are the
 * presenter's ACTION_* constants.
 */
public interface AddressContract {

  /**
   * Through ConversationContract.Listener the view also receives the callbacks shared by all
   * conversation screens.
   */
  interface AddressView extends ConversationContract.Listener {

    /**
     * The runnable puts the restored messages back in trash.
     */
    void showRestored(Runnable undo);

    void showDeleteDialog();

    /**
     * Shown after confirmDelete has removed the messages.
     */
    void showDeleted();
  }

  interface AddressPresenter extends Presenter<AddressView> {

    /**
     * longClick is handed to the selection toggle unchanged.
     */
    void selectMessage(SmsItem item, boolean longClick);

    /**
     * 0 clears the selection, 1 restores, 2 asks to delete, 3 selects all.
     */
    void onSelectionAction(int action);

    /**
     * Deletes the selected messages for good.
     */
    void confirmDelete();

    /**
     * Returns whether a selection was cleared, which the fragment uses as the back-press result.
     */
    boolean clearSelection();
  }
}
