package su.j2e.af.platform.intent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.provider.Telephony;
import android.speech.RecognizerIntent;
import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

public class IntentFactory {

    /**
     * Gets the supported speech languages: values are language codes, names their display names.
     * Both are null when the languages are unknown.
     */
    public interface LanguageCallback {
        /**
         * names is a raw List; elements are display names as strings.
         */
        void onLangReceived(List<String> values, List names);
    }

    /**
     * Asks the user to make the package the default SMS app; a null package opens the chooser
     * without a proposal.
     */
    public static Intent defaultSmsIntent(String packageName) {
        return new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName);
    }

    public static Intent appSettingsIntent(String packageName) {
        // Builds the uri "package:<name>", which the settings screen needs to open that app.
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
    }

    public static Intent createShareChooser(CharSequence text, CharSequence title) {
        // The title is shown by the chooser, not sent with the text.
        return Intent.createChooser(new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text), title);
    }

    public static Intent newContactIntent(String number) {
        return new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI)
                .putExtra(ContactsContract.Intents.Insert.PHONE, number);
    }

    public static Intent dialIntent(String number) {
        // ACTION_DIAL only fills in the dialer; the user starts the call, so no call permission is
        // needed.
        return new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
    }

    /**
     * Views the contact with the lookup key; without a key, the contact list.
     */
    public static Intent findContactIntent(Context context, String lookupKey) {
        // Both null and an empty key open the contact list.
        if (TextUtils.isEmpty(lookupKey)) {
            return new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);
        }
        final Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
        // The lookup uri is resolved to the contact's uri when the contacts provider knows it.
        final Uri contactUri = ContactsContract.Contacts.lookupContact(context.getContentResolver(), lookupUri);
        return new Intent(Intent.ACTION_VIEW, contactUri != null ? contactUri : lookupUri);
    }

    /**
     * @param language language code, or empty for the recognizer's default
     */
    public static Intent speechRecognizerIntent(String prompt, String language) {
        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
        // An empty or null language leaves EXTRA_LANGUAGE unset, so the recognizer picks its
        // default.
        if (!TextUtils.isEmpty(language)) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        }
        return intent;
    }

    /**
     * Opens the store page of Google's voice search, which brings a speech recognizer.
     */
    public static Intent voiceSearchIntent() {
        // The market scheme needs a store app to handle it.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.googlequicksearchbox"));
    }

    /**
     * @return the recognized variants, best first; empty if none
     */
    public static List<String> getSpeechResults(Intent data) {
        // data is null when the recognizer returned no intent, e.g. on cancel.
        final List<String> results = data == null ? null : data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        // The empty list is immutable; callers must copy it before adding.
        return results != null ? results : Collections.<String>emptyList();
    }
}
