/*
 * Declares both sides of the home thread list: HomeView, which the presenter uses to push threads,
 * search and selection state to the screen, and Presenter, which receives the user actions the
 * screen forwards.
 */
package ru.dravalia.sms.ui.home;

import ru.dravalia.sms.data.model.Outgoing;
import ru.dravalia.sms.data.model.Recipient;
import ru.dravalia.sms.util.TypedCursor;

import su.j2e.af.func.Supplier;

public interface HomeContract {
	
	interface HomeView {
		
		void showTrashUndo(Runnable action);

		void showMarkedRead();
		
		void showSearch(boolean visible, String query, TypedCursor<Recipient> filteredThreads, TypedCursor<Outgoing> searchResults);

		/**
		 * In ListPresenter the long is a message id, or -1 when a thread is opened from the list,
		 * and the boolean carries the message's inTrash flag.
		 */
		void openConversation(String recipient, long query, boolean highlightQuery);
		
		void showThreads(TypedCursor<Recipient> cursor);

		/**
		 * checked reports which threads are selected, and readEnabled tells whether the
		 * mark-as-read action applies.
		 */
		void showSelection(Supplier<Recipient> checked, int count,
				boolean readEnabled);

		void openContactPicker(String contact);

		void clearSelection();
		
	}
	
	interface Presenter extends ru.dravalia.sms.chat.Presenter<HomeView> {
		
		void onThreadSelected(Recipient thread, boolean selected);

		void setSearchMode(boolean searchMode);
		
		void deleteThread(Recipient thread);
		
		boolean handleBackPress();
		
		void setQuery(String query);
		
		void openContactsSearch();
		
		/**
		 * ListPresenter uses 1 for mark read, 2 for trash, 3 for select all; any other value only
		 * clears the selection.
		 */
		void applySelectionAction(int action);

		void openThread(Recipient thread);

		void openSearchResult(Outgoing item);

		void toggleRead(Recipient item);
	}
	
}
