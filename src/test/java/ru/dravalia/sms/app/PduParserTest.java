package ru.dravalia.sms.app;

import org.junit.Test;

import ru.dravalia.sms.extra.mms.pdu.GenericPdu;
import ru.dravalia.sms.extra.mms.pdu.NotificationInd;
import ru.dravalia.sms.extra.mms.pdu.PduParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static ru.dravalia.sms.app.ReceiveNotifyTest.bytes;

/** The MMS header rules the WAP push path rests on (OMA MMS encapsulation, WSP value encodings). */
public class PduParserTest {

    private static String from(Object... pdu) {
        // The cast means every PDU given here must parse as a NotificationInd.
        return ((NotificationInd) new PduParser(bytes(pdu)).parse()).getFrom().getString();
    }

    @Test
    public void readsTheSenderPastTheOtherHeaders() {
        // transaction id (text), version (short integer), expiry (value length), size (long
        // integer), then From; an application header and the From after it
        assertEquals("+79161112233", from(0x8C, 0x82, 0x98, "T1\0", 0x8D, 0x92,
                0x88, 0x05, 0x81, 0x03, 0x01, 0x51, 0x80, 0x8E, 0x02, 0x0B, 0xB8,
                "X-Extra\0", "v\0", 0x89, 24, 0x80, "+79161112233/TYPE=PLMN\0"));
        // an encoded string with a charset (UTF-8 = 106) and a quoted length
        assertEquals("Анна", from(0x8C, 0x82, 0x89, 0x1F, 12, 0x80, 10, 0xEA,
                0xD0, 0x90, 0xD0, 0xBD, 0xD0, 0xBD, 0xD0, 0xB0, 0));
        assertEquals("insert-address-token", from(0x8C, 0x82, 0x89, 0x01, 0x81));
    }

    @Test
    public void otherTypesAndPdusWithoutTypeHeader() {
        GenericPdu sendConf = new PduParser(bytes(0x8C, 0x81, 0x98, "T1\0")).parse();
        assertEquals(0x81, sendConf.getMessageType());
        // Without the type header first, parse returns null instead of throwing.
        assertNull(new PduParser(bytes(0x98, "T1\0", 0x8C, 0x82)).parse());
        // A notification without a From header still parses, and getFrom is then null.
        assertNull(((NotificationInd) new PduParser(bytes(0x8C, 0x82, 0x98, "T1\0")).parse()).getFrom());
    }

    @Test
    public void malformedInputThrows() {
        // Each entry must make parse throw a RuntimeException; a parse that returns normally, even
        // with null, fails the test.
        Object[][] broken = {
                {},
                {0x8C},
                {0x8C, 0x82, 0x89, 24, 0x80, "+7916"},      // From runs past the end
                {0x8C, 0x82, 0x89, 0x02, 0x85, 0x00},        // unknown From token
                {0x8C, 0x82, 0x98, "no end"},                // text without its 0
                {0x8C, 0x82, 0x89, 0x04, 0x80, 0x09, 0xEA, 0x41}, // encoded string past its header
        };
        for (Object[] pdu : broken) {
            try {
                new PduParser(bytes(pdu)).parse();
                // fail throws an AssertionError, which is not a RuntimeException, so the catch
                // below does not swallow it.
                fail("parsed " + java.util.Arrays.deepToString(pdu));
            } catch (RuntimeException expected) {
                // the dispatcher drops such a push
            }
        }
    }
}
