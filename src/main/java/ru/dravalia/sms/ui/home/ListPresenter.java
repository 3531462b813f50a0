/*
 * Holds the home list state: the threads cursor loaded from SmsStore, the search mode and query,
 * and the filtered threads and message hits derived from the query. Selection lives in a
 * SelectionSet keyed by the thread's text. Changes to search state end in pushState, which sends
 * the whole search state to the view at once. Thread actions go to SmsStore, and trashing hands
 * the store's undo Runnable back to the view.
 */
package ru.dravalia.sms.ui.home;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import ru.dravalia.sms.data.SmsStore;
import ru.dravalia.sms.data.model.Outgoing;
import ru.dravalia.sms.data.model.Recipient;
import ru.dravalia.sms.chat.BasePresenter;
import ru.dravalia.sms.util.TypedCursor;
import ru.dravalia.sms.util.ListBackedSource;
import ru.dravalia.sms.util.SelectionSet;

import su.j2e.af.utils.StringUtils;

public class ListPresenter extends BasePresenter<HomeContract.HomeView> implements HomeContract.Presenter {

	private TypedCursor<Recipient> threads;
	private TypedCursor<Recipient> filteredThreads;
	private TypedCursor<Outgoing> searchResults;
	private final SelectionSet<Recipient, String> selection;
	private boolean searchMode;
	
	private String query;
	
	public ListPresenter(SmsStore bus) {
		super(bus);
		// Threads are keyed by threadId, and updateSelection is given to the set as its refresh
		// callback.
		selection = new SelectionSet<>(ListPresenter::threadId, ListPresenter.this::updateSelection);
		searchMode = false;
		query = "";
	}
	
	private static String threadId(Recipient t) {
		return t.text;
	}
	
	@Override
	protected void updateView(boolean reload, boolean syncSelect) {
		// The cursor is loaded on first use or on reload. A reload also re-runs the filter, so the
		// search results follow the new data.
		if (threads == null || reload) {
			threads = bus.queryConversations();
		}
		
		view.showThreads(threads);
		
		if (syncSelect) {
			updateSelection();
		}
		
		if (reload) {
			filterThreads();
		}
		
		pushState();
	}
	
	private void updateSelection() {
		if (selection.hasSelection()) {
			boolean readEnabled = bus.hasUnread(selection.getSelectedKeys());
			view.showSelection(selection.getPredicate(), selection.size(), readEnabled);
		} else {
			view.clearSelection();
		}
	}
	
	/**
	 * Thread names are matched against the lower-cased letters of the query, while the message
	 * search gets the query as typed. An empty query sets both results to null, which showSearch
	 * receives as no results.
	 */
	private void filterThreads() {
		if (!TextUtils.isEmpty(query)) {
			String searchText = StringUtils.toLowerLetters(query);
			ArrayList<Recipient> filteredList = new ArrayList<>(threads.size());
			for (Recipient t : threads) {
				if (t.matches(searchText)) {
					filteredList.add(t);
				}
			}
			filteredThreads = new ListBackedSource<>(filteredList);
			searchResults = bus.searchMessages(query);
		} else {
			filteredThreads = null;
			searchResults = null;
		}
	}
	
	private void pushState() {
		view.showSearch(searchMode, query, filteredThreads, searchResults);
	}
	
	@Override
	public void onThreadSelected(Recipient t, boolean longClick) {
		if (longClick) {
			setSearchMode(false);
		}
		if (!selection.toggle(t, longClick)) {
			view.openConversation(t.text, -1L, false);
			if (t.isMarked) {
				bus.setMarked(Collections.singleton(t.text), false);
			}
		}
	}

    @Override
    public void openThread(Recipient thread) {
        onThreadSelected(thread, false);
    }

    @Override
    public void openSearchResult(Outgoing item) {
        view.openConversation(item.key, item.id, item.inTrash);
    }

    @Override
	public void applySelectionAction(int action) {
		// 3 - select all, 2 - trash, 1 - mark read, any other - only clear the selection
		if (action == 3) {
			// Returns before the clear below, so select all keeps the selection and only grows it.
			selection.addAll(threads);
			return;
		} else if (action == 2) {
			trashThreads(selection.getSelectedKeys());
		} else if (action == 1) {
			bus.markConversationsRead(selection.getSelectedKeys(), true);
			view.showMarkedRead();
		}
		selection.clearSelection();
	}
	
	@Override
	public void deleteThread(Recipient t) {
		trashThreads(Collections.singleton(t.text));
	}
	
	@Override
	public void setSearchMode(boolean searchMode) {
		this.searchMode = searchMode;		
		query = "";
		filteredThreads = null;
		searchResults = null;
		pushState();
	}

	@Override
	public void setQuery(String query) {
		// Trims before comparing, so "  bob " after "bob" triggers no new search.
		String text = query.trim();
		if (!TextUtils.equals(this.query, text)) {
			this.query = text;		
			filterThreads();
			pushState();
		}
	}
	
	@Override
	public boolean handleBackPress() {
		if (searchMode) {
			setSearchMode(false);
			return true;
		}
		return selection.clearSelection();
	}
	
	@Override
	public void openContactsSearch() {
		String search = searchMode ? query : "";
		view.openContactPicker(search);
	}

	@Override
	public void toggleRead(Recipient t) {
		// A read, unmarked thread becomes marked. Any thread with unread messages or a mark is
		// marked read instead.
		if (t.unreadCount <= 0 && !t.isMarked) {
			bus.setMarked(Collections.singleton(t.text), true);
		} else {
			bus.markConversationsRead(Collections.singleton(t.text), true);
		}
	}
	
	private void trashThreads(Collection<String> threads) {
		// The store's returned Runnable becomes the undo action of the snackbar.
		view.showTrashUndo(bus.prepareArchive(threads));
	}
	
}
