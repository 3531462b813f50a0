/*
 * Conversation screen built on the shared chat fragment, adding a compose bar, voice input,
 * toolbar actions and number-picker dialogs. The fragment owns the widgets and hands user actions
 * straight to the ConversationPresenter. The presenter calls back through the ConversationView
 * methods to update the status, SIMs, input text and header. Number choices from
 * ChooseNumberDialog arrive in onDialogEvent and are routed by dialog mode to set the primary
 * number, dial or send. Text edits reach the presenter only through a watcher that is attached
 * after view state is restored.
 */
package ru.dravalia.sms.conversation;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.List;

import ru.dravalia.sms.R;
import ru.dravalia.sms.app.App;
import ru.dravalia.sms.chat.MessageListView;
import ru.dravalia.sms.chat.Presenter;
import ru.dravalia.sms.chat.ToolbarHolder;
import ru.dravalia.sms.data.model.Conversation;
import ru.dravalia.sms.data.model.Counter;

import su.j2e.af.func.Supplier;
import su.j2e.af.platform.intent.IntentFactory;
import su.j2e.af.utils.BundleUtils;
import su.j2e.af.utils.ContextUtils;
import su.j2e.af.utils.ViewUtils;
import su.j2e.af.ui.TextChangeWatcher;

public class ConversationFragment extends ru.dravalia.sms.chat.ConversationFragment
    implements ConversationContract.ConversationView {

  private static final String PREFIX = "ru.dravalia.sms.b.b.d";
  private static final String ARG_TEXT = PREFIX + ".ARG_TEXT";
  private static final String ARG_NEW_CONV = PREFIX + ".ARG_NEW_CONV";

  @Override
  protected Presenter createPresenter(long numberQueryArgs) {
    return buildPresenter(numberQueryArgs);
  }

  /**
   * Adds two values to the base arguments. The body becomes the presenter's initial draft and also
   * opens the keyboard. The newConv flag asks for the number picker to open once a group
   * conversation loads.
   */
  public static Bundle createArguments(String recipient,
                                       String body, long numberQueryArgs,
                                       boolean newConv) {
    return BundleUtils.builder(ru.dravalia.sms.chat.ConversationFragment
        .createArguments(recipient, numberQueryArgs))
        .putString(ARG_TEXT, body)
        .putBoolean(ARG_NEW_CONV, newConv)
        .build();
  }

  interface ToggleListener {

    void setActive(boolean isActive);
  }

  interface ConversationUi {

    EditText getInputField();

    void showStatus(int state, boolean isCharSendable, CharSequence status);

    void setHint(CharSequence text);

    void setText(String text, boolean setSelection);

    void showSims(Counter counter, List<Counter> total);

    void setNormalMode(boolean isNormalMode);

    void hideInput();

    void setMultipleNumbers(boolean multipleNumbers);

    void showKeyboard();

  }

  private ConversationUi ui;
  private ToggleListener toggleListener;

  private boolean insertingSpokenText = false;

  private MenuItem callItem;
  private MenuItem primaryItem;
  private MenuItem addContactItem;

  private boolean openPickerOnLoad = false;

  /**
   * The presenter gets this fragment as its view, the recipient as its address and the body
   * argument as its initial draft.
   */
  protected ConversationContract.ConversationPresenter buildPresenter(long numberQueryArgs) {
    return App.getInstance().obtainConversationPresenter(
        numberQueryArgs, this, recipient, getArgumentsOrEmpty().getString(ARG_TEXT));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The flag is set only on a fresh start and never on recreation, so the picker does not reopen
    // after a configuration change.
    openPickerOnLoad = savedInstanceState == null
        && getArgumentsOrEmpty().getBoolean(ARG_NEW_CONV);

    View view = super.onCreateView(inflater, container, savedInstanceState);

    headerView.toolbar.setNavigationOnClickListener(this::onNavigationClick);
    headerView.toolbar.setOnMenuItemClickListener(this::onToolbarItemClick);
    callItem = headerView.findToolbarItem(R.id.m_conv_call);
    primaryItem = headerView.findToolbarItem(R.id.m_conv_primary);
    addContactItem = headerView.findToolbarItem(R.id.m_conv_add_to_cont);
    headerView.selectToolbar.setOnMenuItemClickListener(this::onSelectionItemClick);
    headerView.selectToolbar.setNavigationOnClickListener(this::onClearSelectionClick);

    // The bound method references capture the presenter as it is now, so it must already be
    // non-null after the base onCreateView.
    ui = new ComposeBar(view,
        ((ConversationContract.ConversationPresenter) presenter)::restoreDraft,
        ((ConversationContract.ConversationPresenter) presenter)::onSendClick,
        this::shareText,
        ((ConversationContract.ConversationPresenter) presenter)::onSimSelected);

    // Spoken text is routed through insertSpokenText. The hosting activity must implement
    // ComponentProvider, or this cast throws.
    toggleListener = new VoiceInput(App.getInstance().getSettings(), this,
        ((ComponentProvider) getActivity()).getComponent(), view, this::insertSpokenText);

    // The keyboard is shown only when the fragment was launched with a body.
    if (getArgumentsOrEmpty().getString(ARG_TEXT) != null) {
      ui.showKeyboard();
    }

    return view;
  }

  private void onNavigationClick(View v) {
    getHostActivity().onBackPressedSuper();
  }

  private boolean onToolbarItemClick(MenuItem menuItem) {
    if (menuItem.getItemId() == R.id.m_conv_call) {
      ((ConversationContract.ConversationPresenter) presenter).onCallClick();
    } else if (menuItem.getItemId() == R.id.m_conv_primary) {
      showNumberPicker();

    } else if (menuItem.getItemId() == R.id.m_conv_add_to_cont) {
      ((ConversationContract.ConversationPresenter) presenter).onAddContactClick();
    }
    return true;
  }

  private boolean onSelectionItemClick(MenuItem menuItem) {
    int id = menuItem.getItemId();
    // Each selection menu item maps to a handleMenuAction code: select all is 3, copy is 2, trash
    // is 1 and share is 4.
    if (id == R.id.m_sel_all) {
      ((ConversationContract.ConversationPresenter) presenter).handleMenuAction(3);
    } else if (id == R.id.m_conv_sel_copy) {
      ((ConversationContract.ConversationPresenter) presenter).handleMenuAction(2);
    } else if (id == R.id.m_conv_sel_trash) {
      ((ConversationContract.ConversationPresenter) presenter).handleMenuAction(1);
    } else if (id == R.id.m_conv_sel_share) {
      ((ConversationContract.ConversationPresenter) presenter).handleMenuAction(4);
    }
    return true;
  }

  private void onClearSelectionClick(View v) {
    ((ConversationContract.ConversationPresenter) presenter).handleMenuAction(0);
  }

  /**
   * The flag is set only for the duration of setText. If setText changes the input field, the text
   * watcher runs inside the call and reports the edit to the presenter as significant.
   */
  private void insertSpokenText(String text) {
    insertingSpokenText = true;
    ui.setText(text, true);
    insertingSpokenText = false;
  }

  @Override
  protected ToolbarHolder createHeaderView(View view) {
    return new ToolbarHolder(view, R.menu.m_conv, R.menu.m_conv_sel);
  }

  @Override
  public void onDialogEvent(Object obj) {
    if (!(obj instanceof ChooseNumberDialog.ChooseNumberResult)) {
      return;
    }

    ChooseNumberDialog.ChooseNumberResult event = (ChooseNumberDialog.ChooseNumberResult) obj;
    if (event.mode == 0) {
      ((ConversationContract.ConversationPresenter) presenter).setPrimaryNumber(event.text);

    } else if (event.mode == 1) {
      ((ConversationContract.ConversationPresenter) presenter)
          .onNumberSelected(event.text, event.replaceInput);

    } else if (event.mode == 2) {
      ((ConversationContract.ConversationPresenter) presenter)
          .sendText(event.text, event.replaceInput);
    }
  }

  @Override
  protected MessageListView createMessageView(View view) {
    return new MessageListView(
        view, ((ConversationContract.ConversationPresenter) presenter)::selectMessage,
        this::openDetails,
        ((ConversationContract.ConversationPresenter) presenter)::resendMessage) {

      // The indicator stays visible while the list can still scroll further down.
      @Override
      protected void onCreated(View view) {
        final View scroll = view.findViewById(R.id.f_conv_scroll_indicator);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
          @Override
          public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            ViewUtils.setVisible(scroll, recyclerView.canScrollVertically(1));
          }
        });
      }
    };
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);

    // The watcher is attached after the base restore, so that restored text does not count as an
    // edit.
    ui.getInputField().addTextChangedListener(new TextChangeWatcher(this::onTextChanged));
  }

  /**
   * insertingSpokenText is passed as isUserEvent, so only spoken insertions are flagged.
   */
  private void onTextChanged(TextChangeWatcher.ChangeEvent event) {
    ((ConversationContract.ConversationPresenter) presenter).onInputChanged(event, insertingSpokenText);
  }

  private void showNumberPicker() {
    getHostActivity().showFragment(ChooseNumberDialog.newInstance(recipient, 0));
  }

  @Override
  public boolean isBackHandled() {
    // Back is consumed only when the presenter actually had a selection to clear.
    return ((ConversationContract.ConversationPresenter) presenter).clearSelection();
  }

  @Override
  public void showSelection(Supplier predicate, int pending) {
    super.showSelection(predicate, pending);
    ui.setNormalMode(false);
    toggleListener.setActive(false);
  }

  @Override
  public void hideSelection() {
    super.hideSelection();
    ui.setNormalMode(true);
    toggleListener.setActive(true);
  }

  @Override
  public void showSims(Counter counter, List<Counter> total) {
    // The selected SIM is shown only when there is more than one SIM.
    ui.showSims(counter != null && total.size() > 1 ? counter : null, total);
    ui.setHint(App.getFormatter().formatSimHint(counter, total.size()));
  }

  @Override
  public void showHeader(Conversation conv) {
    // Input is hidden for conversations without a valid phone. Calling needs a valid number, the
    // primary-number item is enabled only for groups, and add-to-contacts only for unnamed
    // conversations.
    super.showHeader(conv);

    // compose menu
    if (!conv.hasValidPhone) {
      ui.hideInput();
    }
    ui.setMultipleNumbers(conv.numbers.size() > 1);
    ViewUtils.setItemEnabled(callItem, conv.hasValidNumber);
    ViewUtils.setItemEnabled(primaryItem, conv.isGroup);
    ViewUtils.setItemEnabled(addContactItem, conv.isUnnamed);

    // The flag is cleared after the first showing, so later header refreshes do not reopen the
    // picker.
    if (conv.isGroup && openPickerOnLoad) {
      showNumberPicker();
      openPickerOnLoad = false;
    }
  }

  @Override
  public void showStatus(int state, boolean isCharSendable, int charCount, int partCount) {
    CharSequence status = App.getFormatter().formatCount(charCount, partCount);
    ui.showStatus(state, isCharSendable, status);
  }

  @Override
  public void setInputText(String text) {
    EditText inputField = ui.getInputField();
    // Replaces the whole editable content in place. The attached watcher reports this to the
    // presenter like any other edit.
    inputField.getText().replace(0, inputField.length(), text);
  }

  @Override
  public boolean isNewestMessageVisible() {
    return conversationView.isNewestMessageVisible();
  }

  @Override
  public void showSendDialog() {
    getHostActivity()
        .showFragment(ChooseNumberDialog.newInstance(recipient, 2));
  }

  @Override
  public void showCallDialog() {
    getHostActivity()
        .showFragment(
            ChooseNumberDialog.newInstance(recipient, 1));
  }

  @Override
  public void showUndo(Runnable onUndo) {
    // Undo runs the Runnable that the presenter got from the store's prepareDelete.
    snackbar.createWithAction(R.string.moved_to_trash, R.string.undo, onUndo);
  }

  @Override
  public void copyToClipboard(CharSequence text) {
    ContextUtils.copyToClipboard(getContext(), text, true);
  }

  @Override
  public void shareText(CharSequence text) {
    launch(IntentFactory.createShareChooser(text, null));
  }

  @Override
  public void addToContacts(String number) {
    launch(IntentFactory.newContactIntent(number));
  }

  @Override
  public void dialNumber(String number) {
    launch(IntentFactory.dialIntent(number));
  }

  @Override
  protected int getLayoutId() {
    return R.layout.f_conv;
  }

  @Override
  public void showMoved() {
    // Called after a resend, once the failed message has been deleted.
    conversationView.reset();
  }

}
