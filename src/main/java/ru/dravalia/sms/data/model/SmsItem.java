package ru.dravalia.sms.data.model;

import android.provider.Telephony;

import ru.dravalia.sms.app.App;
import ru.dravalia.sms.app.MessageFormatter;

/**
 * A message of a conversation.
 */
public class SmsItem {

    public final long id;
    /**
     * 1 incoming, 2 outgoing.
     */
    public final int type;
    /**
     * 0 failed, 1 sending, 2 sent, 3 delivered (incoming messages have 3).
     */
    public final int status;
    public final String address;
    public final String body;
    /**
     * The text shown in the bubble.
     */
    public final CharSequence displayBody;
    public final CharSequence displayDate;
    /**
     * The sender line of the info panel.
     */
    public final CharSequence primaryText;
    /**
     * The recipient line of the info panel.
     */
    public final CharSequence secondaryText;

    public SmsItem(long id, int type, String body, long time, int status, boolean isMms,
                   String address, String simInfo) {
        MessageFormatter formatter = App.getFormatter();
        this.id = id;
        this.type = type;
        this.body = body;
        this.status = status;
        this.address = address;
        // An MMS gets the unsupported-content text in place of its body.
        this.displayBody = formatter.formatUnsupported(body, isMms);
        this.displayDate = formatter.formatTimestamp(time);
        // The other side is the number; this side is "you" with the SIM the message went through.
        CharSequence other = formatter.formatSenderName(address);
        CharSequence self = formatter.formatSelfName(simInfo);
        // Any type other than inbox (1) is treated as sent from this side.
        this.primaryText = type == Telephony.Sms.MESSAGE_TYPE_INBOX ? other : self;
        this.secondaryText = type == Telephony.Sms.MESSAGE_TYPE_INBOX ? self : other;
    }
}
