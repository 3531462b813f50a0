package ru.dravalia.sms.chat;

import ru.dravalia.sms.data.model.Recipient;
import ru.dravalia.sms.util.Cursor2;

import su.j2e.af.func.Supplier;

/**
 * List view of conversations; a null selection leaves select mode.
 */
public interface ConvListView {

  void showConversations(Cursor2<Recipient> cursor2);

  void setSelection(Supplier<Recipient> selection);
}
