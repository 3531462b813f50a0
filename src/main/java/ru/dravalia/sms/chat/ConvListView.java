/*
 * View side of the conversation list: receives the recipient cursor and a selection predicate,
 * where null ends select mode.
 */
package ru.dravalia.sms.chat;

import ru.dravalia.sms.data.model.Recipient;
import ru.dravalia.sms.util.TypedCursor;

import su.j2e.af.func.Supplier;

public interface ConvListView {

  void showConversations(TypedCursor<Recipient> cursor2);

  void setSelection(Supplier<Recipient> selection);
}
