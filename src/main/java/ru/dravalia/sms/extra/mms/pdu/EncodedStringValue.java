/*
 * Holds the decoded text of an Encoded-string-value; only PduParser's package can create one.
 */
package ru.dravalia.sms.extra.mms.pdu;

/**
 * A decoded Encoded-string-value header value.
 */
public class EncodedStringValue {

    private final String string;

    EncodedStringValue(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }
}
