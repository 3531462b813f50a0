/*
 * Drives the conversation screen: it loads the conversation and its messages from the store,
 * tracks the compose input, draft-restore state and message selection, and sends texts or dials
 * numbers. While started, it checks every second whether to mark the conversation read, and it
 * installs a number filter on the store. stop saves the draft and removes that filter. Input edits
 * feed inputState: 0 for empty, 1 for text, 2 when an earlier draft can be restored, and
 * restoreDraft then either clears the input or restores the draft. Sending and calling use the
 * primary address when one is set, otherwise they ask the view for a number dialog.
 */
package ru.dravalia.sms.conversation;

import android.text.TextUtils;

import java.util.Collections;
import java.util.regex.Pattern;

import ru.dravalia.sms.app.SmsController;
import ru.dravalia.sms.app.SmsDispatcher;
import ru.dravalia.sms.chat.BasePresenter;
import ru.dravalia.sms.data.SmsStore;
import ru.dravalia.sms.data.model.Conversation;
import ru.dravalia.sms.data.model.Counter;
import ru.dravalia.sms.data.model.SmsItem;
import ru.dravalia.sms.util.RepeatingScheduler;
import ru.dravalia.sms.util.SelectionSet;
import ru.dravalia.sms.util.TypedCursor;

import su.j2e.af.func.Result;
import su.j2e.af.func.Supplier;
import su.j2e.af.app.Threads;
import su.j2e.af.util.TextStats;
import su.j2e.af.ui.TextChangeWatcher;

