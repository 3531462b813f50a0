package ru.dravalia.sms.chat.contact;

import ru.dravalia.sms.data.model.Contact;
import ru.dravalia.sms.util.Cursor2;

public interface ContactSelectContract {

    interface Presenter extends ru.dravalia.sms.chat.Presenter<View> {

        void setQuery(String query);

        void onContactSelected(Contact contact);

        void openNewChat();

        void onSearchSubmit();

    }

    interface View {

        void showContacts(Cursor2<Contact> contacts);

        void showFilter(String filter);

        void openScreen(String key);

    }

}
