/*
 * Binds the conversation list RecyclerView. ConversationAdapter holds a TypedCursor of Recipient,
 * derives stable ids from item text, chooses a normal or tutor row and binds it with the selection
 * predicate and filter. View holders turn clicks, long presses, avatar taps and swipe releases
 * into ACTION_ codes. The adapter's onItemAction maps those codes to the consumers passed to the
 * constructor. Swipes come from a SwipeTouchListener, added only when both onRead and onDelete
 * exist, and are dropped while selecting.
 */
package ru.dravalia.sms.chat;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.dravalia.sms.R;
import ru.dravalia.sms.app.App;
import ru.dravalia.sms.data.model.Recipient;
import ru.dravalia.sms.util.TypedCursor;
import ru.dravalia.sms.util.StableIdMap;
import ru.dravalia.sms.util.SwipeTouchListener;
import ru.dravalia.sms.util.SwipeTouchListener.SwipeCallback;

import su.j2e.af.func.BiConsumer;
import su.j2e.af.func.Supplier;
import su.j2e.af.function.Consumer;
import su.j2e.af.ui.ViewHolders.BaseViewHolder;
import su.j2e.af.utils.ArrayUtils;
import su.j2e.af.utils.ViewUtils;

public class ConversationList implements ConvListView {

  // Item actions reported by the view holders
  private static final int ACTION_CANCEL = 0;
  /**
   * ACTION_CANCEL matches no branch in onItemAction; reporting it only hides the swipe layout
   * through notifyAction.
   */
  private static final int ACTION_CLICK = 1;
  private static final int ACTION_ICON = 2;
  private static final int ACTION_READ = 3;
  private static final int ACTION_DELETE = 4;
  private static final int ACTION_SELECT = 5;

  private static final int ITEM_TYPE_NORMAL = 0;
  /**
   * Tutor rows are chosen by Recipient.isTutor in getItemViewType.
   */
  private static final int ITEM_TYPE_TUTOR = 1;

  private final ConversationAdapter adapter;
  private final TextView emptyText;

  /**
   * Set by setSelection; while true, swipe callbacks are ignored.
   */
  private boolean selecting = false;

  public ConversationList(View view, BiConsumer<Recipient, Boolean> onOpen,
      Consumer<Recipient> onAvatar, Consumer<Recipient> onRead, Consumer<Recipient> onDelete) {
    RecyclerView listView = (RecyclerView) view.findViewById(R.id.z_conv_list_rv);
    adapter = new ConversationAdapter(onOpen, onAvatar, onRead, onDelete);
    listView.setAdapter(adapter);
    // Swiping is only enabled when both swipe actions are handled
    if (ArrayUtils.allNonNull(new Object[]{onRead, onDelete})) {
      listView.addOnItemTouchListener(new SwipeTouchListener(listView.getContext(), new SwipeCallback() {
        @Override
        public void onSwiped(RecyclerView.ViewHolder holder, float x) {
          if (!selecting) {
            adapter.onSwiped(holder, x);
          }
        }

        @Override
        public void onSwipeFinished(RecyclerView.ViewHolder holder, float x, float velocity) {
          if (!selecting) {
            adapter.onSwipeFinished(holder, x, velocity);
          }
        }
      }));
    }
    emptyText = (TextView) view.findViewById(R.id.z_conv_list_empty_text);
  }

  @Override
  public void showConversations(TypedCursor<Recipient> cursor) {
    adapter.setList(cursor);
    // The empty text is visible only when the cursor has zero rows.
    ViewUtils.setVisible(emptyText, cursor.size() == 0);
  }

  @Override
  public void setSelection(Supplier<Recipient> selection) {
    adapter.setSelection(selection);
    selecting = selection != null;
  }

  /**
   * Row holder for one conversation, with swipe handling for read (right) and delete (left).
   */
  public static class ConversationViewHolder extends BaseViewHolder {

    /**
     * Rightward swipe limit in pixels; releasing at or beyond it reports ACTION_READ.
     */
    private final float maxX;
    private final ActionListener listener;

    private final View root;
    private final View swipeLayout;
    private final ImageView readButton;
    private final View unreadBadge;
    private final TextView unreadCount;

    private final View selectIcon;

    private int accentColor;
    private TextView bodyText;
    private TextView titleView;
    private ImageView photoView;
    private TextView timeView;
    private View errorIcon;

    /**
     * Shared by the row and the avatar, so a long press on either enters selection.
     */
    private final View.OnLongClickListener longClickListener =
        view -> onLongPress(view);

    /**
     * Finds only the views both row layouts share; TutorViewHolder uses this constructor directly,
     * so the content fields below stay null for it.
     */
    ConversationViewHolder(ViewGroup parent, int layoutId, ActionListener listener) {
      super(parent, layoutId);
      maxX = getContext().getResources().getDimension(R.dimen.conv_max_swipe_right);
      this.listener = listener;
      root = findView(R.id.z_conv_root);

      swipeLayout = findView(R.id.z_conv_swipe_layout);
      readButton = (ImageView) findView(R.id.z_conv_swipe_read);
      unreadBadge = findView(R.id.z_conv_unread);
      unreadCount = (TextView) findView(R.id.z_conv_unread_count);

      selectIcon = findView(R.id.z_select_img_iv);

      itemView.setOnClickListener(view -> onContentClick(view));
      itemView.setOnLongClickListener(longClickListener);
    }

