/*
 * Pairs the contact picker's presenter and view: the presenter takes query, selection and submit
 * events, and the view receives contacts, the number filter and the conversation to open.
 */
package ru.dravalia.sms.chat.contact;

import ru.dravalia.sms.data.model.Contact;
import ru.dravalia.sms.util.TypedCursor;

public interface ContactSelectContract {

    interface Presenter extends ru.dravalia.sms.chat.Presenter<View> {

        void setQuery(String query);

        void onContactSelected(Contact contact);

        void openNewChat();

        void onSearchSubmit();

    }

    interface View {

        void showContacts(TypedCursor<Contact> contacts);

        void showFilter(String filter);

        void openConversation(String key);

    }

}