public class ConversationPresenterImpl extends BasePresenter<ConversationContract.ConversationView>
    implements ConversationContract.ConversationPresenter {

  /**
   * Matches at most one word with surrounding whitespace. For example, "" and " foo " match, but
   * "a b" does not.
   */
  private static final Pattern SINGLE_WORD_PATTERN = Pattern.compile("\\s*\\S*\\s*");

  private final String address;
  private final String initialDraft;
  private final SmsDispatcher dispatcher;
  private final SmsController controller;
  private final Result callback;
  /**
   * Keyed by message id. Every change to the selection calls updateSelection.
   */
  private final SelectionSet<SmsItem, Long> selection =
      new SelectionSet<>(item -> item.id, this::updateSelection);

  private TypedCursor<SmsItem> messages;

  private RepeatingScheduler scheduler = new RepeatingScheduler();
  /**
   * Holds only for numbers of the loaded conversation, and only while its newest message is
   * visible.
   */
  private final Supplier<String> filter = this::matchesNumber;
  /**
   * The filter last set on the store: a screen started on top of this one sets its own before
   * this one stops.
   */
  private static Supplier<String> shownFilter;
  /**
   * Stays null until the first updateView with updateInput fills it from the initial or stored
   * draft.
   */
  private String inputText;
  /**
   * Counts the small edits made since the last significant one.
   */
  private int mismatchCount = 0;
  private boolean trackDraft = true;
  /**
   * The text as it was before the last significant change. It is null when there is nothing to
   * restore.
   */
  private String draft;
  private Conversation conversation;
  private int inputState = 0;

  public ConversationPresenterImpl(String address, String draft,
                                   SmsStore bus,
                                   SmsDispatcher dispatcher,
                                   SmsController controller) {
    super(bus);

    this.address = address;
    this.initialDraft = draft;
    this.dispatcher = dispatcher;
    this.controller = controller;
    this.callback = controller.addCallback(this::onControllerUpdate);
  }

  private void onControllerUpdate() {
    refreshStatus(true);
  }

  @Override
  public void destroy() {
    callback.cancel();

    super.destroy();
  }

  @Override
  public void start() {
    super.start();
    // Every second, marks the conversation read while its newest message is in view.
    scheduler.schedule(this::markConversationRead, 1000L);
    // The assignment records this presenter's filter as the most recent one, so stop can tell
    // whether another screen has replaced it.
    bus.setFilter(shownFilter = filter);
  }

  private void markConversationRead() {
    if (conversation != null && view.isNewestMessageVisible()) {
      bus.markConversationsRead(Collections.singleton(address), false);
    }
  }

  private boolean matchesNumber(String number) {
    return conversation != null && conversation.numbers.contains(number) && view.isNewestMessageVisible();
  }

  @Override
  public void stop() {
    // The draft is saved only once the conversation has loaded, so an early stop cannot store an
    // input that was never filled.
    if (conversation != null) {
      bus.setDraft(address, inputText);
    }
    scheduler.cancelAll();
    // The filter is cleared so the store no longer consults this presenter after stop, unless a
    // screen started since has set its own.
    if (shownFilter == filter) {
      bus.setFilter(null);
    }

    super.stop();
  }

  /**
   * forceUpdate reloads both the conversation and the messages, otherwise the cached ones are
   * reused. A conversation missing from the store closes the screen. The input is filled only
   * once, and an initial draft takes precedence over the stored one.
   */
  @Override
  protected void updateView(boolean forceUpdate, boolean updateInput) {
    if (conversation == null || forceUpdate) {
      conversation = bus.getConversation(address);
    }

    if (conversation == null) {
      view.closeScreen();
      return;
    }

    view.showHeader(conversation);

    if (messages == null || forceUpdate) {
      messages = bus.queryMessagesByAddresses(conversation.numbers);
    }
    view.showMessages(messages, bus.getUnreadIds(address));

    if (updateInput) {
      updateSelection();

      if (inputText == null) {
        inputText = initialDraft != null ? initialDraft
            : Threads.firstNonNull(conversation.draft, "");
        view.setInputText(inputText);
        if (!TextUtils.isEmpty(inputText)) {
          inputState = 1;
        }
      }

      refreshStatus(true);
    }
  }

  private void updateSelection() {
    if (selection.hasSelection()) {
      view.showSelection(selection.getPredicate(), selection.size());
    } else {
      view.hideSelection();
    }
  }

  @Override
  public void onSimSelected(Counter counter) {
    controller.selectSim(counter);
  }

  @Override
  public boolean clearSelection() {
    return selection.clearSelection();
  }

  @Override
  public void onAddContactClick() {
    if (conversation.numbers.size() == 1) {
      view.addToContacts(conversation.numbers.get(0));
    }
  }

  /**
   * For example, a significant edit made on empty text saves "" as the draft. State 2 is then
   * shown as 1, because there is nothing to restore.
   */
  private void refreshStatus(boolean updateSelection) {
    if (updateSelection) {
      view.showSims(controller.getCurrentSim(), controller.getSims());
    }

    int state = inputState;
    if (TextUtils.isEmpty(draft) && state == 2) {
      state = 1;
    }
    view.showStatus(state, dispatcher.isSendable(inputText),
        TextStats.Chars.left(inputText), dispatcher.countParts(inputText));
  }

  @Override
  public void onInputChanged(TextChangeWatcher.ChangeEvent event, boolean isUserEvent) {
    // Example: "hello" plus a pasted 15-character text differs in length by 15, which is at least
    // 10, so the edit is significant. "hello" is saved as the draft and the state becomes 2. Three
    // one-letter edits then raise mismatchCount to 3, which drops the draft, so the state becomes
    // 1.
    inputText = event.after;
    // Save original draft
    if (isSignificantChange(event.removed, event.inserted, isUserEvent)) {
      mismatchCount = 0;
      if (trackDraft) {
        draft = event.before;
      }
    } else if (draft != null) {
      // Note: drop the saved draft after more than two small edits
      mismatchCount++;
      if (mismatchCount > 2) {
        draft = null;
      }
    }

    if (draft == null) {
      inputState = TextUtils.isEmpty(inputText) ? 0 : 1;
    } else {
      inputState = 2;
    }
    refreshStatus(false);
  }

  /**
   * A change is significant when flagged by the caller, when the length changes by 10 or more, or
   * when the removed or inserted text spans more than one word.
   */
  private boolean isSignificantChange(String removed, String inserted, boolean isUserEvent) {
    return isUserEvent || Math.abs(removed.length() - inserted.length()) >= 10
        || !SINGLE_WORD_PATTERN.matcher(removed).matches()
        || !SINGLE_WORD_PATTERN.matcher(inserted).matches();
  }

  @Override
  public void restoreDraft() {
    if (inputState == 1) {
      clearInput();
    } else if (inputState == 2 && draft != null) {
      // The draft is cleared and tracking is switched off first. That way the edit caused by
      // setInputText neither saves the current text as a new draft nor counts as a small edit.
      trackDraft = false;
      String d = draft;
      draft = null;
      view.setInputText(d);
      trackDraft = true;
    }
  }

  private void clearInput() {
    view.setInputText("");
  }

  @Override
  public void resendMessage(SmsItem item) {
    // The old message is deleted and its body is sent again to the same address. The compose input
    // is left untouched.
    bus.deleteForever(Collections.singleton(item.id));
    dispatchText(item.address, item.body, false);
    view.showMoved();
  }

  @Override
  public void selectMessage(SmsItem item, boolean isSelected) {
    selection.toggle(item, isSelected);
  }

  @Override
  public void handleMenuAction(int mode) {
    // Select all returns early so the new selection is kept. Every other action works on the
    // selected ids and then clears the selection.
    if (mode == 3) {
      selection.addAll(messages);
      return;
    } else if (mode == 1) {
      view.showUndo(bus.prepareDelete(selection.getSelectedKeys()));
    } else if (mode == 2) {
      view.copyToClipboard(bus.getBodies(selection.getSelectedKeys()));
    } else if (mode == 4) {
      view.shareText(bus.getBodies(selection.getSelectedKeys()));
    }
    selection.clearSelection();
  }

  @Override
  public void onSendClick(boolean chooseDest) {
    // Expects the conversation to have been loaded by updateView.
    if (chooseDest || conversation.primaryAddress == null) {
      view.showSendDialog();
    } else {
      dispatchText(conversation.primaryAddress, inputText, true);
    }
  }

  @Override
  public void setPrimaryNumber(String text) {
    bus.setPrimaryNumber(conversation.id, text);
  }

  @Override
  public void onCallClick() {
    if (conversation.primaryAddress != null) {
      view.dialNumber(conversation.primaryAddress);
    } else {
      view.showCallDialog();
    }
  }

  @Override
  public void onNumberSelected(String item, boolean replace) {
    // replace carries the remember checkbox: when it is checked, the chosen number becomes the
    // primary one before dialing.
    if (replace) {
      setPrimaryNumber(item);
    }
    view.dialNumber(item);
  }

  @Override
  public void sendText(String number, boolean replace) {
    if (replace) {
      setPrimaryNumber(number);
    }
    dispatchText(number, inputText, true);
  }

  private void dispatchText(String number, String text, boolean clearInput) {
    dispatcher.sendSms(number, text);
    if (clearInput) {
      clearInput();
    }
  }

}
