/*
 * Declares the message store the app works through: typed cursors for conversations, trash,
 * contacts, messages, search results and unseen summaries, plus calls that change read, seen,
 * marked, status, draft and trash state. Changes are announced through the TaskSource from
 * getTaskSource, which SmsStoreImpl backs with its dispatcher. Message ids are local ids, and
 * conversations are addressed by partner address strings.
 */
package ru.dravalia.sms.data;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import ru.dravalia.sms.data.model.Contact;
import ru.dravalia.sms.data.model.Conversation;
import ru.dravalia.sms.data.model.Outgoing;
import ru.dravalia.sms.data.model.Recipient;
import ru.dravalia.sms.data.model.SmsItem;
import ru.dravalia.sms.data.model.Summary;
import ru.dravalia.sms.util.TypedCursor;

import su.j2e.af.core.TaskSource;
import su.j2e.af.func.Supplier;

/**
 * Message store facade; the prepare* methods apply a change at once and return a Runnable that
 * undoes it.
 */
public interface SmsStore {
  /**
   * Listeners registered here are notified after changes; SmsStoreImpl also dispatches events for
   * inserted and failed messages through it.
   */
  TaskSource getTaskSource();

  /**
   * The filter decides per address whether new and failed messages are reported as filtered
   * events.
   */
  void setFilter(Supplier<String> filter);

  TypedCursor<Recipient> queryConversations();

  TypedCursor<Recipient> queryTrashConversations();

  TypedCursor<Contact> queryContacts(String searchString);

  Runnable prepareDelete(Collection<Long> messageIds);

  Runnable prepareArchive(Collection<String> partnerAddresses);

  Runnable prepareRestore(Collection<Long> messageIds);

  void createEmptyMessage(String address);

  Runnable prepareRestoreAll(Collection<String> partnerAddresses);

  void deleteConversationsForever(Collection<String> partnerAddresses);

  void deleteForever(Collection<Long> messageIds);

  /**
   * SmsStoreImpl answers this from the trash rows for the given addresses.
   */
  TypedCursor<SmsItem> queryMessagesByAddressList(List<String> addresses);

  /**
   * SmsStoreImpl answers this from the non-trash messages for the given addresses.
   */
  TypedCursor<SmsItem> queryMessagesByAddresses(Collection<String> addresses);

  TypedCursor<Summary> queryUnseenMessages();

  boolean hasUnread(Collection<String> addresses);

  TypedCursor<Outgoing> searchMessages(String query);

  String getBodies(Collection<Long> messageIds);

  Set<String> getConversationKeys(Collection<Long> messageIds);

  Conversation getConversation(String partnerAddress);

  /**
   * SmsStoreImpl does this work, and the related conversation and mark updates, on a background
   * thread.
   */
  void markRead(Collection<Long> messageIds);

  void setDraft(String address, String draft);

  void setPrimaryNumber(String address, String number);

  void markSeen(Collection<Long> messageIds);

  void setStatus(long id, int status);

  /**
   * SmsStoreImpl returns -1 when no status is stored for the id.
   */
  int getStatus(long smsId);

  /**
   * smsId -1 means there is no local row to update; the failure event is still sent.
   */
  void markFailed(long smsId, String address, String body);

  Collection<Long> getUnreadIds(String partnerAddress);

  /**
   * Returns the local message id, which setStatus, getStatus and markFailed take later.
   */
  long addMessage(String address, String body, String simInfo);

  void insertMessage(String address, String body, String simInfo);

  void markConversationsRead(Collection<String> addresses, boolean clearMark);

  void setMarked(Collection<String> addresses, boolean marked);
}
