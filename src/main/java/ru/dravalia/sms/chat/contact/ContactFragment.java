/*
 * Contact picker screen: a search field in the toolbar feeds each text change to a
 * ContactSelectContract presenter, which answers through showContacts and showFilter, rendered by
 * a ContactListView. A floating button toggles the field between name entry and phone-number
 * entry, and that mode is kept across state saves. A clear button appears while the field has
 * text. Choosing a contact or sending to a typed number ends in openConversation, which the
 * hosting activity handles as a Listener.
 */
package ru.dravalia.sms.chat.contact;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ru.dravalia.sms.R;
import ru.dravalia.sms.app.App;
import ru.dravalia.sms.chat.Presenter;
import ru.dravalia.sms.chat.PresenterFragment;
import ru.dravalia.sms.data.model.Contact;
import ru.dravalia.sms.util.TypedCursor;

import su.j2e.af.platform.intent.IntentFactory;
import su.j2e.af.utils.BundleUtils;
import su.j2e.af.utils.ViewUtils;
import su.j2e.af.ui.TextChangeWatcher;

public class ContactFragment extends PresenterFragment implements ContactSelectContract.View {

    /**
     * The argument and saved-state keys are built from this prefix.
     */
    private static final String KEY_PREFIX = "ru.dravalia.sms.b.a.d";
    private static final String ARG_FILTER_KEY = KEY_PREFIX + ".ARG_FILTER";
    private static final String STATE_IME_MODE_KEY = KEY_PREFIX + ".STATE_IME_MODE_TEXT";

    /**
     * The filter becomes the initial search text on a fresh start; restoring from saved state does
     * not reapply it.
     */
    public static Bundle newArguments(String filter) {
        return BundleUtils.bundleOf(ARG_FILTER_KEY, filter);
    }

    private Callbacks contactList;

    private EditText inputField;
    private ImageView fabButton;
    private View clearButton;

    /**
     * true means name input; false means phone input.
     */
    private boolean textMode = true;

    @Override
    protected Presenter createPresenter(long fragmentId) {
        return buildPresenter(fragmentId);
    }

    protected ContactSelectContract.Presenter buildPresenter(long fragmentId) {
        final App app = App.getInstance();
        return app.obtainContactPresenter(fragmentId, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        super.onCreateView(inflater, parent, state);

        final View root = inflater.inflate(R.layout.f_contact, parent, false);
        final Toolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigateBack);

        // The list's "send to" header calls openNewChat on the presenter directly; contact rows go
        // through onContactClick.
        contactList = new ContactListView(root, this::onContactClick, ((ContactSelectContract.Presenter) presenter)::openNewChat);

        inputField = root.findViewById(R.id.toolbar_input);
        inputField.setOnEditorActionListener(this::onEditorAction);

        fabButton = root.findViewById(R.id.fab);
        fabButton.setOnClickListener(this::toggleDialpad);

        clearButton = root.findViewById(R.id.f_contact_clear);
        clearButton.setOnClickListener(this::clearInput);

        return root;
    }

    private void onNavigateBack(View view) {
        getHostActivity().onBackPressedSuper();
    }

    private void onContactClick(Contact contact, Boolean longClick) {
        // A long click opens the contact itself via an intent built from its lookup key; a plain
        // click asks the presenter to open a conversation with it. ContactListView reports taps on
        // a contact's photo as long clicks.
        if (!longClick) {
            ((ContactSelectContract.Presenter) presenter).onContactSelected(contact);
        } else {
            final Intent intent = IntentFactory.findContactIntent(getContext(), contact.lookupKey);
            ((PresenterFragment.ComponentProvider) getActivity()).getComponent().startIntent(intent);
        }
    }

    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            ((ContactSelectContract.Presenter) presenter).onSearchSubmit();
        }
        // Returns false so the editor action is not consumed and the default behaviour still runs.
        return false;
    }

    private void toggleDialpad(View view) {
        textMode = !textMode;
        updateDialpadIcon();
        // Reopens the keyboard on the field after its input type has changed.
        ViewUtils.showKeyboard(inputField);
    }

    private void clearInput(View view) {
        inputField.getText().clear();
    }

    private void updateDialpadIcon() {
        // The icon shows the mode the button switches to: the dialpad in text mode, the keyboard
        // in phone mode.
        fabButton.setImageResource(!textMode ? R.drawable.ic_keyboard : R.drawable.ic_dialpad);
        // Called both on toggle and after state restore, so a restored mode also restores the
        // matching input type.
        inputField.setInputType(textMode ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME : InputType.TYPE_CLASS_PHONE);
    }

    private void updateClearButton() {
        ViewUtils.setVisible(clearButton, inputField.length() > 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_IME_MODE_KEY, textMode);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Without saved state, textMode keeps its initial value of true.
        if (savedInstanceState != null) {
            textMode = savedInstanceState.getBoolean(STATE_IME_MODE_KEY);
        }
        updateDialpadIcon();
        updateClearButton();

        // Attached after state is restored and before the argument filter is appended, so the
        // appended filter fires onQueryChanged and reaches the presenter just like typed text.
        inputField.addTextChangedListener(TextChangeWatcher.forConsumer(this::onQueryChanged));
        if (savedInstanceState == null) {
            final String filter = getArguments().getString(ARG_FILTER_KEY);
            if (!TextUtils.isEmpty(filter)) {
                inputField.append(filter);
            }
        }
    }

    private void onQueryChanged(String query) {
        updateClearButton();
        // Every change returns the list to the top, because the old scroll position refers to the
        // previous results.
        contactList.scrollToTop();
        ((ContactSelectContract.Presenter) presenter).setQuery(query);
    }

    @Override
    public void showContacts(TypedCursor<Contact> contacts) {
        contactList.setContacts(contacts);
    }

    @Override
    public void showFilter(String filter) {
        contactList.setQuery(filter);
    }

    /**
     * The hosting activity must implement Listener, or the cast throws ClassCastException.
     */
    @Override
    public void openConversation(String key) {
        ((Listener) getActivity()).openConversation(key);
    }

    public interface Listener {
        void openConversation(String key);
    }

    /**
     * Implemented by ContactListView; the fragment drives the list only through these three calls.
     */
    interface Callbacks {
        void scrollToTop();

        void setQuery(String query);

        void setContacts(TypedCursor<Contact> contacts);

    }

}
