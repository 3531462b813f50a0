package ru.dravalia.sms.data.model;

import android.text.TextUtils;

import ru.dravalia.sms.app.App;
import ru.dravalia.sms.app.MessageFormatter;

/**
 * An unseen message, as a line of the new-message notification.
 */
public class Summary {

    public final long id;
    /**
     * The sender's photo URI, or null.
     */
    public final String photoUri;
    /**
     * The message text, or the MMS placeholder.
     */
    public final CharSequence text;
    /**
     * The sender: the contact name or the formatted number.
     */
    public final CharSequence senderName;
    /**
     * The conversation key.
     */
    public final String key;
    public final long timestamp;

    public Summary(long id, String body, String contName, String address, String photoUri,
                   String key, long time, boolean isMms) {
        MessageFormatter formatter = App.getFormatter();
        this.id = id;
        this.photoUri = photoUri;
        // For an MMS the placeholder replaces the body.
        this.text = formatter.formatMmsPlaceholder(body, isMms);
        // A null or empty name falls back to the formatted number, as in the other models.
        this.senderName = !TextUtils.isEmpty(contName) ? contName
                : formatter.formatSenderName(address);
        this.key = key;
        this.timestamp = time;
    }
}
