package ru.dravalia.sms.extra.mms.pdu;

/**
 * An MMS PDU (OMA MMS encapsulation), of which only the message type is kept.
 */
public class GenericPdu {

    /**
     * The whole octet, high bit included, so m-notification-ind is 0x82 (130), not 2.
     */
    private final int messageType;

    GenericPdu(int messageType) {
        this.messageType = messageType;
    }

    /**
     * The X-Mms-Message-Type value, e.g. 130 (0x82) for m-notification-ind.
     */
    public int getMessageType() {
        return messageType;
    }
}