    private boolean onLongPress(View view) {
      notifyAction(ACTION_SELECT);
      // Returning true consumes the long press, so no click follows it.
      return true;
    }

    private void onContentClick(View view) {
      notifyAction(ACTION_CLICK);
    }

    ConversationViewHolder(ViewGroup parent, ActionListener listener) {
      this(parent, R.layout.i_conv, listener);
      accentColor = App.getFormatter().getAccentColor(getContext());
      bodyText = (TextView) findView(R.id.i_conv_text);
      titleView = (TextView) findView(R.id.i_conv_title);
      photoView = (ImageView) findView(R.id.i_conv_photo);
      timeView = (TextView) findView(R.id.i_conv_time);
      errorIcon = findView(R.id.i_conv_error);

      photoView.setOnClickListener(view -> onPhotoClick(view));
      photoView.setOnLongClickListener(longClickListener);
    }

    private void onPhotoClick(View view) {
      notifyAction(ACTION_ICON);
    }

    protected void notifyAction(int action) {
      // The swipe layout is hidden first; the position check skips holders that no longer have an
      // adapter position.
      setSwipeState(false, false);
      if (hasAdapterPosition()) {
        listener.onAction(getAdapterPosition(), action, itemView);
      }
    }

    protected void bindBasic(Recipient item, boolean selected) {
      // Holders are recycled, so any running swipe animation and offset from a previous item is
      // cleared.
      root.animate().cancel();
      root.setTranslationX(0);
      setSwipeState(false, false);

      // The badge shows for isMarked or a positive unreadCount; the count is at least 1, e.g.
      // unreadCount 0 still shows 1.
      boolean visible = item.isMarked || item.unreadCount > 0;
      ViewUtils.setVisible(unreadBadge, visible);
      unreadCount.setText(String.valueOf(Math.max(item.unreadCount, 1)));
      readButton.setActivated(visible);

      ViewUtils.setVisible(selectIcon, selected);
    }

    protected void bind(Recipient item, boolean selected, boolean selectMode, String filter) {
      bindBasic(item, selected);
      // With a non-empty filter, the title comes from formatText, which receives the accent colour
      // and the filter.
      titleView.setText(TextUtils.isEmpty(filter) ? item.label
          : item.formatText(accentColor, filter));
      ViewUtils.setVisible(errorIcon, item.isFailed);
      timeView.setText(item.time);
      bodyText.setText(item.subtitle);

      // Selected rows hide the photo so the select icon shows; the image is loaded only when
      // visible.
      ViewUtils.setVisible(photoView, !selected);
      if (!selected) {
        item.loadImage(photoView);
      }
      // Avatar taps are off in select mode or when the conversation is not a contact's.
      boolean longClickable = !selectMode && item.hasCustomName;
      photoView.setClickable(longClickable);
      photoView.setLongClickable(longClickable);
    }

    /**
     * The read button shows only for a rightward swipe; a leftward swipe shows the swipe layout
     * alone.
     */
    private void setSwipeState(boolean shown, boolean deleteState) {
      ViewUtils.setVisible(swipeLayout, shown);
      ViewUtils.setVisible(readButton, shown && !deleteState);
      root.setActivated(shown);
    }

    /**
     * Only rightward travel is capped: with maxX 100, x 150 gives translation 100, while x -300
     * stays -300 and sets delete state.
     */
    void onSwipe(float x) {
      root.setTranslationX(Math.min(maxX, x));
      setSwipeState(true, x < 0);
    }

    // Past half the width to the left deletes, anything else snaps back
    void onSwipeReleased(float curX, float velX) {
      // Example: width 1000 needs curX below -500. With velX -2000, 2000/5000 = 0.4, so the
      // duration is 500 * 0.6 = 300 ms. The speed factor is capped at 0.9, so a fast fling still
      // takes 50 ms.
      if (curX < -itemView.getWidth() / 2 && velX < 100) {
        int duration =
            (int) (500 * (1.0 - Math.min(Math.abs(velX / 5000f), 0.9)));
        root.animate().setDuration(duration).translationX(-itemView.getWidth())
            .withEndAction(() -> onSwipeDelete());
      } else {
        // Otherwise the row snaps back in 200 ms, then reports read if the release point reached
        // maxX, else cancel.
        root.animate().setDuration(200).translationX(0)
            .withEndAction(() -> onSwipeCommit(curX));
      }
    }

    private void onSwipeDelete() {
      notifyAction(ACTION_DELETE);
    }

    private void onSwipeCommit(float x) {
      notifyAction(x >= maxX ? ACTION_READ : ACTION_CANCEL);
    }

    interface ActionListener {

      void onAction(int position, int action, View view);
    }
  }

  /**
   * Tutor row: outside select mode a tap animates the photo; in select mode it acts like a normal
   * row.
   */
  private static class TutorViewHolder extends ConversationViewHolder {

