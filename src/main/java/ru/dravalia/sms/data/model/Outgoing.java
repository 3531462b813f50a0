package ru.dravalia.sms.data.model;

import android.text.TextUtils;
import android.widget.ImageView;

import ru.dravalia.sms.app.App;
import ru.dravalia.sms.app.MessageFormatter;

/**
 * A message found by the search.
 */
public class Outgoing {

    public final long id;
    /**
     * The conversation key.
     */
    public final String key;
    /**
     * The message is in the trash.
     */
    public final boolean inTrash;
    /**
     * The message text, for copying.
     */
    public final String body;
    /**
     * The contact name or the formatted number.
     */
    public final CharSequence displayText;
    /**
     * 1 incoming, 2 outgoing.
     */
    public final int type;
    public final CharSequence displayDate;
    /**
     * The message is from or to a contact.
     */
    public final boolean hasContact;

    private final String lowBody;
    private final String photoUri;
    /**
     * The search query this result was found with, kept for highlighting.
     */
    private final String query;

    public Outgoing(long id, String key, String contName, String address, String body,
                    String lowBody, boolean inTrash, String photoUri, long time, int type,
                    String query) {
        MessageFormatter formatter = App.getFormatter();
        this.id = id;
        this.key = key;
        this.inTrash = inTrash;
        this.body = body;
        this.hasContact = !TextUtils.isEmpty(contName);
        this.displayText = hasContact ? contName : formatter.formatSenderName(address);
        this.type = type;
        this.displayDate = formatter.formatDateTime(time);
        this.lowBody = lowBody;
        this.photoUri = photoUri;
        this.query = query;
    }

    /**
     * The message text with every match of the query highlighted.
     */
    public CharSequence getFormattedText(int highlightColor) {
        // The arguments follow Recipient's order: the shown text, its lower-case form to search,
        // then the query. lowBody must line up with body for the highlights to land on the right
        // characters.
        return App.getFormatter().highlightMatches(highlightColor, body, lowBody, query);
    }

    public void loadImage(ImageView view) {
        App.getFormatter().loadAvatar(photoUri, view);
    }
}
