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

import su.j2e.af.core.EventSource;
import su.j2e.af.func.Predicate;

/**
 * Message store facade; the prepare* methods apply a change at once and return a Runnable that
 * finishes it.
 */
public interface SmsStore {
  /**
   * Listeners subscribe here for change notifications and dispatched message events.
   */
  EventSource getEventSource();

  /**
   * Addresses the filter accepts get separate event types and are handled as read on arrival.
   */
  void setFilter(Predicate<String> filter);

  TypedCursor<Recipient> queryAllMessages();

  TypedCursor<Recipient> queryConversations();

  TypedCursor<Contact> queryContacts(String searchString);

  Runnable prepareDelete(Collection<Long> messageIds);

  Runnable prepareArchive(Collection<String> partnerAddresses);

  Runnable prepareRestore(Collection<Long> messageIds);

  void createEmptyMessage(String address);

  Runnable prepareArchiveAll(Collection<String> partnerAddresses);

  void restoreAll(Collection<String> partnerAddresses);

  void markRead(Collection<Long> messageIds);

  TypedCursor<SmsItem> queryMessagesByAddressList(List<String> addresses);

  TypedCursor<SmsItem> queryMessagesByAddresses(Collection<String> addresses);

  TypedCursor<Summary> queryAccounts();

  boolean hasMessages(Collection<String> addresses);

  TypedCursor<Outgoing> queryContactsByName(String name);

  String getBodies(Collection<Long> messageIds);

  Set<String> getAddresses(Collection<Long> messageIds);

  Conversation getConversation(String partnerAddress);

  void deleteMessages(Collection<Long> messageIds);

  void addAddress(String address, String name);

  void removeAddress(String address, String name);

  void clearSpam(Collection<Long> messageIds);

  void setStatus(long id, int status);

  int getStatus(long smsId);

  void updateMessage(long smsId, String address, String body);

  Collection<Long> getIdsByAddress(String partnerAddress);

  /**
   * Writes an outgoing message to the system provider and the local store, returning the local id.
   */
  long addMessage(String address, String name, String body);

  /**
   * Writes an incoming message to both stores, then dispatches an insert event.
   */
  void insertMessage(String phone, String name, String body);

  void setDeleted(Collection<String> addresses, boolean flag);

  void setMuted(Collection<String> addresses, boolean muted);
}
