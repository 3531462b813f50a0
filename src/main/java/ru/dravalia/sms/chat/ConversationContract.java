/*
 * Callbacks a conversation screen implements for its presenter: header, messages with the ids of
 * deleted ones, selection state with its size, and closing the screen.
 */
package ru.dravalia.sms.chat;

import java.util.Collection;

import ru.dravalia.sms.data.model.Conversation;
import ru.dravalia.sms.data.model.SmsItem;
import ru.dravalia.sms.util.TypedCursor;

import su.j2e.af.func.Supplier;

public interface ConversationContract {

  interface Listener {

    void showHeader(Conversation header);

    void showMessages(TypedCursor<SmsItem> cursor, Collection<Long> deleted);

    void showSelection(Supplier<SmsItem> selection, int size);

    void hideSelection();

    void closeScreen();
  }
}
