package ru.dravalia.sms.extra.mms.pdu;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads the headers of an MMS PDU as delivered by WAP push (OMA MMS encapsulation, values encoded
 * by the WSP rules). Only the message type and, for m-notification-ind, the From address are
 * kept; every other header is skipped by the generic WSP value rules.
 */
public class PduParser {

    static final int MESSAGE_TYPE_NOTIFICATION_IND = 0x82;

    /**
     * WSP well-known header codes carry the high bit: field number 0x09 (From) is sent as 0x89.
     */
    private static final int HEADER_CONTENT_TYPE = 0x84;
    private static final int HEADER_FROM = 0x89;
    private static final int HEADER_MESSAGE_TYPE = 0x8C;

    private static final int ADDRESS_PRESENT_TOKEN = 0x80;
    private static final int INSERT_ADDRESS_TOKEN = 0x81;

    /**
     * Value-length octets 0-30 are the length itself; 31 says a uintvar length follows.
     */
    private static final int LENGTH_QUOTE = 31;
    private static final int TEXT_QUOTE = 0x7F;

    private final byte[] data;
    private int pos;

    public PduParser(byte[] pdu) {
        this.data = pdu;
    }

    /**
     * @return the PDU, a NotificationInd for type 130; null when the PDU does not start with its
     * message type. Malformed data throws a RuntimeException.
     */
    public GenericPdu parse() {
        // Reset so that parse() reads the same bytes from the start again when called twice.
        pos = 0;
        // The message type must be the first header.
        if (readOctet() != HEADER_MESSAGE_TYPE) {
            return null;
        }
        int messageType = readOctet();
        if (messageType != MESSAGE_TYPE_NOTIFICATION_IND) {
            // For any other type no further header is read; only the type is kept.
            return new GenericPdu(messageType);
        }
        EncodedStringValue from = null;
        // Without a Content-Type header the loop stops at the end of the data.
        while (pos < data.length) {
            int header = readOctet();
            if (header == HEADER_FROM) {
                // A second From header replaces the first.
                from = readFrom();
            } else if (header == HEADER_CONTENT_TYPE) {
                // The content type is the last header; the body follows it.
                break;
            } else if (header >= 0x80) {
                // A well-known header whose value is skipped by its shape alone, without knowing
                // the header.
                skipValue();
            } else {
                // An application header: a token-text name, then a text-string value.
                pos--;
                skipText();
                skipText();
            }
        }
        return new NotificationInd(from);
    }

    private int readOctet() {
        if (pos >= data.length) {
            throw new IllegalArgumentException("PDU ends at " + pos);
        }
        // Bytes are signed in Java; the mask gives 0-255, e.g. byte -126 reads as 130 (0x82).
        return data[pos++] & 0xFF;
    }

    /**
     * Uintvar: 7 bits per octet, the high bit set on every octet but the last.
     */
    private int readUintvar() {
        // Example: 0x81 0x00 gives (1 << 7) | 0 = 128; a single 0x05 gives 5.
        int value = 0;
        int octet;
        do {
            octet = readOctet();
            value = (value << 7) | (octet & 0x7F);
        } while ((octet & 0x80) != 0);
        return value;
    }

    /**
     * Value-length: a Short-length (0-30), or the Length-quote (31) and a uintvar.
     */
    private int readValueLength() {
        // Example: 0x05 is length 5; 0x1F 0x81 0x00 is length 128. 32 and above are not lengths.
        int first = readOctet();
        if (first < LENGTH_QUOTE) {
            return first;
        }
        if (first == LENGTH_QUOTE) {
            return readUintvar();
        }
        throw new IllegalArgumentException("No value length at " + (pos - 1));
    }

    /**
     * Skips a header value by its first octet: 0-30 a short length, 31 a quoted length, 32-127
     * a null-terminated text, 128-255 a single octet.
     */
    private void skipValue() {
        // Peeks without consuming, as readValueLength must read the same octet again.
        int first = data[pos] & 0xFF;
        if (first <= LENGTH_QUOTE) {
            int length = readValueLength();
            seek(pos + length);
        } else if (first < 0x80) {
            skipText();
        } else {
            // A Short-integer value is the one octet itself.
            pos++;
        }
    }

