/*
 * Operations a conversation fragment uses to drive its message list: scrolling to a message id,
 * header photo, messages with deleted ids, a selection predicate that is null when clearing, and
 * whether the newest message is visible.
 */
package ru.dravalia.sms.chat;

import java.util.Collection;

import ru.dravalia.sms.data.model.SmsItem;
import ru.dravalia.sms.util.TypedCursor;

import su.j2e.af.func.Supplier;

public interface ConversationView {

  void scrollToMessage(long messageId);

  void setHeader(String address, boolean hasName);

  void showMessages(TypedCursor<SmsItem> cursor, Collection<Long> deleted);

  void showSelection(Supplier<SmsItem> selection);

  boolean isNewestMessageVisible();

  void reset();
}
