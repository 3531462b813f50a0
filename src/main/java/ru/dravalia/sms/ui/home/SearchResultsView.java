/*
 * Shows search results in one list with two sections: matching conversations first, then matching
 * messages. SearchAdapter puts TrashRow and ResultAdapter together. Positions below the
 * conversation count go to conversation rows, and later positions are shifted down by that count
 * to index the message cursor. showFiltered replaces both cursors at once and treats a null cursor
 * as empty. It shows the list when either cursor was given, and the empty view when both are
 * empty. Taps on a conversation go to onClick, and long presses offer trash. A message tap goes to
 * onSelected. The conversation's text or the message's key goes to onText.
 */
package ru.dravalia.sms.ui.home;

import android.provider.Telephony;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.dravalia.sms.R;
import ru.dravalia.sms.app.App;
import ru.dravalia.sms.data.model.Outgoing;
import ru.dravalia.sms.data.model.Recipient;
import ru.dravalia.sms.chat.ConversationList;
import ru.dravalia.sms.util.TypedCursor;

import su.j2e.af.app.Threads;
import su.j2e.af.func.BiConsumer;
import su.j2e.af.function.Consumer;
import su.j2e.af.function.IntMapper;
import su.j2e.af.ui.ViewHolders;
import su.j2e.af.utils.ContextUtils;
import su.j2e.af.utils.ViewUtils;

public class SearchResultsView implements SearchContract.SearchView {

    /**
     * Adapts the shared conversation list for search: a long press offers a one-item trash menu.
     */
    private static class TrashRow extends ConversationList.ConversationAdapter {

        private final Consumer<Recipient> onTrash;

        TrashRow(Consumer<Recipient> onClick, Consumer<Recipient> onTextClick,
                 Consumer<Recipient> onTrash) {
            // The base adapter passes a checked flag with each click. Only unchecked rows reach
            // onClick.
            super((list, checked) -> consumeIfUnchecked(onClick, list, checked), onTextClick,
                    null, null);
            this.onTrash = onTrash;
        }

        private static void consumeIfUnchecked(Consumer<Recipient> consumer, Recipient item,
                                               Boolean checked) {
            if (!checked) {
                consumer.accept(item);
            }
        }

        @Override
        protected void onItemLongClick(Recipient item, View anchor) {
            final PopupMenu menu = new PopupMenu(anchor.getContext(), anchor, Gravity.END);
            menu.getMenu().add(R.string.move_to_trash)
                    .setOnMenuItemClickListener(menuItem -> onTrashSelected(item, menuItem));
            menu.show();
        }

        private boolean onTrashSelected(Recipient item, MenuItem menuItem) {
            onTrash.accept(item);
            // Returning true marks the menu click as handled.
            return true;
        }

    }

    private static class ResultAdapter extends RecyclerView.Adapter {

        private final Consumer<Outgoing> onSelected;
        private final Consumer<Outgoing> onLongSelected;
        private final IntMapper positionMapper;
        /**
         * It starts as an empty cursor, so the item count is 0 before the first results arrive and
         * getItem is never called on null.
         */
        private TypedCursor<Outgoing> items = TypedCursor.Empty.create();


        ResultAdapter(Consumer<Outgoing> onSelected, Consumer<Outgoing> onLongSelected,
                      IntMapper positionMapper) {
            this.positionMapper = positionMapper;
            this.onSelected = onSelected;
            this.onLongSelected = onLongSelected;
        }

        private Outgoing getItem(int position) {
            // The position is translated from the combined list into this cursor. With 3
            // conversation rows, list position 5 reads cursor index 2.
            return items.get(positionMapper.apply(position));
        }

        /**
         * SearchAdapter passes false and raises a single notification for the whole list itself.
         */
        void setItems(TypedCursor<Outgoing> items, boolean notify) {
            this.items = items;
            if (notify) {
                notifyDataSetChanged();
            }
        }

        @Override
        public SearchMessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SearchMessageHolder(parent,
                    (pos, longClick) -> onItemEvent(pos, longClick));
        }