    private void skipText() {
        // Throws when no 0 is found before the data ends.
        while (readOctet() != 0) {
            // up to and including the terminating 0
        }
    }

    private void seek(int to) {
        if (to > data.length) {
            throw new IllegalArgumentException("Value runs past the PDU end");
        }
        pos = to;
    }

    /**
     * From-value = Value-length (Address-present-token Encoded-string-value | Insert-address-token)
     */
    private EncodedStringValue readFrom() {
        // The length counts from after the length octets and covers the token and the address.
        int length = readValueLength();
        int end = pos + length;
        int token = readOctet();
        EncodedStringValue from;
        if (token == ADDRESS_PRESENT_TOKEN) {
            from = new EncodedStringValue(stripAddressType(readEncodedString(end)));
        } else if (token == INSERT_ADDRESS_TOKEN) {
            from = new EncodedStringValue("insert-address-token");
        } else {
            throw new IllegalArgumentException("Unknown From token " + token);
        }
        // Moves past whatever the value holds beyond what was read, so the next header starts
        // right; throws when the value runs past the data.
        seek(end);
        return from;
    }

    /**
     * Encoded-string-value = Text-string | Value-length Char-set Text-string
     */
    private String readEncodedString(int limit) {
        // Above 31 is the plain Text-string form, which ends at its 0 octet.
        int first = data[pos] & 0xFF;
        if (first > LENGTH_QUOTE) {
            int start = pos;
            skipText();
            // pos is past the 0 here, so pos - 1 leaves the terminator out of the text.
            return decodeText(start, pos - 1, StandardCharsets.UTF_8);
        }
        int length = readValueLength();
        // The long form must fit inside the From value that holds it.
        int end = pos + length;
        if (end > limit) {
            throw new IllegalArgumentException("Encoded string runs past its header");
        }
        // Example: 0x83 reads as 3 and gives US-ASCII; an unlisted number reads as UTF-8.
        Charset charset = charsetOf(readInteger());
        // The text runs to the end of the value; its terminating 0 is not part of it.
        int textEnd = end > pos && data[end - 1] == 0 ? end - 1 : end;
        String text = decodeText(pos, textEnd, charset);
        seek(end);
        return text;
    }

    /**
     * Integer-value = Short-integer (one octet, high bit set) | Long-integer (a length 1-30, then
     * that many octets, big-endian).
     */
    private long readInteger() {
        // Example: 0x83 is 3; 0x02 0x03 0xE8 is a two-octet Long-integer, (3 << 8) | 0xE8 = 1000.
        int first = readOctet();
        if (first >= 0x80) {
            return first & 0x7F;
        }
        if (first == 0 || first > 30) {
            throw new IllegalArgumentException("No integer at " + (pos - 1));
        }
        long value = 0;
        for (int i = 0; i < first; i++) {
            value = (value << 8) | readOctet();
        }
        return value;
    }

    /**
     * A text may start with a quote octet (0x7F), which is not part of it.
     */
    private String decodeText(int start, int end, Charset charset) {
        // The start < end check leaves an empty text as an empty string.
        if (start < end && (data[start] & 0xFF) == TEXT_QUOTE) {
            start++;
        }
        return new String(data, start, end - start, charset);
    }

    /**
     * Maps the IANA MIBenum of the charset; any other value, and 0 ("any charset"), reads as
     * UTF-8.
     */
    private static Charset charsetOf(long mibEnum) {
        switch ((int) mibEnum) {
            case 3:
                return StandardCharsets.US_ASCII;
            case 4:
                return StandardCharsets.ISO_8859_1;
            case 1000:
                return StandardCharsets.UTF_16BE;
            case 1013:
                return StandardCharsets.UTF_16BE;
            case 1014:
                return StandardCharsets.UTF_16LE;
            case 1015:
                return StandardCharsets.UTF_16;
            default:
                return StandardCharsets.UTF_8;
        }
    }

    /**
     * A phone address is sent as "+79001234567/TYPE=PLMN"; the type suffix is not part of the
     * number.
     */
    private static String stripAddressType(String address) {
        int index = address.indexOf("/TYPE=");
        return index >= 0 ? address.substring(0, index) : address;
    }
}
