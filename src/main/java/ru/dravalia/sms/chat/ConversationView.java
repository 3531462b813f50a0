package ru.dravalia.sms.chat;

import java.util.Collection;

import ru.dravalia.sms.data.model.SmsItem;
import ru.dravalia.sms.util.Cursor2;

import su.j2e.af.func.Supplier;

/**
 * Message list shown on a conversation screen.
 */
public interface ConversationView {

  void scrollToMessage(long messageId);

  void setHeader(String address, boolean hasName);

  void showMessages(Cursor2<SmsItem> cursor, Collection<Long> deleted);

  /**
   * A null selection ends select mode.
   */
  void showSelection(Supplier<SmsItem> selection);

  boolean isSelecting();

  void reset();
}
