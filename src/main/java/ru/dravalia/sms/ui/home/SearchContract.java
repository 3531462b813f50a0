/*
 * Fragment side of the home screen: it builds the thread list, search results view, toolbars and
 * FAB, forwards their events to the presenter, and draws the state the presenter pushes back
 * through HomeView. The presenter is cast to HomeContract.Presenter throughout, which holds
 * because createPresenter returns createHomePresenter. Search text flows both ways: typing goes to
 * setQuery, and showSearch writes the presenter's query back with forwardText off so the write is
 * not echoed. The hosting activity must implement HomeScreen, and its ComponentProvider side is
 * used for contact intents.
 */
package ru.dravalia.sms.ui.home;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import ru.dravalia.sms.R;
import ru.dravalia.sms.activity.AContacts;
import ru.dravalia.sms.activity.AConv;
import ru.dravalia.sms.activity.ATrashConv;
import ru.dravalia.sms.app.App;
import ru.dravalia.sms.data.model.Outgoing;
import ru.dravalia.sms.data.model.Recipient;
import ru.dravalia.sms.chat.ConvListView;
import ru.dravalia.sms.chat.ConversationList;
import ru.dravalia.sms.chat.Presenter;
import ru.dravalia.sms.chat.PresenterFragment;
import ru.dravalia.sms.chat.ToolbarHolder;
import ru.dravalia.sms.util.TypedCursor;
import ru.dravalia.sms.util.SnackbarColorizer;

import su.j2e.af.app.Threads;
import su.j2e.af.func.Supplier;
import su.j2e.af.platform.intent.IntentFactory;
import su.j2e.af.ui.SnackbarFactory;
import su.j2e.af.ui.TextChangeWatcher;
import su.j2e.af.ui.TextChangeWatcher.ChangeEvent;
import su.j2e.af.utils.ViewUtils;

public class SearchContract extends PresenterFragment implements HomeContract.HomeView {
	
	private ToolbarHolder tabs;
	private Toolbar searchToolbar;
	private SearchView listView;
	private ConvListView inputBar;
	private FloatingActionButton fab;
	private SnackbarFactory snackbars;
	private MenuItem readMenuItem;
	
	private EditText searchInput;
	private View clearButton;
	
	private boolean forwardText = true;
	
	@Override
	protected Presenter createPresenter(long id) {
		return createHomePresenter(id);
	}
	