        /**
         * The position comes from the holder, so it is in combined-list terms and getItem maps it.
         */
        private void onItemEvent(Integer pos, Boolean longClick) {
            if (longClick) {
                onLongSelected.accept(getItem(pos));
            } else {
                onSelected.accept(getItem(pos));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            // Binding goes through bindHolder, so SearchAdapter can reuse the same path with its
            // own positions.
            bindHolder((SearchMessageHolder) viewHolder, i);
        }

        public void bindHolder(SearchMessageHolder holder, int i) {
            holder.bind(getItem(i));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

    }

    private static class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ConversationList.ConversationAdapter trashAdapter;
        private ResultAdapter resultAdapter;

        SearchAdapter(Consumer<Recipient> onClick, Consumer<String> onText,
                      Consumer<Recipient> onTrash, Consumer<Outgoing> onSelected) {
            this.trashAdapter = new TrashRow(onClick, recipient -> acceptText(onText, recipient),
                    onTrash);
            // A long press on a message sends its conversation key as text rather than the selected
            // item.
            this.resultAdapter = new ResultAdapter(onSelected,
                    outgoing -> acceptKey(onText, outgoing), index -> this.toResultIndex(index));
        }

        private static void acceptText(Consumer<String> consumer, Recipient recipient) {
            consumer.accept(recipient.text);
        }

        private static void acceptKey(Consumer<String> consumer, Outgoing outgoing) {
            consumer.accept(outgoing.key);
        }

        private int toResultIndex(int position) {
            // Conversation rows always come first, so subtracting their count gives the message
            // index. With 4 conversations, position 4 is message 0.
            return position - trashAdapter.getItemCount();
        }

        void setResults(TypedCursor<Recipient> trash, TypedCursor<Outgoing> results, String text) {
            // Neither inner adapter is attached to the RecyclerView, so their own notifications
            // are skipped and one notifyDataSetChanged redraws both sections.
            trashAdapter.updateList(trash, text, false);
            resultAdapter.setItems(results, false);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            // Each section creates its own holder type. The inner adapters have a single view
            // type, so 0 is passed.
            return type == TYPE_CONVERSATION ?
                    trashAdapter.onCreateViewHolder(parent, 0) :
                    resultAdapter.onCreateViewHolder(parent, 0);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            if (getItemViewType(i) == TYPE_CONVERSATION) {
                // Conversation positions are the same in both lists, because that section starts
                // at 0.
                trashAdapter.onBindViewHolder((ConversationList.ConversationViewHolder) holder, i);
            } else {
                // The combined position is passed on, and ResultAdapter subtracts the conversation
                // count itself.
                resultAdapter.bindHolder((SearchMessageHolder) holder, i);
            }
        }

        @Override
        public int getItemCount() {
            return trashAdapter.getItemCount() + resultAdapter.getItemCount();
        }

        static final int TYPE_CONVERSATION = 0;
        static final int TYPE_MESSAGE = 1;

        @Override
        public int getItemViewType(int position) {
            // This decides the section by position alone. For example, with 2 conversations,
            // positions 0 and 1 are conversations and 2 onward are messages.
            return position < trashAdapter.getItemCount() ? TYPE_CONVERSATION : TYPE_MESSAGE;
        }

    }

    private static class SearchMessageHolder extends ViewHolders.BaseViewHolder {

        private final TextView titleView;
        private final TextView bodyView;
        private final ImageView photoView;
        private final TextView timeView;
        private final int highlightColor;
        private final View inBubble;
        private final View outBubble;
        /**
         * The body starts empty, so a copy before the first bind copies an empty string, never
         * null.
         */
        private String body = "";

        public SearchMessageHolder(ViewGroup parent,
                                   BiConsumer<Integer, Boolean> onAction) {
            super(parent, R.layout.i_search_msg);

            // The accent color is read once per holder and reused each time search matches are
            // highlighted in bind.
            highlightColor = App.getFormatter().getAccentColor(getContext());

            titleView = (TextView) findView(R.id.i_search_msg_title);
            timeView = (TextView) findView(R.id.i_search_msg_time);
            bodyView = (TextView) findView(R.id.i_search_msg_body);
            photoView = (ImageView) findView(R.id.i_search_msg_photo);
            inBubble = findView(R.id.i_search_in_msg_bg);
            outBubble = findView(R.id.i_search_out_msg_bg);

            itemView.setOnClickListener(v -> onClickRow(onAction, v));
            // Long-pressing the row opens the copy menu, not the long-click action. That action is
            // reached only by tapping the photo.
            itemView.setOnLongClickListener(this::onLongClick);

            // A tap on the photo is sent as a long-click action; it only takes effect when bind
            // enabled clicks for messages from or to a contact.
            photoView.setOnClickListener(v -> onLongClickRow(onAction, v));
            photoView.setOnLongClickListener(this::onLongClick);
        }