    private final View photo;
    /**
     * Updated by bind and read by onTutorClick.
     */
    private boolean selectMode = false;

    public TutorViewHolder(ViewGroup parent, ActionListener listener) {
      super(parent, R.layout.i_tutor, listener);
      photo = findView(R.id.i_tutor_photo);
      // Replaces the click listener set by the base constructor; the long click listener still
      // enters selection.
      itemView.setOnClickListener(view -> onTutorClick(view));
    }

    private void onTutorClick(View view) {
      if (selectMode) {
        notifyAction(ACTION_CLICK);
      } else {
        // Press feedback only: shrink to 90%, then onPressAnimationEnd restores full size.
        photo.animate().scaleX(0.9F).scaleY(0.9F)
            .withEndAction(() -> onPressAnimationEnd());
      }
    }

    private void onPressAnimationEnd() {
      photo.animate().scaleX(1).scaleY(1);
    }

    @Override
    protected void bind(Recipient item, boolean selected, boolean selectMode, String filter) {
      // Tutor rows bind only the badge, swipe reset and select icon, since their content views
      // were never looked up.
      bindBasic(item, selected);
      this.selectMode = selectMode;
    }
  }

  /**
   * Adapter over the recipient cursor; it also receives the swipe callbacks and forwards them to
   * the touched holder.
   */
  public static class ConversationAdapter
      extends RecyclerView.Adapter<ConversationViewHolder>
      implements SwipeCallback {

    /**
     * Needed because stable ids are enabled; ids come from each item's text.
     */
    private final StableIdMap idMap = new StableIdMap();

    private final BiConsumer<Recipient, Boolean> onOpen;
    private final Consumer<Recipient> onAvatar;
    private final Consumer<Recipient> onRead;
    private final Consumer<Recipient> onDelete;

    private String filter;

    /**
     * Starts as an empty cursor so size and close work before the first setList.
     */
    private TypedCursor<Recipient> list = TypedCursor.Empty.create();
    private Supplier<Recipient> selection;

    public ConversationAdapter(BiConsumer<Recipient, Boolean> onOpen,
        Consumer<Recipient> onAvatar, Consumer<Recipient> onRead, Consumer<Recipient> onDelete) {
      setHasStableIds(true);
      this.onOpen = onOpen;
      this.onAvatar = onAvatar;
      this.onRead = onRead;
      this.onDelete = onDelete;
    }

    private Recipient getItem(int position) {
      return list.get(position);
    }

    public void setList(TypedCursor<Recipient> list) {
      // Always clears the filter and forces a full refresh.
      updateList(list, null, true);
    }

    public void updateList(TypedCursor<Recipient> list, String filter, boolean force) {
      this.filter = filter;
      // The previous cursor is closed before it is replaced; the adapter owns the cursor it holds.
      this.list.close();
      this.list = list;
      // With force false nothing is notified, so the caller must notify the RecyclerView itself.
      if (force) {
        notifyDataSetChanged();
      }
    }

    public void setSelection(Supplier<Recipient> selection) {
      this.selection = selection;
      notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
      return idMap.getId(getItem(position).text);
    }

    @Override
    public ConversationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // Each holder reports its adapter position, which onItemAction resolves against the current
      // cursor.
      ConversationViewHolder.ActionListener listener =
          (item, action, view) -> onItemAction(item, action, view);

      if (viewType == ITEM_TYPE_NORMAL) {
        return new ConversationViewHolder(parent, listener);
      } else {
        return new TutorViewHolder(parent, listener);
      }
    }

    private void onItemAction(int item, int action, View view) {
      Recipient conv = getItem(item);
      if (action == ACTION_CLICK) {
        onOpen.accept(conv, false);
      } else if (action == ACTION_SELECT) {
        onItemLongClick(conv, view);
      } else if (action == ACTION_READ) {
        onRead.accept(conv);
      } else if (action == ACTION_DELETE) {
        onDelete.accept(conv);
      } else if (action == ACTION_ICON) {
        onAvatar.accept(conv);
      }
    }

    /**
     * A long press opens the conversation with the flag true; subclasses can override it.
     */
    protected void onItemLongClick(Recipient item, View view) {
      onOpen.accept(item, true);
    }

    @Override
    public void onBindViewHolder(ConversationViewHolder holder, int position) {
      boolean selectMode = this.selection != null;
      // The selection predicate is tested only in select mode.
      boolean selected = selectMode && this.selection.test(getItem(position));
      holder.bind(getItem(position), selected, selectMode, filter);
    }

    @Override
    public int getItemCount() {
      return list.size();
    }

    @Override
    public int getItemViewType(int position) {
      return getItem(position).isTutor ? ITEM_TYPE_TUTOR
          : ITEM_TYPE_NORMAL;
    }

    /**
     * Each holder this adapter creates is a ConversationViewHolder, which the cast relies on.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder holder, float x) {
      ((ConversationViewHolder) holder).onSwipe(x);
    }

    @Override
    public void onSwipeFinished(RecyclerView.ViewHolder holder, float curX, float velX) {
      ((ConversationViewHolder) holder).onSwipeReleased(curX, velX);
    }
  }
}