	/**
	 * Kept separate from createPresenter so a subclass can supply a different home presenter.
	 */
	protected HomeContract.Presenter createHomePresenter(long id) {
		return App.getInstance().obtainHomePresenter(id, this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The superclass's return value is discarded, and this fragment's own layout is used.
		super.onCreateView(inflater, container, savedInstanceState);
		
		View parent = inflater.inflate(R.layout.f_home, container, false);
		
		inputBar = new ConversationList(parent, ((HomeContract.Presenter) presenter)::onThreadSelected, 
				this::openContactCard, ((HomeContract.Presenter) presenter)::toggleRead, ((HomeContract.Presenter)presenter)::deleteThread);
		
		listView = new SearchResultsView(parent, ((HomeContract.Presenter)presenter)::openThread, 
				this::openContactCard, ((HomeContract.Presenter)presenter)::deleteThread, ((HomeContract.Presenter)presenter)::openSearchResult);
		
		fab = (FloatingActionButton)parent.findViewById(R.id.fab);
		fab.setOnClickListener(this::onFabClick);
		
		snackbars = new SnackbarColorizer(parent.findViewById(R.id.coordinator));
		

		// Holds the normal toolbar with m_home and the selection toolbar with m_home_sel, and
		// switches between them.
		tabs = new ToolbarHolder(parent, R.menu.m_home, R.menu.m_home_sel);

		tabs.toolbar.setOnMenuItemClickListener(this::onSearchMenuItem);
		tabs.toolbar.setNavigationOnClickListener(this::onNavigationClick);

		tabs.selectToolbar.setOnMenuItemClickListener(this::onSelectionMenuItem);
		tabs.selectToolbar.setNavigationOnClickListener(this::onClearSelectionClick);
		readMenuItem = tabs.findSelectItem(R.id.m_home_sel_read);
		
		searchToolbar = (Toolbar)parent.findViewById(R.id.search_toolbar);
		searchToolbar.setNavigationOnClickListener(this::onSearchClose);
		
		searchInput = (EditText)searchToolbar.findViewById(R.id.f_home_search_input);
		clearButton = searchToolbar.findViewById(R.id.f_home_search_clear);
		clearButton.setOnClickListener(this::onClearSearchClick);
		
		// The instance is not kept; its constructor wires the heart menu item to onRateClick.
		new FavoriteButton(tabs.toolbar.findViewById(R.id.m_home_heart), tabs.toolbar.getMenu()
				.findItem(R.id.m_home_heart), this, this::onRateClick);
		
		return parent;
	}
	
	private void openContactCard(Recipient recipient) {
		openContactCard(recipient.text);
	}
	
	private void onFabClick(View v) {
		((HomeContract.Presenter)presenter).openContactsSearch();
	}
	
	/**
	 * setSearchMode(true) makes the presenter reset the query and push showSearch with visible
	 * true, and then the keyboard opens on the input.
	 */
	private boolean onSearchMenuItem(MenuItem x) {
		// setSearchMode(true) makes the presenter reset the query and push showSearch with
		// visible true. Then the keyboard opens on the input.
		if (x.getItemId() == R.id.m_home_search) {
			((HomeContract.Presenter)presenter).setSearchMode(true);
			ViewUtils.showKeyboard(searchInput);
		}
		return true;
	}
	
	private void onNavigationClick(View v) {
		((HomeScreen)getActivity()).openDrawer();
	}
	
	private boolean onSelectionMenuItem(MenuItem x) {
		// Each id maps to the action codes of ListPresenter.applySelectionAction. An unknown id is
		// still reported as handled.
		final int id = x.getItemId();
		if (id == R.id.m_home_sel_read) {
			((HomeContract.Presenter)presenter).applySelectionAction(1);
		} else if (id == R.id.m_home_sel_trash) {
			((HomeContract.Presenter)presenter).applySelectionAction(2);
		} else if (id == R.id.m_sel_all) {
			((HomeContract.Presenter)presenter).applySelectionAction(3);
		}
		return true;
	}
	
	private void onClearSelectionClick(View v) {
		((HomeContract.Presenter)presenter).applySelectionAction(0);
	}
	
	private void onSearchClose(View v) {
		((HomeContract.Presenter)presenter).setSearchMode(false);
	}
	
	private void onClearSearchClick(View v) {
		searchInput.getText().clear();
	}
	
	private void onRateClick() {
		((HomeScreen)getActivity()).openStorePage();
	}
	
	private void openContactCard(String s) {
		((ComponentProvider)getActivity()).getComponent().startIntent(IntentFactory.findContactIntent(getContext(), s));
	}
	
	/**
	 * forwardText is false only while setSearchText writes the presenter's own query, so that
	 * write does not loop back into setQuery. The list view and clear button still update.
	 */
	private void onSearchTextChanged(ChangeEvent event) {
		if (forwardText) {
			((HomeContract.Presenter)presenter).setQuery(event.after);
		}
		listView.onTextChanged();
		updateClearButton();
	}
	
	private void updateClearButton() {
		ViewUtils.setVisible(clearButton, searchInput.length()>0);
	}
	
	@Override
	public void openContactPicker(String contact) {
		startActivity(AContacts.createIntent(getContext(), contact));
	}
	
	@Override
	public boolean isBackHandled() {
		return ((HomeContract.Presenter)presenter).handleBackPress();
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		updateClearButton();
		searchInput.addTextChangedListener(new TextChangeWatcher(
				this::onSearchTextChanged));
	}
	
	@Override
	public void showTrashUndo(Runnable action) {
		snackbars.createWithAction(R.string.moved_to_trash, R.string.undo, action);
	}
	
	@Override
	public void showMarkedRead() {
		snackbars.create(R.string.marked_as_read);
	}
	
	@Override
	public void showSearch(boolean visible, String query, TypedCursor<Recipient> filteredThreads, TypedCursor<Outgoing> searchResults) {
		setSearchText(query);
		if (!visible) {
			ViewUtils.hideKeyboard(searchInput);
		}
		ViewUtils.setVisible(searchToolbar, visible);
		tabs.showToolbar(!visible);
		listView.showFiltered(filteredThreads, searchResults, query.toLowerCase());
	}
	
	private void setSearchText(String query) {
		// Replacing the whole text also fires the watcher, and the flag keeps that change local. A
		// null query is written as "".
		forwardText = false;
		searchInput.getText().replace(0, searchInput.length(), Threads.firstNonNull(query, ""));
		forwardText = true;
	}
	
	@Override
	public void openConversation(String recipient, long query, boolean highlightQuery) {
		if (!highlightQuery) {
			startActivity(AConv.createConvIntent(getContext(), recipient, null, query, false));
		} else {
			startActivity(ATrashConv.createIntent(getContext(), recipient, query));
		}
	}

	@Override
	public void showThreads(TypedCursor<Recipient> threads) {
		inputBar.showConversations(threads);
		// The thread count is passed so the select-all action can reflect the list size.
		tabs.updateSelectAll(threads.size());
    }
	
	@Override
	public void showSelection(Supplier<Recipient> checked, int count, boolean readEnabled) {
		inputBar.setSelection(checked);
		tabs.showSelection(count);
		ViewUtils.setItemEnabled(readMenuItem, readEnabled);
		// The FAB is hidden while a selection exists and shown again by clearSelection.
		fab.hide();
	}
	
	@Override
	public void clearSelection() {
		inputBar.setSelection(null);
		tabs.showNormal();
		fab.show();
	}
	
	
	/**
	 * Implemented by SearchResultsView, which gets the filter results and a notice on each text
	 * change.
	 */
	interface SearchView {
		
		void onTextChanged();

        void showFiltered(TypedCursor<Recipient> threads, TypedCursor<Outgoing> messages, String query);
	}

	/**
	 * The fragment casts getActivity() to this type to open the drawer and favorites and to reach
	 * getComponent.
	 */
	public interface HomeScreen extends ComponentProvider {
		void openDrawer();
		void openStorePage();
	}
	
}
