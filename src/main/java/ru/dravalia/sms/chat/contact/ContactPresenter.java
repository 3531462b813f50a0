/*
 * Holds the contact search state: the current query, whether it looks like a phone number, and the
 * cursor of matching contacts. A query change requeries the store and pushes the results and the
 * number filter to the view. Picking a contact or submitting becomes a conversation key for
 * openConversation.
 */
package ru.dravalia.sms.chat.contact;

import ru.dravalia.sms.chat.BasePresenter;
import ru.dravalia.sms.data.SmsStore;
import ru.dravalia.sms.data.model.Contact;
import ru.dravalia.sms.data.route.MessageDatabase;
import ru.dravalia.sms.util.TypedCursor;

import su.j2e.af.platform.phone.PhoneUtils;

public class ContactPresenter
        extends BasePresenter<ContactSelectContract.View>
        implements ContactSelectContract.Presenter {

    private String query = "";
    private boolean isNumberQuery = false;
    private TypedCursor<Contact> contacts;

    public ContactPresenter(SmsStore bus) {
        super(bus);
    }

    @Override
    protected void updateView(boolean firstTime, boolean pagerWipe) {
        // Contacts are re-queried on the first update, on every store event and on every query
        // change; other updates reuse the cursor already loaded.
        if (contacts == null || firstTime) {
            contacts = bus.queryContacts(query);
        }
        view.showContacts(contacts);
        // A phone-like query is passed as the filter, otherwise null, which hides the view's "send
        // to" row.
        view.showFilter(isNumberQuery ? query : null);
    }

    @Override
    public void setQuery(String query) {
        // Compared trimmed, so adding or removing only surrounding spaces triggers no requery; the
        // stored query keeps its untrimmed text.
        if (!this.query.trim().equals(query.trim())) {
            this.query = query;
            this.isNumberQuery = PhoneUtils.isPhoneLike(this.query);
            updateView(true, false);
        }
    }

    @Override
    public void onContactSelected(Contact contact) {
        view.openConversation(MessageDatabase.conversationKey(contact.lookupKey, null));
    }

    @Override
    public void openNewChat() {
        view.openConversation(MessageDatabase.conversationKey((String) null, PhoneUtils.normalizeNumber(query)));
    }

    @Override
    public void onSearchSubmit() {
        // Submit acts only on a clear result: a number with no matching contact starts a chat with
        // that number, and a name query with exactly one match opens that contact; otherwise
        // nothing happens.
        if (isNumberQuery && contacts.size() == 0) {
            openNewChat();
        } else if (!isNumberQuery && contacts.size() == 1) {
            onContactSelected(contacts.get(0));
        }
    }

}
