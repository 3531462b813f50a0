/*
 * Shows contacts in a RecyclerView with an optional "send to" header row at position 0 and an
 * empty-state view. setQuery turns the header on for a non-empty query and fills its text, and
 * setContacts swaps the cursor; both recompute whether the empty view shows. Row and photo taps
 * come back from ContactViewHolder as positions. ContactAdapter shifts them past the header and
 * hands the Contact to the click listener, with photo taps flagged as long clicks.
 */
package ru.dravalia.sms.chat.contact;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.dravalia.sms.R;
import ru.dravalia.sms.app.App;
import ru.dravalia.sms.data.model.Contact;
import ru.dravalia.sms.util.TypedCursor;

import su.j2e.af.func.BiConsumer;
import su.j2e.af.utils.ViewUtils;
import su.j2e.af.ui.ViewHolders.BaseViewHolder;

class ContactListView implements ContactFragment.Callbacks {

    /**
     * Both flags feed updateEmptyView and hold the outcome of the last setQuery and setContacts
     * calls.
     */
    private boolean hasQuery = false;
    private boolean hasContacts = false;

    private final View emptyView;
    private final RecyclerView recyclerView;
    private final TextView sendToText;

    private final ContactAdapter adapter;

    public ContactListView(View rootView, BiConsumer<Contact, Boolean> clickListener, Runnable onSendTo) {
        emptyView = rootView.findViewById(R.id.f_contact_empty);
        recyclerView = rootView.findViewById(R.id.f_contact_rv);

        final LayoutInflater inflater = LayoutInflater.from(rootView.getContext());
        // Inflated once, with the RecyclerView as parent for layout params but not attached to it;
        // the adapter wraps this same view whenever it needs a header holder.
        final View sendToView = inflater.inflate(R.layout.f_contact_send_to, recyclerView, false);
        // Runs onSendTo with no arguments, so the number to send to is not passed from here.
        sendToView.setOnClickListener(v -> onSendTo.run());
        sendToText = sendToView.findViewById(R.id.f_contact_send_to_text);

        adapter = new ContactAdapter(sendToView, clickListener);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void setQuery(String query) {
        // Null and "" both count as no query, which hides the header.
        hasQuery = !TextUtils.isEmpty(query);

        adapter.setHeaderVisible(hasQuery);
        if (hasQuery) {
            // The header text is refreshed only for a non-empty query; while hidden, it keeps its
            // last text.
            sendToText.setText(App.getFormatter().formatSendTo(query));
        }

        updateEmptyView();
    }

    @Override
    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    @Override
    public void setContacts(TypedCursor<Contact> contacts) {
        hasContacts = contacts.size() > 0;

        adapter.setContacts(contacts);

        updateEmptyView();
    }

    private void updateEmptyView() {
        // Example: a query with no matching contacts still hides the empty message, because the
        // header row shows instead; the empty view appears only when there is no query and no
        // contacts.
        final boolean hideEmptyMsg = hasQuery || hasContacts;
        ViewUtils.setVisible(emptyView, !hideEmptyMsg);
    }

    private static class ContactViewHolder extends BaseViewHolder {

        private final ImageView photoView;
        private final TextView nameView;
        private final TextView numbersView;

        ContactViewHolder(ViewGroup root, BiConsumer<Integer, Boolean> clickListener) {
            super(root, R.layout.i_contact);

            photoView = itemView.findViewById(R.id.i_contact_photo);
            nameView = itemView.findViewById(R.id.i_contact_name);
            numbersView = itemView.findViewById(R.id.i_contact_numbers);

            // A tap on the row reports longClick false; a tap on the photo reports true, which the
            // fragment treats as opening the contact.
            itemView.setOnClickListener(vw -> onTextClick(clickListener, vw));
            photoView.setOnClickListener(vw -> onPhotoClick(clickListener, vw));
        }

        private static void notifyClick(BiConsumer<Integer, Boolean> listener, int position) {
            listener.accept(position, false);
        }

        private void onTextClick(BiConsumer<Integer, Boolean> listener, View view) {
            withPosition(position -> notifyClick(listener, position));
        }

        private static void notifyLongClick(BiConsumer<Integer, Boolean> listener, int position) {
            listener.accept(position, true);
        }

        private void onPhotoClick(BiConsumer<Integer, Boolean> listener, View view) {
            withPosition(position -> notifyLongClick(listener, position));
        }

        void bind(Contact contact) {
            App.getFormatter().loadAvatar(contact.photoUri, photoView);
            nameView.setText(contact.name);
            numbersView.setText(contact.numbers);
        }

    }

    private static class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private TypedCursor<Contact> contacts = TypedCursor.Empty.create();
        /**
         * When true, position 0 is the header and every contact sits one position later.
         */
        private boolean hasHeader = false;

        private final View headerView;
        private BiConsumer<Contact, Boolean> clickListener;

        ContactAdapter(View headerView, BiConsumer<Contact, Boolean> clickListener) {
            this.headerView = headerView;
            this.clickListener = clickListener;
        }

        void setContacts(TypedCursor<Contact> contacts) {
            this.contacts = contacts;
            notifyDataSetChanged();
        }

        void setHeaderVisible(boolean hasHeader) {
            this.hasHeader = hasHeader;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 0 is a contact row; type 1, and any other value, gets a holder around the
            // single shared header view.
            switch (viewType) {
                case 0:
                    return new ContactViewHolder(parent, this::notifyItemClick);
                case 1:
                default:
                    return new BaseViewHolder(headerView);
            }
        }

        private void notifyItemClick(Integer pos, Boolean longClick) {
            clickListener.accept(getContact(pos), longClick);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (getItemViewType(position)) {
                case 0:
                    final ContactViewHolder contactHolder = (ContactViewHolder) holder;
                    contactHolder.bind(getContact(position));
                    break;
                // Header rows need no binding here; their text is set through sendToText in
                // setQuery.
                default:
                    break;
            }
        }

        /**
         * Example: with the header shown and 3 contacts, getItemCount is 4, and position 2 maps to
         * contact index 1.
         */
        private Contact getContact(int position) {
            return contacts.get(position - (hasHeader ? 1 : 0));
        }

        @Override
        public int getItemCount() {
            return contacts.size() + (hasHeader ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 applies only to position 0, and only while the header is on.
            return hasHeader && position == 0 ? 1 : 0;
        }

    }

}
