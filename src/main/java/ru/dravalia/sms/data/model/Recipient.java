package ru.dravalia.sms.data.model;

import android.text.TextUtils;
import android.widget.ImageView;

import ru.dravalia.sms.app.App;
import ru.dravalia.sms.app.MessageFormatter;

import su.j2e.af.utils.StringUtils;

/**
 * A row of the home or trash conversation list.
 */
public class Recipient {

    /**
     * The conversation key.
     */
    public final String text;
    /**
     * The conversation is marked unread by the user.
     */
    public final boolean isMarked;
    /**
     * The number of unread messages.
     */
    public final int unreadCount;
    public final CharSequence label;
    public final CharSequence time;
    /**
     * The newest message, or a placeholder for an MMS or for no messages.
     */
    public final CharSequence subtitle;
    /**
     * The newest message failed to send.
     */
    public final boolean isFailed;
    /**
     * The conversation belongs to a contact.
     */
    public final boolean hasCustomName;
    /**
     * The tutor row.
     */
    public final boolean isTutor;

    private final String photoUri;
    /**
     * The label in lower letters; it has the label's length, so match offsets fit the label.
     */
    private final String pattern;

    /**
     * The tutor row: only its key and badge are shown.
     */
    public Recipient(String key, boolean marked, int unreadCount) {
        this.text = key;
        this.isMarked = marked;
        this.unreadCount = unreadCount;
        // Empty strings keep the text fields non-null. With an empty pattern, matches is true only
        // for an empty filter, so the tutor row drops out of any filtered list.
        this.label = "";
        this.time = "";
        this.subtitle = "";
        this.isFailed = false;
        this.hasCustomName = false;
        this.isTutor = true;
        this.photoUri = null;
        this.pattern = "";
    }

    public Recipient(String key, String address, long time, boolean marked, int unreadCount,
                     String contName, String photoUri, String body, int msgStatus, boolean isMms) {
        MessageFormatter formatter = App.getFormatter();
        this.text = key;
        this.isMarked = marked;
        this.unreadCount = unreadCount;
        this.hasCustomName = !TextUtils.isEmpty(contName);
        this.label = hasCustomName ? contName : formatter.formatSenderName(address);
        this.time = formatter.formatDateTime(time);
        this.subtitle = formatter.formatSender(body, isMms);
        // Status 0 means failed, as in SmsItem.status.
        this.isFailed = msgStatus == 0;
        this.isTutor = false;
        this.photoUri = photoUri;
        // Built from the shown label, so the filter matches whichever of the contact name or the
        // formatted number is displayed.
        this.pattern = StringUtils.toLowerLetters(label.toString());
    }

    /**
     * @param lowerLetters the filter, already in lower letters
     */
    public boolean matches(String lowerLetters) {
        // A substring test: "ann" matches a label lowered to "joanna".
        return pattern.contains(lowerLetters);
    }

    /**
     * The label with every match of the filter highlighted.
     */
    public CharSequence formatText(int color, String filter) {
        // The filter is lowered the same way as the pattern, so match offsets found in the pattern
        // fit the label.
        return App.getFormatter().highlightMatches(color, label, pattern,
                StringUtils.toLowerLetters(filter));
    }

    public void loadImage(ImageView view) {
        App.getFormatter().loadAvatar(photoUri, view);
    }
}
