/*
 * Declares the two halves of the conversation screen: the view that the presenter drives, and the
 * presenter that the view forwards user actions to. ConversationFragment implements the view and
 * ConversationPresenterImpl implements the presenter.
 */
package ru.dravalia.sms.conversation;

import java.util.List;

import ru.dravalia.sms.chat.Presenter;
import ru.dravalia.sms.data.model.Counter;
import ru.dravalia.sms.data.model.SmsItem;
import su.j2e.af.ui.TextChangeWatcher;

public interface ConversationContract {

  interface ConversationView extends ru.dravalia.sms.chat.ConversationContract.Listener {

    /**
     * state is the presenter's input state: 0 for empty input, 1 for text, 2 for a draft that can
     * be restored. charCount and partCount come from the presenter's text statistics and the
     * dispatcher's part count.
     */
    void showStatus(int state, boolean isSendable, int charCount, int partCount);

    void copyToClipboard(CharSequence text);

    void showUndo(Runnable onUndo);

    void showSims(Counter counter, List<Counter> total);

    void showSendDialog();

    void shareText(CharSequence text);

    void dialNumber(String number);

    void setInputText(String text);

    void addToContacts(String number);

    void showCallDialog();

    void showMoved();

    boolean isNewestMessageVisible();
  }

  interface ConversationPresenter extends Presenter<ConversationView> {

    /**
     * The mode codes are 0 to clear the selection, 1 to delete with undo, 2 to copy, 3 to select
     * all and 4 to share.
     */
    void handleMenuAction(int mode);

    void setPrimaryNumber(String item);

    void sendText(String number, boolean replace);

    void resendMessage(SmsItem item);

    void selectMessage(SmsItem item, boolean select);

    void onSimSelected(Counter counter);

    /**
     * The fragment passes true as isUserEvent while it inserts spoken text, and any such change
     * counts as significant.
     */
    void onInputChanged(TextChangeWatcher.ChangeEvent event, boolean isUserEvent);

    void onSendClick(boolean replace);

    void onNumberSelected(String number, boolean replace);

    void onCallClick();

    boolean clearSelection();

    void onAddContactClick();

    void restoreDraft();
  }

}
