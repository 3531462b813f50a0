package ru.dravalia.sms.data;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.text.format.DateUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import ru.dravalia.sms.app.SettingsStore;
import ru.dravalia.sms.app.SmsController;
import ru.dravalia.sms.data.model.Contact;
import ru.dravalia.sms.data.model.Conversation;
import ru.dravalia.sms.data.model.Outgoing;
import ru.dravalia.sms.data.model.Recipient;
import ru.dravalia.sms.data.model.SmsItem;
import ru.dravalia.sms.data.model.Summary;
import ru.dravalia.sms.data.route.MessageDatabase;
import ru.dravalia.sms.util.CursorList;
import ru.dravalia.sms.util.TypedCursor;

import su.j2e.af.app.Threads;
import su.j2e.af.core.Dispatcher;
import su.j2e.af.func.Supplier;
import su.j2e.af.core.TaskSource;
import su.j2e.af.utils.DbUtils;
import su.j2e.af.util.SmsUtils;

/**
 * Local SQLite-backed store that keeps itself in step with the system SMS provider and contacts.
 */
public class SmsStoreImpl implements SmsStore {
  /**
   * Doubles as the TaskSource: notifyChanged tells listeners to requery, and dispatch sends event
   * codes 1 for a new message, 2 for a new filtered message, 3 for a failed send and 4 for a
   * filtered failed send.
   */
  private final Dispatcher callbackQueue;
  private final Context context;
  private final MessageDatabase store;
  /**
   * Null means no address counts as filtered.
   */
  private Supplier<String> filter;

