/*
 * Base fragment for a conversation screen. It reads the recipient from its arguments on attach. In
 * onCreateView it builds the message view, snackbar and toolbar holder from a layout and factories
 * the subclass provides. Presenter callbacks from ConversationContract.Listener are routed to
 * those views. showHeader stores the contact lookup key that a toolbar tap uses to open the
 * contact.
 */
package ru.dravalia.sms.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collection;

import ru.dravalia.sms.R;
import ru.dravalia.sms.data.model.Conversation;
import ru.dravalia.sms.data.model.SmsItem;
import ru.dravalia.sms.util.SnackbarColorizer;
import ru.dravalia.sms.util.TypedCursor;

import su.j2e.af.app.Threads;
import su.j2e.af.func.Supplier;
import su.j2e.af.platform.intent.IntentFactory;
import su.j2e.af.ui.SnackbarFactory;
import su.j2e.af.utils.BundleUtils;

public abstract class ConversationFragment<P extends Presenter> extends PresenterFragment<P>
    implements ConversationContract.Listener {

  private static final String ARG_PREFIX = "ru.dravalia.sms.b.c";
  private static final String ARG_KEY = ARG_PREFIX + ".ARG_KEY";
  private static final String ARG_MSG_ID = ARG_PREFIX + ".ARG_MSG_ID";

  protected ConversationView conversationView;
  protected SnackbarFactory snackbar;
  protected ToolbarHolder headerView;

  protected String recipient;
  protected String lookupKey;

  /**
   * messageId -1 means no scroll, as onViewStateRestored checks.
   */
  public static Bundle createArguments(String recipient, long messageId) {
    return BundleUtils.builder().putString(ARG_KEY, recipient).putLong(ARG_MSG_ID, messageId)
        .build();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // A missing recipient argument becomes an empty string, so recipient is never null after
    // attach.
    recipient = Threads.firstNonNull(getArgumentsOrEmpty().getString(ARG_KEY), "");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View root = inflater.inflate(getLayoutId(), container, false);
    conversationView = createMessageView(root);
    snackbar = new SnackbarColorizer(root.findViewById(R.id.coordinator));
    headerView = createHeaderView(root);
    headerView.toolbar.setOnClickListener(view -> onHeaderClick(view));
    return root;
  }

  private void onHeaderClick(View view) {
    openDetails();
  }

  /**
   * The host activity must implement ComponentProvider, otherwise the cast throws
   * ClassCastException.
   */
  protected void launch(Intent intent) {
    ((ComponentProvider) getActivity()).getComponent().startIntent(intent);
  }

  public void openDetails() {
    // lookupKey holds whatever the latest showHeader set.
    launch(IntentFactory.findContactIntent(getActivity(), lookupKey));
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    // Scroll to the requested message only on first creation
    if (savedInstanceState == null) {
      long messageId = getArgumentsOrEmpty().getLong(ARG_MSG_ID, -1);
      if (messageId != -1) {
        conversationView.scrollToMessage(messageId);
      }
    }
  }

  @Override
  public void showMessages(TypedCursor<SmsItem> cursor, Collection<Long> deleted) {
    conversationView.showMessages(cursor, deleted);
    // The select-all control is updated from the message count.
    headerView.updateSelectAll(cursor.size());
  }

  @Override
  public void showSelection(Supplier<SmsItem> selection, int count) {
    conversationView.showSelection(selection);
    headerView.showSelection(count);
  }

  @Override
  public void hideSelection() {
    // Passing null clears the selection in the message view.
    conversationView.showSelection(null);
    headerView.showNormal();
  }

  @Override
  public void showHeader(Conversation header) {
    lookupKey = header.lookupKey;
    conversationView.setHeader(header.photoUri, header.hasName);
    headerView.toolbar.setTitle(header.displayName);
    headerView.toolbar.setSubtitle(header.subtitle);
    // The toolbar is clickable only for a named conversation, so openDetails through the header
    // runs only then.
    headerView.toolbar.setClickable(header.hasName);
  }

  @Override
  public void closeScreen() {
    getActivity().finish();
  }

  protected abstract int getLayoutId();

  protected abstract ConversationView createMessageView(View root);

  protected abstract ToolbarHolder createHeaderView(View root);
}