        private static void dispatchClick(BiConsumer onAction, int pos) {
            onAction.accept(pos, false);
        }

        private void onClickRow(BiConsumer onAction, View v) {
            // The click reports the holder's position with longClick false, so ResultAdapter sends
            // the message to onSelected.
            withPosition(pos -> dispatchClick(onAction, pos));
        }

        /**
         * The copy menu captures the body at open time, so a rebind while the menu is shown
         * still copies the original value.
         */
        private boolean onLongClick(View anchor) {
            PopupMenu menu = new PopupMenu(getContext(), itemView, Gravity.END);
            CharSequence body = this.body;
            menu.getMenu().add(R.string.copy)
                    .setOnMenuItemClickListener(menuItem -> onCopyClick(body, menuItem));
            menu.show();
            return true;
        }

        private boolean onCopyClick(CharSequence body, MenuItem menuItem) {
            ContextUtils.copyToClipboard(getContext(), body, true);
            return true;
        }

        private static void dispatchLongClick(BiConsumer onAction, int pos) {
            onAction.accept(pos, true);
        }

        private void onLongClickRow(BiConsumer onAction, View v) {
            // This reports the position with longClick true, so ResultAdapter sends the message's
            // key to onText.
            withPosition(pos -> dispatchLongClick(onAction, pos));
        }

        void bind(Outgoing outgoing) {
            // The body is kept so that the copy menu can read it later.
            this.body = outgoing.body;
            // Trashed messages are dimmed to 60% opacity.
            itemView.setAlpha(outgoing.inTrash ? 0.6f : 1.0f);
            titleView.setText(outgoing.displayText);
            // type 1 is an incoming message, type 2 an outgoing one
            ViewUtils.setVisible(inBubble, outgoing.type == Telephony.Sms.MESSAGE_TYPE_INBOX);
            ViewUtils.setVisible(outBubble, outgoing.type == Telephony.Sms.MESSAGE_TYPE_SENT);
            // The formatted body highlights the match in the accent color, and the activated state
            // styles incoming messages differently.
            bodyView.setText(outgoing.getFormattedText(highlightColor));
            bodyView.setActivated(outgoing.type == Telephony.Sms.MESSAGE_TYPE_INBOX);
            timeView.setText(outgoing.displayDate);
            // The photo is loaded by the message model into this holder's image view.
            outgoing.loadImage(photoView);
            boolean hasContact = outgoing.hasContact;
            // Without a contact the photo ignores taps and long presses, so no key is sent for
            // such rows.
            photoView.setClickable(hasContact);
            photoView.setLongClickable(hasContact);
        }

    }

    private final RecyclerView recyclerView;
    private final View listLayout;
    private final View emptyView;
    private final SearchAdapter adapter;

    SearchResultsView(View parent, Consumer<Recipient> onClick,
                      Consumer<String> onText,
                      Consumer<Recipient> onTrash,
                      Consumer<Outgoing> onSelected) {
        listLayout = parent.findViewById(R.id.f_home_search_list_layout);
        emptyView = parent.findViewById(R.id.f_home_search_empty);
        recyclerView = (RecyclerView) parent.findViewById(R.id.f_home_search_list_rv);
        // Item animations are turned off, so the full refresh on each search swaps rows at once.
        recyclerView.setItemAnimator(null);
        adapter = new SearchAdapter(onClick, onText, onTrash, onSelected);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void showFiltered(TypedCursor<Recipient> trash, TypedCursor<Outgoing> results, String text) {
        // The list shows when at least one cursor was given, even an empty one. With both null,
        // the whole list layout is hidden.
        ViewUtils.setVisible(listLayout, trash != null || results != null);
        // Null cursors become empty ones, so the adapters never hold null.
        adapter.setResults(Threads.firstNonNull(trash, TypedCursor.Empty.create()),
                Threads.firstNonNull(results, TypedCursor.Empty.create()), text);
        // The empty view is checked on the arguments as given, and shows only when neither section
        // has a row.
        ViewUtils.setVisible(emptyView, TypedCursor.Empty.isEmpty(trash) && TypedCursor.Empty.isEmpty(results));
    }

    @Override
    public void onTextChanged() {
        // Each change to the query jumps back to the first row, so new results are seen from the
        // top.
        recyclerView.scrollToPosition(0);
    }

}