  public SmsStoreImpl(Context context, SmsController smsController, SettingsStore settingsStore) {
    this.callbackQueue = new Dispatcher(0);
    this.context = context;
    this.store = new MessageDatabase(this.context, smsController::getSimName);
    // An existing database is refreshed in the background from the system SMS provider.
    if (this.store.isCreated()) {
      Threads.runInBackground(this::refreshStore);
    }

    // Only the accounts list preference triggers a contact reload; other preference changes are
    // ignored.
    settingsStore.observeChanges()
        .subscribe(prefName -> this.onPrefChanged(settingsStore, prefName));
    this.context
        .getContentResolver()
        .registerContentObserver(
            ContactsContract.Data.CONTENT_URI,
            true,
            new ContentObserver(null) {
              @Override
              public void onChange(boolean selfChange) {
                SmsStoreImpl.this.reloadAccounts(settingsStore, false);
              }
            });
    // Passing isCreated lets this contacts sync also fix primary numbers when the database already
    // existed, pairing with refreshStore.
    this.reloadAccounts(settingsStore, this.store.isCreated());
    this.context.registerReceiver(
        new BroadcastReceiver() {
          private long lastTime;

          @Override
          public void onReceive(Context context, Intent intent) {
            // Notifies when the previous tick fell on another day. Example: last tick 23:59
            // yesterday, now 00:00, isToday is false, so notifyChanged runs. The first tick only
            // records the time, since lastTime is 0.
            if (this.lastTime > 0L && !DateUtils.isToday(this.lastTime)) {
              SmsStoreImpl.this.callbackQueue.notifyChanged();
            }

            this.lastTime = System.currentTimeMillis();
          }
        },
        new IntentFilter("android.intent.action.TIME_TICK"));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      ContentObserver observer =
          new ContentObserver(null) {
            @Override
            @TargetApi(Build.VERSION_CODES.KITKAT)
            public void onChange(boolean selfChange) {
              // System provider changes are pulled in only while this app isn't the default SMS
              // app.
              if (!SmsUtils.isDefaultSmsApp(SmsStoreImpl.this.context)) {
                SmsStoreImpl.this.scheduleSync();
              }
            }
          };
      this.context
          .getContentResolver()
          .registerContentObserver(Telephony.Sms.CONTENT_URI, true, observer);
      if (!this.store.isCreated()) {
        // A newly created database gets an initial sync from the system provider.
        this.scheduleSync();
      }
    }
  }

  private void refreshStore() {
    this.store.importSystemSms();
    // The contacts sync runs alongside; whichever ends last sees both done.
    this.store.fixPrimaryNumbers();
    // Listeners are notified on the main thread after the background work finishes.
    Threads.postToMain(this.callbackQueue::notifyChanged);
  }

  private void onPrefChanged(SettingsStore settingsStore, String prefName) {
    if ("ru.dravalia.sms.prefs.ACCOUNTS_LIST".equals(prefName)) {
      this.reloadAccounts(settingsStore, false);
    }
  }

  public void setFilter(Supplier<String> filter) {
    this.filter = filter;
  }

  private void scheduleSync() {
    Threads.runInBackground(this::syncIfNeeded);
  }

  private void syncIfNeeded() {
    if (this.store.sync()) {
      Threads.postToMain(this.callbackQueue::notifyChanged);
    }
  }

  private void reloadAccounts(final SettingsStore settingsStore, boolean flag) {
    // The accounts list is read on the calling thread; the contact sync and notification happen on
    // a background thread.
    final Set<String> list = settingsStore.getAccountsList();
    Threads.runInBackground(() -> this.applyAccounts(list, flag));
  }

  private void applyAccounts(Set<String> nameList, boolean flag) {
    this.store.syncContacts(nameList);
    if (flag) {
      this.store.fixPrimaryNumbers();
    }

    Threads.postToMain(this.callbackQueue::notifyChanged);
  }

  public TaskSource getTaskSource() {
    return this.callbackQueue;
  }

  public TypedCursor<Recipient> queryConversations() {
    Cursor cursor = this.store.loadConversations();
    return this.wrapConversations(cursor);
  }

  public TypedCursor<Recipient> queryTrashConversations() {
    Cursor cursor = this.store.loadTrashConversations();
    return this.wrapConversations(cursor);
  }

  private TypedCursor<Recipient> wrapConversations(Cursor cursor) {
    return new CursorList<>(cursor, SmsStoreImpl::toRecipient);
  }

  private static Recipient toRecipient(Cursor cursor) {
    String address = cursor.getString(1);
    // Column positions follow the conversation query: 0 key, 1 address, 3 mark flag, 4 status,
    // then 5 through 9 for the remaining fields.
    boolean isMarked = cursor.getInt(3) > 0;
    int status = cursor.getInt(4);
    // The special address gets a placeholder row built from its mark and unread count only.
    return "{|tutor_address|}".equals(address)
        ? new Recipient("{|key|}{|tutor_address|}", isMarked, status)
        : new Recipient(
            cursor.getString(0),
            address,
            cursor.getLong(2),
            isMarked,
            status,
            cursor.getString(8),
            cursor.getString(9),
            cursor.getString(5),
            cursor.getInt(6),
            cursor.getInt(7) > 0);
  }

  public TypedCursor<SmsItem> queryMessagesByAddresses(Collection<String> collection) {
    Cursor cursor = this.store.messagesByAddress(collection);
    return this.wrapEntries(cursor);
  }

  public TypedCursor<SmsItem> queryMessagesByAddressList(List<String> list) {
    Cursor cursor = this.store.trashByAddress(list);
    return this.wrapEntries(cursor);
  }

  private TypedCursor<SmsItem> wrapEntries(Cursor cursor) {
    return new CursorList<>(cursor, SmsStoreImpl::toEntry);
  }

  private static SmsItem toEntry(Cursor cursor) {
    // Arguments follow the SmsItem constructor order, not column order; column 2 comes after
    // column 4.
    return new SmsItem(
        cursor.getLong(0),
        cursor.getInt(1),
        cursor.getString(3),
        cursor.getLong(4),
        cursor.getInt(2),
        cursor.getInt(6) > 0,
        cursor.getString(5),
        cursor.getString(7));
  }

  private static Contact toContact(Cursor cursor) {
    return new Contact(
        cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
  }

  public TypedCursor<Contact> queryContacts(String searchString) {
    Cursor cursor = this.store.searchContacts(searchString);
    return new CursorList<>(cursor, SmsStoreImpl::toContact);
  }

  private static Summary toSummary(Cursor cursor) {
    return new Summary(
        cursor.getLong(0),
        cursor.getString(1),
        cursor.getString(2),
        cursor.getString(3),
        cursor.getString(4),
        cursor.getString(5),
        cursor.getLong(6),
        cursor.getInt(7) > 0);
  }

  public TypedCursor<Summary> queryUnseenMessages() {
    Cursor cursor = this.store.unseenMessages();
    return new CursorList<>(cursor, SmsStoreImpl::toSummary);
  }

  public boolean hasUnread(Collection<String> list) {
    return this.store.unreadCount(list) > 0;
  }

  public TypedCursor<Outgoing> searchMessages(String query) {
    // The lowercased query, in the default locale, is used for the lookup and kept in each result.
    String queryLowercase = query.toLowerCase();
    Cursor cursor = this.store.searchMessages(queryLowercase);
    return new CursorList<>(cursor, row -> toSearchResult(queryLowercase, row));
  }

  private static Outgoing toSearchResult(String queryLowercase, Cursor cursor) {
    return new Outgoing(
        cursor.getLong(1),
        cursor.getString(0),
        cursor.getString(8),
        cursor.getString(4),
        cursor.getString(2),
        cursor.getString(3),
        cursor.getInt(7) > 0,
        cursor.getString(9),
        cursor.getLong(5),
        cursor.getInt(6),
        queryLowercase);
  }

  public String getBodies(Collection<Long> messageIds) {
    Cursor cursor = this.store.bodiesOf(messageIds);
    return DbUtils.useCursor(cursor, SmsStoreImpl::concatBodies);
  }

  private static String concatBodies(Cursor cursor) {
    // Capacity assumes about 60 characters per body. Bodies are joined with a blank line: rows a,
    // b, c give a, blank line, b, blank line, c; no rows give an empty string.
    StringBuilder stringBuilder = new StringBuilder(cursor.getCount() * 60);
    boolean flag = true;

    while (cursor.moveToNext()) {
      if (!flag) {
        stringBuilder.append("\n\n");
      }

      stringBuilder.append(cursor.getString(0));
      flag = false;
    }

    return stringBuilder.toString();
  }

  public Set<String> getConversationKeys(Collection<Long> messageIds) {
    Cursor cursor = this.store.conversationKeysByIds(messageIds);
    return DbUtils.stringSet(cursor, 0);
  }

  public Conversation getConversation(String partnerAddress) {
    return this.store.loadConversation(partnerAddress);
  }

  /**
   * These setters write on the calling thread and notify only when the store reports a change.
   */
  public void setDraft(String address, String draft) {
    if (this.store.setDraft(address, draft)) {
      this.callbackQueue.notifyChanged();
    }
  }

  public void setPrimaryNumber(String address, String number) {
    if (this.store.setPrimaryNum(address, number)) {
      this.callbackQueue.notifyChanged();
    }
  }

  public void markSeen(Collection<Long> messageIds) {
    if (this.store.markSeen(messageIds)) {
      this.callbackQueue.notifyChanged();
    }
  }

  public void setStatus(long id, int status) {
    if (this.store.setStatus(id, status)) {
      this.callbackQueue.notifyChanged();
    }
  }

  public void markFailed(long smsId, String address, String body) {
    if (smsId != -1L) {
      // The local row is reset to status 0. Its system link is cleared at once and the system row
      // is deleted in the background, and only if this app may write to the provider.
      this.store.setStatus(smsId, 0);
      if (SmsUtils.Provider.canWrite(this.context)) {
        long systemId = this.store.getSysId(smsId);
        if (systemId != -1L) {
          this.store.clearSysId(smsId);
          Threads.runInBackground(() -> this.deleteById(systemId));
        }
      }
    }

    // Sent even when smsId is -1, with code 4 if the address is filtered and 3 otherwise.
    this.callbackQueue.dispatch(this.isFiltered(address) ? 4 : 3, address, body);
  }

  private void deleteById(long systemId) {
    SmsUtils.Provider.deleteRows(this.context, String.valueOf(systemId));
  }

  private boolean isFiltered(String address) {
    // Read once into a local so a concurrent setFilter can't change it between the null check and
    // the test.
    Supplier<String> filter = this.filter;
    return filter != null && filter.test(address);
  }

  public Collection<Long> getUnreadIds(String partnerAddress) {
    return this.store.unreadIds(Collections.singleton(partnerAddress));
  }

  public int getStatus(long smsId) {
    return this.store.getStatusOrDefault(smsId, -1);
  }

  public void insertMessage(String address, String body, String simInfo) {
    // The system provider row is written first so its id can be stored with the local message.
    long systemId = SmsUtils.Provider.insertRow(
        this.context, SmsUtils.Provider.kindIncoming, address, body, true);
    long messageId = this.store.insertIncoming(systemId, address, body, false, simInfo);
    this.notifyInserted(address, body, messageId);
  }

  public long addMessage(String address, String body, String simInfo) {
    long systemId = SmsUtils.Provider.insertRow(
        this.context, SmsUtils.Provider.kindOutgoing, address, body, true);
    long messageId = this.store.insertOutgoing(systemId, address, body, simInfo);
    // Outgoing messages only trigger a requery, not a dispatched event; the caller keeps the
    // returned id.
    this.callbackQueue.notifyChanged();
    return messageId;
  }

  private void notifyInserted(String address, String body, long messageId) {
    int eventType;
    if (this.isFiltered(address)) {
      // A filtered message is marked read at once and reported with code 2; others get code 1.
      this.store.markRead(Collections.singleton(messageId));
      eventType = 2;
    } else {
      eventType = 1;
    }

    this.callbackQueue.dispatch(eventType, address, body);
  }

  public void createEmptyMessage(String address) {
    // -1 stands for no system row; the body is empty and there is no SIM info.
    long messageId = this.store.insertIncoming(-1L, address, "", true, null);
    this.notifyInserted(address, "", messageId);
  }

  public void markRead(final Collection<Long> messageIds) {
    // Runs in the background; listeners hear of it only if the local state changed.
    Threads.runInBackground(() -> this.markAndUpdate(messageIds));
  }

  private void markAndUpdate(Collection messageIds) {
    if (this.store.markRead(messageIds)) {
      Threads.postToMain(this.callbackQueue::notifyChanged);
    }

    // The system rows are marked read whether or not local state changed.
    SmsUtils.Provider.updateRows(this.context, true, this.store.sysIdsString(messageIds));
  }

  public void markConversationsRead(Collection<String> addresses, boolean clearMark) {
    Threads.runInBackground(() -> this.applyMarkRead(addresses, clearMark));
  }

  private void applyMarkRead(Collection addresses, boolean clearMark) {
    // The unread ids are collected first so that the same ids are marked locally and in the
    // provider.
    Collection messageIds = this.store.unreadIds(addresses);
    boolean markRead = this.store.markRead(messageIds);
    if (clearMark) {
      // With clearMark, unmarking also counts as a change for the notification.
      markRead |= this.store.setMarked(addresses, false);
    }

    if (markRead) {
      Threads.postToMain(this.callbackQueue::notifyChanged);
    }

    SmsUtils.Provider.updateRows(this.context, true, this.store.sysIdsString(messageIds));
  }

  public void setMarked(final Collection<String> addresses, final boolean marked) {
    Threads.runInBackground(() -> this.applySetMarked(addresses, marked));
  }

  private void applySetMarked(Collection addresses, boolean marked) {
    if (this.store.setMarked(addresses, marked)) {
      Threads.postToMain(this.callbackQueue::notifyChanged);
    }
  }

  public Runnable prepareDelete(final Collection<Long> messageIds) {
    // Moves the messages to trash; the returned Runnable takes them out again.
    if (this.store.moveToTrash(messageIds, true, true)) {
      this.callbackQueue.notifyChanged();
    }

    // The undo reuses the same id collection the caller passed.
    return () -> this.undoDelete(messageIds);
  }

  private void undoDelete(Collection messageIds) {
    if (this.store.moveToTrash(messageIds, false, false)) {
      this.callbackQueue.notifyChanged();
    }
  }

  public Runnable prepareArchive(final Collection<String> partnerAddresses) {
    // Conversations are hidden first, then their active messages are trashed and any marks
    // cleared; one notification covers all three.
    this.store.setShowsConv(partnerAddresses, false);
    Collection messageIds = this.store.activeIds(partnerAddresses);
    boolean moved = this.store.moveToTrash(messageIds, true, true);
    Collection markedKeys = this.store.markedConversationKeys(partnerAddresses);
    moved |= this.store.setMarked(markedKeys, false);
    if (moved) {
      this.callbackQueue.notifyChanged();
    }

    // The undo covers only the ids trashed here; messages arriving later stay where they are.
    return () -> this.undoArchive(partnerAddresses, messageIds);
  }

  private void undoArchive(Collection partnerAddresses, Collection messageIds) {
    this.store.setShowsConv(partnerAddresses, true);
    if (this.store.moveToTrash(messageIds, false, false)) {
      this.callbackQueue.notifyChanged();
    }
  }

  public Runnable prepareRestore(final Collection<Long> messageIds) {
    this.store.moveToTrash(messageIds, false, false);
    // Hidden conversations holding restored messages are shown again, and the undo hides them once
    // more.
    Collection conversationIds = this.store.hiddenMessageIds(messageIds);
    this.store.setShowsConvById(conversationIds, true);
    // Notifies without checking whether anything moved, unlike the delete and archive paths.
    this.callbackQueue.notifyChanged();
    return () -> this.undoRestore(messageIds, conversationIds);
  }

  private void undoRestore(Collection messageIds, Collection conversationIds) {
    this.store.moveToTrash(messageIds, true, false);
    this.store.setShowsConvById(conversationIds, false);
    this.callbackQueue.notifyChanged();
  }

  public Runnable prepareRestoreAll(final Collection<String> partnerAddresses) {
    // Only the trashed messages of these conversations are restored.
    Collection messageIds = this.store.trashIds(partnerAddresses);
    return this.prepareRestore(messageIds);
  }

  public void deleteConversationsForever(final Collection<String> partnerAddresses) {
    // Only trashed messages are deleted; active messages of the same conversations stay.
    Collection messageIds = this.store.trashIds(partnerAddresses);
    this.deleteForever(messageIds);
  }

  public void deleteForever(Collection<Long> messageIds) {
    // The system id string is built before setDeleted runs, and the background deletion uses that
    // captured string.
    String sysString = this.store.sysIdsString(messageIds);
    boolean canWrite = SmsUtils.Provider.canWrite(this.context);
    // Local rows are updated and listeners notified on the calling thread; system rows are deleted
    // in the background only when the provider can be written.
    this.store.setDeleted(messageIds, canWrite);
    if (canWrite) {
      Threads.runInBackground(() -> this.deleteSystemRows(sysString));
    }

    this.callbackQueue.notifyChanged();
  }

  private void deleteSystemRows(String sysIds) {
    SmsUtils.Provider.deleteRows(this.context, sysIds);
  }
}
