/*
 * Loads one trashed conversation and its messages from the store, feeds them to the AddressView,
 * and keeps a selection of messages keyed by id. updateView reloads when asked and closes the
 * screen once the conversation is gone or has no messages left. Restore and clear act on the
 * selection at once. Delete only opens the dialog, and confirmDelete removes the selected ids for
 * good after the user agrees.
 */
package ru.dravalia.sms.chat.address;

import java.util.Collections;

import ru.dravalia.sms.chat.BasePresenter;
import ru.dravalia.sms.data.SmsStore;
import ru.dravalia.sms.data.model.Conversation;
import ru.dravalia.sms.data.model.SmsItem;
import ru.dravalia.sms.util.SelectionSet;
import ru.dravalia.sms.util.TypedCursor;

/**
 * Shows the trashed messages of one conversation; restores them or deletes them for good.
 */
public class AddressPresenterImpl extends BasePresenter<AddressContract.AddressView>
    implements AddressContract.AddressPresenter {

  static final int ACTION_CLEAR = 0;

  static final int ACTION_RESTORE = 1;

  static final int ACTION_DELETE = 2;

  static final int ACTION_SELECT_ALL = 3;

  private final String conversationKey;
  /**
   * Messages are keyed by their id, and the updateSelection callback redraws the selection bar.
   */
  private final SelectionSet<SmsItem, Long> selection =
      new SelectionSet<>(item -> item.id, this::updateSelection);

  private Conversation conversation;
  /**
   * Both are cached between updateView calls; a reload fetches them again.
   */
  private TypedCursor<SmsItem> messages;

  public AddressPresenterImpl(String conversationKey, SmsStore bus) {
    super(bus);
    this.conversationKey = conversationKey;
  }

  @Override
  protected void updateView(boolean reload, boolean force) {
    if (conversation == null || reload) {
      conversation = bus.getConversation(conversationKey);
    }
    if (conversation == null) {
      view.closeScreen();
      return;
    }

    view.showHeader(conversation);

    if (messages == null || reload) {
      // Messages are fetched for every number of the conversation, so a contact's messages from
      // all its numbers appear together.
      messages = bus.queryMessagesByAddressList(conversation.numbers);
    }
    // Nothing left in trash for this conversation, so the screen has nothing to show.
    if (messages.size() == 0) {
      view.closeScreen();
      return;
    }
    view.showMessages(messages, Collections.<Long>emptyList());

    // force also redraws the selection bar, which otherwise changes only through the SelectionSet
    // callback.
    if (force) {
      updateSelection();
    }
  }

  private void updateSelection() {
    if (selection.hasSelection()) {
      view.showSelection(selection.getPredicate(), selection.size());
    } else {
      view.hideSelection();
    }
  }

  @Override
  public void selectMessage(SmsItem item, boolean longClick) {
    selection.toggle(item, longClick);
  }

  @Override
  public void onSelectionAction(int action) {
    if (action == ACTION_SELECT_ALL) {
      selection.addAll(messages);
    } else if (action == ACTION_DELETE) {
      // Only the dialog opens here; the selection is kept until confirmDelete or another action.
      view.showDeleteDialog();
    } else {
      // The selected keys are read before clearing: with ids 5 and 7 selected, prepareRestore gets
      // {5, 7}, and only then is the selection emptied. Action 0 just clears.
      if (action == ACTION_RESTORE) {
        view.showRestored(bus.prepareRestore(selection.getSelectedKeys()));
      }
      selection.clearSelection();
    }
  }

  @Override
  public void confirmDelete() {
    // As in restore, the keys are read before the selection is cleared.
    bus.deleteForever(selection.getSelectedKeys());
    selection.clearSelection();
    view.showDeleted();
  }

  @Override
  public boolean clearSelection() {
    return selection.clearSelection();
  }
}
