/*
 * Shows a trashed conversation's messages and turns toolbar clicks and dialog results into
 * AddressPresenter calls. getLayoutId, createMessageView and createHeaderView supply the layout,
 * the message list and the two toolbars. Selection menu items become ACTION_* codes. Deleting goes
 * through a confirmation dialog tagged with confirmDeleteSource, and only its positive answer,
 * delivered to onDialogEvent, makes the presenter delete. The presenter answers through
 * showRestored and showDeleted, which raise snackbars.
 */
package ru.dravalia.sms.chat.address;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import ru.dravalia.sms.R;
import ru.dravalia.sms.app.App;
import ru.dravalia.sms.chat.ConversationFragment;
import ru.dravalia.sms.chat.ConversationView;
import ru.dravalia.sms.chat.MessageListView;
import ru.dravalia.sms.chat.ToolbarHolder;

import su.j2e.af.platform.dialog.confirm.ConfirmDialogBuilder;
import su.j2e.af.platform.dialog.confirm.ConfirmEvent;

/**
 * A trashed conversation: its trashed messages, which can be selected, restored or deleted for
 * good. Arguments come from ConversationFragment.createArguments.
 */
public class AddressFragment extends ConversationFragment<AddressContract.AddressPresenter>
    implements AddressContract.AddressView {

  /**
   * The tag lets onDialogEvent tell this dialog's result from events of other dialogs.
   */
  private static final String confirmDeleteSource = AddressFragment.class.getName() + ".SRC_CONFIRM_DELETE";

  @Override
  protected AddressContract.AddressPresenter createPresenter(long id) {
    return App.getInstance().obtainAddressPresenter(id, this, recipient);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The listeners are set after the super call, which returns the inflated view these toolbars
    // belong to.
    View view = super.onCreateView(inflater, container, savedInstanceState);

    headerView.toolbar.setNavigationOnClickListener(this::onNavigationClick);
    headerView.selectToolbar.setOnMenuItemClickListener(this::onSelectionItemClick);
    headerView.selectToolbar.setNavigationOnClickListener(this::onClearClick);

    return view;
  }

  private void onNavigationClick(View v) {
    getHostActivity().onBackPressedSuper();
  }

  private boolean onSelectionItemClick(MenuItem menuItem) {
    // The click counts as handled for any item, including ids that no branch matches.
    int id = menuItem.getItemId();
    if (id == R.id.m_sel_all) {
      presenter.onSelectionAction(AddressPresenterImpl.ACTION_SELECT_ALL);
    } else if (id == R.id.m_trash_conv_restore) {
      presenter.onSelectionAction(AddressPresenterImpl.ACTION_RESTORE);
    } else if (id == R.id.m_trash_conv_delete) {
      presenter.onSelectionAction(AddressPresenterImpl.ACTION_DELETE);
    }
    return true;
  }

  private void onClearClick(View v) {
    // The selection toolbar's navigation button clears the selection, the same as action code 0.
    presenter.onSelectionAction(AddressPresenterImpl.ACTION_CLEAR);
  }

  @Override
  protected int getLayoutId() {
    return R.layout.f_trash_conv;
  }

  @Override
  protected ConversationView createMessageView(View root) {
    // A null resend callback hides the resend button: trashed messages are not sent again.
    return new MessageListView(root, presenter::selectMessage, this::openDetails, null);
  }

  @Override
  protected ToolbarHolder createHeaderView(View root) {
    return new ToolbarHolder(root, R.menu.m_trash_conv, R.menu.m_trash_conv_sel);
  }

  @Override
  public boolean isBackHandled() {
    return presenter.clearSelection();
  }

  @Override
  public void onDialogEvent(Object event) {
    // Only confirm-dialog events matter here; every other event type is ignored.
    if (!(event instanceof ConfirmEvent)) {
      return;
    }

    ConfirmEvent confirm = (ConfirmEvent) event;
    // Only the positive button of this screen's own delete dialog deletes. Cancel, or an event
    // from another source, does nothing, and the selection stays.
    if (confirmDeleteSource.equals(confirm.sourceTag)
        && confirm.which == DialogInterface.BUTTON_POSITIVE) {
      presenter.confirmDelete();
    }
  }

  @Override
  public void showRestored(Runnable undo) {
    // The undo runnable comes from the presenter, which got it from the store's prepareRestore.
    snackbar.createWithAction(R.string.restored, R.string.undo, undo);
  }

  @Override
  public void showDeleteDialog() {
    // The answer comes back through onDialogEvent, tagged with confirmDeleteSource.
    getHostActivity().showFragment(new ConfirmDialogBuilder(getContext())
        .setTitleRes(R.string.del_selected)
        .setMessageRes(R.string.del_cant_undo)
        .setPositiveTextRes(R.string.af_delete)
        .setNegativeTextRes(android.R.string.cancel)
        .setSourceTag(confirmDeleteSource)
        .create());
  }

  @Override
  public void showDeleted() {
    snackbar.create(R.string.deleted);
  }
}
