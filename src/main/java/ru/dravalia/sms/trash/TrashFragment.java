/*
 * Shows the trash list and forwards all user input to a TrashPresenter obtained from App, drawing
 * whatever the presenter sends back through TrashView. onCreateView builds the list adapter and
 * the two toolbars, normal and selection; menu clicks turn into presenter calls carrying
 * TrashPresenterImpl action codes. Permanent deletion goes through a confirm dialog whose
 * arguments record whether the selection or the whole trash is meant; the positive answer comes
 * back in onDialogEvent and is passed to confirmDelete. Back presses are offered to the
 * presenter's clearSelection first.
 */
package ru.dravalia.sms.trash;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import ru.dravalia.sms.R;
import ru.dravalia.sms.activity.ATrashConv;
import ru.dravalia.sms.app.App;
import ru.dravalia.sms.chat.ConversationList;
import ru.dravalia.sms.chat.ConvListView;
import ru.dravalia.sms.chat.Presenter;
import ru.dravalia.sms.chat.PresenterFragment;
import ru.dravalia.sms.chat.ToolbarHolder;
import ru.dravalia.sms.trash.TrashContract.TrashPresenter;
import ru.dravalia.sms.trash.TrashContract.TrashView;
import ru.dravalia.sms.data.model.Recipient;
import ru.dravalia.sms.util.TypedCursor;
import ru.dravalia.sms.util.SnackbarColorizer;

import su.j2e.af.func.Supplier;
import su.j2e.af.platform.dialog.confirm.ConfirmDialogBuilder;
import su.j2e.af.platform.dialog.confirm.ConfirmEvent;
import su.j2e.af.platform.intent.IntentFactory;
import su.j2e.af.ui.SnackbarFactory;
import su.j2e.af.utils.BundleUtils;
import su.j2e.af.utils.ViewUtils;

public class TrashFragment extends PresenterFragment implements TrashView {

    /**
     * Key in the confirm dialog's arguments that records whether the delete targets the selection
     * or the whole trash.
     */
    private static final String selectedKey = TrashFragment.class.getName() + ".KEY_SELECTED";

    /**
     * Tag marking this fragment's delete dialog, so onDialogEvent ignores confirm events from
     * other dialogs.
     */
    private static final String confirmDeleteSource = TrashFragment.class.getName() + ".SRC_CONFIRM_DELETE";


    private ConvListView adapter;

    private ToolbarHolder toolbars;

    private MenuItem deleteAllItem;

    private SnackbarFactory snackbarHelper;

    @Override
    protected Presenter createPresenter(long viewState) {
        return newPresenter(viewState);
    }

    /**
     * Returns the presenter with its concrete contract type, while createPresenter exposes it as a
     * plain Presenter.
     */
    protected TrashPresenter newPresenter(long viewState) {

        return App.getInstance().obtainTrashPresenter(viewState, this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        // The bound method reference below captures presenter as soon as it is created, so the
        // presenter has to exist at this point.
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.f_trash, container, false);

        // Checking or tapping a row goes to toggleSelection, which decides between selecting and
        // opening; the second callback opens the contact, and the last two are not used.
        adapter = new ConversationList(view,
                ((TrashPresenter) presenter)::toggleSelection,
                this::openContact,
                null, null
        );

        toolbars = new ToolbarHolder(view,
                R.menu.m_trash,
                R.menu.m_trash_sel
        );
        toolbars.toolbar.setNavigationOnClickListener(this::navigateBack);
        toolbars.toolbar.setOnMenuItemClickListener(this::onDeleteAllClick);
        // Kept so that showItems can enable delete-all only while the trash has items.
        deleteAllItem = toolbars.findToolbarItem(R.id.m_trash_del_all);
        toolbars.selectToolbar.setOnMenuItemClickListener(this::onSelectionMenuClick);
        toolbars.selectToolbar.setNavigationOnClickListener(this::clearSelection);

        snackbarHelper = new SnackbarColorizer(
                view.findViewById(R.id.coordinator)
        );

        return view;
    }

