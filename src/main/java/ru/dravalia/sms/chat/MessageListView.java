/*
 * Renders a conversation's messages in a RecyclerView with reverse layout, so adapter position 0
 * sits at the bottom edge. It exposes scrolling, selection and highlight operations through
 * ConversationView. The nested MessageAdapter owns the current TypedCursor and builds VH holders
 * whose click, long-click, photo and resend callbacks come back as positions, which the adapter
 * turns into SmsItem values for the listeners passed in. Header data, the selection filter and the
 * message cursor are each pushed into the adapter, and each triggers a full rebind. Highlights are
 * posted to the RecyclerView so they run after the layout pass that creates the views to animate.
 */
package ru.dravalia.sms.chat;

import android.animation.ObjectAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.style.ClickableSpan;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collection;

import ru.dravalia.sms.R;
import ru.dravalia.sms.app.App;
import ru.dravalia.sms.data.model.SmsItem;
import ru.dravalia.sms.util.TypedCursor;

import su.j2e.af.func.BiConsumer;
import su.j2e.af.function.ContextMenuConsumer;
import su.j2e.af.function.Consumer;
import su.j2e.af.func.Supplier;
import su.j2e.af.app.Threads;
import su.j2e.af.utils.ViewUtils;
import su.j2e.af.ui.ViewHolders.BaseViewHolder;

public class MessageListView implements ConversationView {

    private final View emptyView;
    protected final RecyclerView recyclerView;
    private final LinearLayoutManager layoutManager;
    private final MessageAdapter adapter;

    public MessageListView(View rootView, BiConsumer<SmsItem /*item*/, Boolean /*longclick*/> listener,
                           Runnable onClick, Consumer<SmsItem> resendFun) {
        emptyView = rootView.findViewById(R.id.z_msg_list_empty);
        recyclerView = rootView.findViewById(R.id.z_msg_list_rv);

        // The third argument turns on reverse layout: items are laid out from the bottom, so
        // position 0 appears at the bottom, and both isNewestMessageVisible and reset rely on
        // that.
        layoutManager = new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.VERTICAL, true);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new MessageAdapter(listener, onClick, resendFun);
        recyclerView.setAdapter(adapter);

