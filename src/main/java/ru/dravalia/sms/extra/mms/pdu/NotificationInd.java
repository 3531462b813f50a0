package ru.dravalia.sms.extra.mms.pdu;

/**
 * An m-notification-ind PDU: the announcement of an MMS waiting on the server.
 */
public class NotificationInd extends GenericPdu {

    private final EncodedStringValue from;

    NotificationInd(EncodedStringValue from) {
        // The type is fixed here, so getMessageType() on a NotificationInd always returns 0x82.
        super(PduParser.MESSAGE_TYPE_NOTIFICATION_IND);
        this.from = from;
    }

    /**
     * The sender, or null when the PDU has no From header.
     */
    public EncodedStringValue getFrom() {
        return from;
    }
}
