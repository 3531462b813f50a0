package ru.dravalia.sms.data.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.dravalia.sms.app.App;
import ru.dravalia.sms.app.MessageFormatter;

import su.j2e.af.platform.phone.PhoneUtils;

/**
 * A conversation: a contact with all its numbers, or a single number.
 */
public class Conversation {

    /**
     * The conversation key.
     */
    public final String id;
    /**
     * The contact's lookup key, or null.
     */
    public final String lookupKey;
    /**
     * The contact's photo URI, or null.
     */
    public final String photoUri;
    public final boolean hasName;
    /**
     * The title: the contact name or the formatted number.
     */
    public final CharSequence displayName;
    /**
     * The subtitle: a contact's number, or its primary number; null for an unnamed number.
     */
    public final CharSequence subtitle;
    /**
     * {number, label} pairs; the label is null for a conversation keyed by a number.
     */
    public final List<String[]> addresses;
    public final List<String> numbers;
    /**
     * The number messages go to: the chosen primary number, or the only number; null when the
     * contact has several numbers and none is chosen.
     */
    public final String primaryAddress;
    /**
     * The saved draft.
     */
    public final String draft;
    /**
     * A number that can receive an SMS.
     */
    public final boolean hasValidPhone;
    /**
     * A number that can be called.
     */
    public final boolean hasValidNumber;
    /**
     * More than one number.
     */
    public final boolean isGroup;
    public final boolean isUnnamed;
    /**
     * The number of the newest message, or null.
     */
    public String lastAddress;

    public Conversation(String key, String contName, String number, String photoUri,
                        String primaryNum, String draft, List<String[]> addresses, String lookup) {
        MessageFormatter formatter = App.getFormatter();
        this.id = key;
        this.lookupKey = lookup;
        this.photoUri = photoUri;
        this.hasName = !TextUtils.isEmpty(contName);
        this.isUnnamed = !hasName;
        this.addresses = addresses;
        this.numbers = new ArrayList<>(addresses.size());
        boolean phoneLike = false;
        for (String[] item : addresses) {
            // item[0] is the number and item[1] its label.
            numbers.add(item[0]);
            // One phone-like number is enough to set both hasValidPhone and hasValidNumber, which
            // always hold the same value.
            phoneLike |= PhoneUtils.isPhoneLike(item[0]);
        }
        this.hasValidPhone = phoneLike;
        this.hasValidNumber = phoneLike;
        this.isGroup = numbers.size() > 1;
        // An explicit primary wins, and a single number is primary by default. Several numbers
        // with none chosen leave it null.
        this.primaryAddress = primaryNum != null ? primaryNum
                : numbers.size() == 1 ? numbers.get(0) : null;
        this.draft = draft;
        // For an unnamed conversation the title comes from the number argument, not from
        // addresses.
        this.displayName = hasName ? contName : formatter.formatSenderName(number);
        // Unnamed: no subtitle, since the title already shows the number. Named with one number:
        // that number. Named group: the chosen primary number, or no subtitle if none is chosen.
        if (!hasName) {
            this.subtitle = null;
        } else if (!isGroup) {
            this.subtitle = formatter.formatSenderName(numbers.get(0));
        } else if (primaryNum != null) {
            this.subtitle = formatter.formatPrimaryNumber(formatter.formatSenderName(primaryNum));
        } else {
            this.subtitle = null;
        }
    }

    public void setLastAddress(String lastAddress) {
        this.lastAddress = lastAddress;
    }
}