    @SuppressWarnings("ConstantConditions")
    private void openContact(Recipient conv) {
        ((PresenterFragment.ComponentProvider) getActivity())
                .getComponent().startIntent(IntentFactory.findContactIntent(getContext(), conv.text));
    }

    private void navigateBack(View view) {
        getHostActivity().onBackPressedSuper();
    }

    private boolean onDeleteAllClick(MenuItem item) {
        // Only the delete-all item acts, yet every click is reported as handled.
        final int itemId = item.getItemId();
        if (itemId == R.id.m_trash_del_all) {
            ((TrashPresenter) presenter).requestDeleteAll();
        }
        return true;
    }

    private boolean onSelectionMenuClick(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.m_sel_all) {
            ((TrashPresenter) presenter).onSelectionAction(TrashPresenterImpl.ACTION_SELECT_ALL);
        } else if (itemId == R.id.m_trash_sel_restore) {
            ((TrashPresenter) presenter).onSelectionAction(TrashPresenterImpl.ACTION_RESTORE);
        } else if (itemId == R.id.m_trash_sel_del) {
            ((TrashPresenter) presenter).onSelectionAction(TrashPresenterImpl.ACTION_DELETE);
        }
        return true;
    }

    private void clearSelection(View view) {
        ((TrashPresenter) presenter).onSelectionAction(TrashPresenterImpl.ACTION_CLEAR);
    }

    @Override
    public void onDialogEvent(Object event) {

        // Only confirm events carrying this fragment's tag and the positive button lead to a
        // delete; the selected flag is read back from the arguments set in showDeleteDialog.
        if (!(event instanceof ConfirmEvent)) {
            return;
        }

        ConfirmEvent confirm = (ConfirmEvent) event;
        if (confirmDeleteSource.equals(confirm.sourceTag)) {
            if (confirm.which == DialogInterface.BUTTON_POSITIVE) {
                ((TrashPresenter) presenter).confirmDelete(confirm.args.getBoolean(selectedKey));
            }
        }
    }

    @Override
    public void showItems(TypedCursor<Recipient> items) {

        adapter.showConversations(items);
        // The item count drives both the select-all state and whether delete-all is enabled; an
        // empty trash disables it.
        toolbars.updateSelectAll(items.size());
        ViewUtils.setItemEnabled(deleteAllItem, items.size() > 0);
    }

    @Override
    public void showItemsWithSelection(Supplier<Recipient> selection, int n) {

        // n is the number of selected items shown in the selection toolbar.
        toolbars.showSelection(n);
        adapter.setSelection(selection);
    }

    @Override
    public boolean isBackHandled() {
        return ((TrashPresenter) presenter).clearSelection();
    }

    @Override
    public void hideSelection() {
        toolbars.showNormal();
        // A null selection clears the check marks in the list.
        adapter.setSelection(null);
    }

    @Override
    public void showDeleteDialog(boolean selected) {
        // The title depends on the target, and the same flag travels in the dialog's arguments
        // back to onDialogEvent.
        getHostActivity().showFragment(new ConfirmDialogBuilder(getContext())
                .setTitleRes(selected ? R.string.del_selected : R.string.del_all_conv)
                .setMessageRes(R.string.del_cant_undo)
                .setPositiveTextRes(R.string.af_delete)
                .setNegativeTextRes(android.R.string.cancel)
                .setSourceTag(confirmDeleteSource)
                .setArgsBundle(BundleUtils.bundleOf(selectedKey, selected))
                .create());
    }

    @Override
    public void showDeletedMessage() {
        snackbarHelper.create(R.string.deleted);
    }

    @Override
    public void showRestoredMessage(final Runnable undo) {
        // The runnable from the presenter becomes the snackbar's undo action.
        snackbarHelper.createWithAction(R.string.restored, R.string.undo, undo);
    }

    @Override
    public void openConversationById(String cid) {

        startActivity(ATrashConv.createIntent(getContext(), cid, -1L));
    }
}