        // Hook for subclasses, called last so that recyclerView, layoutManager and adapter are
        // already set when it runs.
        onCreated(rootView);
    }

    @Override
    public void reset() {
        recyclerView.scrollToPosition(0);
    }

    private static void loadImage(String photoUri, ImageView photoImageView) {
        App.getFormatter().loadAvatar(photoUri, photoImageView);
    }

    @Override
    public void setHeader(String photoUri, boolean hasName) {
        // The lambda captures photoUri, so every later bind of an incoming message loads this
        // avatar; the adapter rebinds all rows at once.
        adapter.setPhotoLoader(photoImageView -> loadImage(photoUri, photoImageView), hasName);
    }

    @Override
    public void showMessages(TypedCursor<SmsItem> messages, Collection<Long> messageIdsToHighlight) {
        // An empty cursor (size 0) shows the empty view; the RecyclerView itself is not hidden
        // either way.
        ViewUtils.setVisible(emptyView, messages.size() == 0);
        adapter.setMessages(messages);
        // Posted rather than run now because setMessages only notifies the adapter; holders for
        // the new rows exist only after the next layout pass.
        recyclerView.post(() -> highlightMessages(messageIdsToHighlight));
    }

    /**
     * Relies on stable ids: findViewHolderForItemId matches against getItemId, which is the
     * message id. Ids with no laid-out holder return null and are skipped silently.
     */
    private void highlightMessages(Collection<Long> messageIds) {
        for (long messageId : messageIds) {
            final RecyclerView.ViewHolder vh = recyclerView.findViewHolderForItemId(messageId);
            if (vh != null) {
                animateHighlight(vh.itemView);
            }
        }
    }

    @Override
    public void showSelection(Supplier<SmsItem> itemFilter) {
        adapter.setSelectionFilter(itemFilter);
    }

    @Override
    public boolean isNewestMessageVisible() {
        // findFirstVisibleItemPosition returns RecyclerView.NO_POSITION (-1) when nothing is laid
        // out, so an empty list reports false.
        return layoutManager.findFirstVisibleItemPosition() == 0;
    }

    private void animateHighlight(View rootView) {
        if (rootView != null) {
            // Fades the row from full opacity down to 0.2 and back over 1200 ms, ending at alpha 1
            // so the row is left fully visible.
            ObjectAnimator
                    .ofFloat(rootView, View.ALPHA, 1f, 0.2f, 1f)
                    .setDuration(1200)
                    .start();
        }
    }

    @Override
    public void scrollToMessage(long messageId) {
        // Linear search through the cursor; -1 means the id is not in the current cursor, and then
        // nothing scrolls.
        int index = adapter.indexOfMessage(messageId);
        if (index != -1) {
            recyclerView.scrollToPosition(index);
            // The target view is laid out only after the scroll, so the highlight is posted; if
            // findViewByPosition still returns null, animateHighlight does nothing.
            recyclerView.post(() -> highlightPosition(index));
        }
    }

    private void highlightPosition(int index) {
        final View vh = layoutManager.findViewByPosition(index);
        animateHighlight(vh);
    }

    /**
     * Empty by default; overriders receive the same root view the constructor searched.
     */
    protected void onCreated(View rootView) {
    }

    /**
     * Binds a TypedCursor of SmsItem; the item's type field doubles as the view type, and its id as
     * the stable item id.
     */
    private static class MessageAdapter extends RecyclerView.Adapter implements Consumer<ImageView> {

        /**
         * Holds one message row; the layout, and which optional views exist, depend on the view
         * type, so fields for views absent from a layout stay null and bind touches them only for
         * the matching item type.
         */
        private static class VH extends BaseViewHolder {

            /**
             * Built once per class from fillStatusIcons; SparseIntArray.get returns 0 for a status
             * with no entry.
             */
            private static final SparseIntArray STATUS_ICONS = Threads.tap(new SparseIntArray(5), VH::fillStatusIcons);

            // message status -> status icon
            private static void fillStatusIcons(SparseIntArray icons) {
                icons.put(0, R.drawable.ic_error);
                icons.put(1, R.drawable.ic_msg_sending);
                icons.put(2, R.drawable.ic_msg_sent);
                icons.put(3, R.drawable.ic_msg_delivered);
            }

            private final ClickableTextView textHolder;
            private final TextView dateView;
            private final ImageView statusView;
            private final ImageView photoView;
            private final View selectView;
            private final TextView senderView;
            private final TextView recipientView;

            /**
             * This is the adapter itself (via this::accept), so it always forwards to whatever
             * loader the adapter holds now, including one set after this holder was created.
             */
            private final Consumer<ImageView> photoLoader;
            private final View infoRoot;
            /**
             * True when a resend callback was supplied; bind combines it with a status of 0 to
             * decide whether the resend button shows.
             */
            private final boolean canResend;

            private final View resendView;

            // view type 1 is an incoming message, 2 an outgoing one
            VH(ViewGroup parent, int viewType, Consumer<ImageView> photoLoader,
               BiConsumer<Integer, Boolean> listener, Runnable onClick,
               ContextMenuConsumer resendFun) {
                // Any view type other than 1 falls back to the outgoing layout.
                super(parent, viewType == 1 ? R.layout.i_msg_in : R.layout.i_msg_out);

                this.photoLoader = photoLoader;

                textHolder = new MessageAdapter.VH.ClickableTextView(itemView.findViewById(R.id.message_text));
                dateView = itemView.findViewById(R.id.message_date);

                // Only outgoing rows look up the status icon; incoming holders keep null, and bind
                // reads it only when item.type is 2, which equals the view type this holder was
                // built for.
                statusView = viewType == 2 ? itemView.findViewById(R.id.i_message_out_status) : null;
                selectView = itemView.findViewById(R.id.z_select_img_iv);

                // May be null when the layout has no resend button, so the listener is attached
                // only when both the view and a callback exist.
                resendView = itemView.findViewById(R.id.i_msg_out_resend);
                canResend = resendFun != null;
                if (resendView != null && canResend) {
                    resendView.setOnClickListener(vw -> resend(resendFun, vw));
                }

                infoRoot = itemView.findViewById(R.id.z_msg_info_root);
                senderView = itemView.findViewById(R.id.z_msg_info_sender);
                recipientView = itemView.findViewById(R.id.z_msg_info_recipient);

                // A tap first toggles the sender/recipient panel, then reports the row's position
                // with longClick false.
                itemView.setOnClickListener(vw -> onTextClick(listener, vw));
                // One listener object serves both the row and, for incoming messages, the photo,
                // so a long press on either reports the same long click.
                View.OnLongClickListener longClickListener = vw -> onTextLongClick(listener, vw);
                itemView.setOnLongClickListener(longClickListener);

                if (viewType == 1) {
                    photoView = itemView.findViewById(R.id.i_msg_photo);
                    // A tap on the photo runs onClick with no position, so that callback cannot
                    // tell which message's photo was tapped.
                    photoView.setOnClickListener(vw -> runAction(onClick, vw));
                    photoView.setOnLongClickListener(longClickListener);
                } else {
                    photoView = null;
                }
            }

            /**
             * The view argument is unused; fun gets the position through withPosition, and the
             * adapter maps it to the SmsItem for the resend listener.
             */
            private void resend(ContextMenuConsumer fun, View vw) {
                withPosition(fun);
            }

            private void onTextClick(BiConsumer<Integer, Boolean> listener, View view) {
                ViewUtils.toggleVisibility(infoRoot);
                // Positions rather than items are passed so the adapter can resolve them against
                // its current cursor.
                withPosition(position -> notifyClick(listener, position));
            }

            private static void notifyClick(BiConsumer<Integer, Boolean> listener, int position) {
                listener.accept(position, false);
            }

            private static void notifyLongClick(BiConsumer<Integer, Boolean> listener, int position) {
                listener.accept(position, true);
            }

            private boolean onTextLongClick(BiConsumer<Integer, Boolean> listener, View view) {
                withPosition(position -> notifyLongClick(listener, position));
                // Returning true consumes the long press, so no ordinary click fires after it.
                return true;
            }

            private static void runAction(Runnable onClick, View vw) {
                onClick.run();
            }

            /**
             * "selecting" is true whenever a selection filter is set; it disables the text. The
             * photo is clickable only outside selection and when the contact has a name.
             */
            void bind(SmsItem item, boolean selected, boolean selecting, boolean hasName) {
                textHolder.setText(item.displayBody);
                textHolder.setEnabled(!selecting);

                dateView.setText(item.displayDate);

                // Outgoing only: status 0 maps to the error icon and is the only status that
                // offers resend. For example, status 0 with a resend callback shows the button,
                // while status 3 (delivered icon) hides it.
                if (item.type == 2) {
                    statusView.setImageResource(STATUS_ICONS.get(item.status));
                    ViewUtils.setVisible(resendView, item.status == 0 && canResend);
                }
                ViewUtils.setVisible(selectView, selected);

                // For incoming rows the photo is hidden while the row is selected, and the avatar
                // is loaded only when the photo is visible.
                if (item.type == 1) {
                    ViewUtils.setVisible(photoView, !selected);
                    if (!selected) {
                        photoLoader.accept(photoView);
                    }
                    // Example: with a filter set, selecting is true and the photo is neither
                    // clickable nor long-clickable even if the contact has a name; with no filter
                    // but hasName false it stays inert as well.
                    boolean isClickable = !selecting && hasName;
                    photoView.setClickable(isClickable);
                    photoView.setLongClickable(isClickable);
                }

                // Collapsed on every bind because holders are recycled; without this, a panel
                // opened on one message would show up expanded on another.
                ViewUtils.setVisible(infoRoot, false);
                senderView.setText(item.primaryText);
                recipientView.setText(item.secondaryText);
            }

            /**
             * Decides how a touch on a ClickableSpan in the message text is handled; highlight,
             * clearHighlight and clickSpan come from LinkTouchHandler.
             */
            private static class ClickableTextView extends LinkTouchHandler {

                public ClickableTextView(TextView tv) {
                    super(tv);
                }

                @Override
                protected boolean onSpanTouch(ClickableSpan span, MotionEvent event) {
                    if (span != null) {
                        int action = event.getAction();
                        // DOWN and MOVE keep the span highlighted; any other action ends the
                        // gesture and clears it. Only UP fires the click, so a CANCEL releases the
                        // span without clicking.
                        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
                            clearHighlight();
                            if (action == MotionEvent.ACTION_UP) {
                                clickSpan(span);
                            }
                        } else {
                            highlight(span);
                        }
                        // Consumes the event whenever a span is present; with no span the
                        // highlight is cleared and returning false lets the touch fall through.
                        return true;
                    }
                    clearHighlight();
                    return false;
                }

            }

        }

        /**
         * Starts as an empty cursor so setMessages can close the previous cursor without a null
         * check, and counts are 0 before the first load.
         */
        private TypedCursor<SmsItem> messages = TypedCursor.Empty.create();

        private boolean hasName;
        private Supplier<SmsItem> selectionFilter;
        /**
         * No-op loader until setHeader supplies one, so early binds leave avatars untouched.
         */
        private Consumer<ImageView> photoLoader = MessageAdapter::ignoreImage;
        private final BiConsumer<SmsItem, Boolean> selectListener;
        private final Consumer<SmsItem> resendListener;
        private final Runnable photoTapAction;

        MessageAdapter(BiConsumer<SmsItem /*item*/, Boolean /*longclick*/> selectListener,
                       Runnable photoTapAction,
                       Consumer<SmsItem> resendListener) {
            this.selectListener = selectListener;
            this.resendListener = resendListener;
            this.photoTapAction = photoTapAction;

            // Stable ids let RecyclerView match rows by message id across full rebinds;
            // highlightMessages depends on this through findViewHolderForItemId.
            setHasStableIds(true);
        }

        void setPhotoLoader(Consumer<ImageView> photoLoader, boolean hasName) {
            this.photoLoader = photoLoader;
            // A contact's name is what later makes photos clickable.
            this.hasName = hasName;
            notifyDataSetChanged();
        }

        void setMessages(TypedCursor<SmsItem> messages) {
            // The adapter owns the cursor it holds: the previous one is closed on replacement, so
            // a caller must not keep using a cursor after handing over a new one.
            this.messages.close();
            this.messages = messages;
            notifyDataSetChanged();
        }

        void setSelectionFilter(Supplier<SmsItem> selectionFilter) {
            this.selectionFilter = selectionFilter;
            // Passing null leaves selection mode, and every row is rebound with selecting false.
            notifyDataSetChanged();
        }

        @Override
        public void accept(ImageView imageView) {
            // Holders call this rather than a captured loader, so a setPhotoLoader call reaches
            // existing holders at their next bind.
            photoLoader.accept(imageView);
        }

        private void notifySelection(Integer pos, Boolean longClick) {
            // pos is a position in the current cursor; messages.get maps it to the item handed to
            // the selection listener.
            selectListener.accept(messages.get(pos), longClick);
        }

        private void notifyResend(int pos) {
            resendListener.accept(messages.get(pos));
        }

        public MessageAdapter.VH createMessageHolder(ViewGroup parent, int viewType) {
            // Without a resend listener the holder gets null, so canResend is false and the resend
            // button never shows.
            return new MessageAdapter.VH(parent, viewType, this::accept,
                    this::notifySelection, photoTapAction,
                    resendListener != null ? this::notifyResend : null);
        }

        public void bindMessage(MessageAdapter.VH holder, int position) {
            SmsItem item = messages.get(position);
            // Example: with a filter that matches the item, selected and selecting are both true;
            // with no filter, both are false.
            boolean selected = selectionFilter != null && selectionFilter.test(item);
            holder.bind(item, selected, selectionFilter != null, hasName);
        }

        int indexOfMessage(long messageId) {
            for (int i = 0; i < messages.size(); i++) {
                // O(n) over the cursor; if ids repeat, the first match wins.
                if (messages.get(i).id == messageId) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public MessageAdapter.VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return createMessageHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
            bindMessage((MessageAdapter.VH) rawHolder, position);
        }

        @Override
        public long getItemId(int position) {
            // The message id doubles as the stable id.
            return messages.get(position).id;
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The item type is the view type, so each holder is built for its item's kind: type 1
            // gets the incoming layout, and anything else gets the outgoing one.
            return messages.get(position).type;
        }

        private static void ignoreImage(ImageView view) {
        }

    }

}
