/*
 * Checks SMS helpers: parsing a delivered message from raw PDUs built by pdu, counting characters
 * left in the current message parts, and normalizing phone numbers.
 */
package su.j2e.af.util;

import android.content.Intent;
import android.provider.Telephony;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import su.j2e.af.platform.phone.PhoneUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SmsUtilsTest {

    /** A 3GPP SMS-DELIVER PDU in UCS-2, with a concatenation header when parts > 1. */
    public static byte[] pdu(String from, String text, int part, int parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String digits = from.replace("+", "");
        out.write(0);
        // The first octet differs by 0x40 when parts > 1, matching the header that is written only
        // in that case.
        out.write(parts > 1 ? 0x44 : 0x04);
        // Counts digits, not bytes: 11 for "+79161234567".
        out.write(digits.length());
        out.write(0x91);
        // Digits go in pairs, each pair swapped, with an odd count padded by F: "79161234567"
        // becomes "79161234567F" and its first byte is 0x97.
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            out.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        out.write(0);
        out.write(8);
        // Seven fixed bytes, the same in every PDU built here.
        out.write(new byte[]{0x62, 0x30, 0x21, 0x21, 0x43, 0x00, 0x00}, 0, 7);
        // Six header bytes ending in the part count and this part's number; the constant 42 is the
        // same in every part.
        byte[] header = parts > 1 ? new byte[]{5, 0, 3, 42, (byte) parts, (byte) part} : new byte[0];
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // One length byte counts header plus UTF-16 body bytes: "Привет, " is 8 chars or 16 bytes,
        // plus 6 gives 22.
        out.write(header.length + body.length);
        out.write(header, 0, header.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    @Test
    public void parseMessageJoinsPartsAndSkipsEmptyIntents() {
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .putExtra("pdus", new Object[]{pdu("+79161234567", "Привет, ", 1, 2),
                        pdu("+79161234567", "как дела?", 2, 2)})
                .putExtra("format", "3gpp");
        // The sender and the parts' text come back joined in order; an intent without pdus gives
        // null.
        assertArrayEquals(new String[]{"+79161234567", "Привет, как дела?"}, SmsUtils.parseMessage(intent));
        assertNull(SmsUtils.parseMessage(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)));
    }

    @Test
    public void charsLeftCountGsmAndUcs2Parts() {
        assertEquals(160, TextStats.Chars.left(null));
        assertEquals(0, TextStats.Chars.left(repeat("a", 160)));
        // 161 chars exceed one 160-char part, so two parts of 153 are used: 306 - 161 = 145 left.
        assertEquals(2 * 153 - 161, TextStats.Chars.left(repeat("a", 161)));
        // extension characters take two places
        assertEquals(160 - 4, TextStats.Chars.left("{}"));
        // 160 letters plus the extension char € fill 162 places, again two parts: 144 left.
        assertEquals(2 * 153 - 162, TextStats.Chars.left(repeat("a", 160) + "€"));
        // one character outside the GSM alphabet makes all of it UCS-2
        assertEquals(70 - 3, TextStats.Chars.left("Hiж"));
        // A UCS-2 part holds 70, or 67 each once split: 71 chars need two, 134 - 71 = 63.
        assertEquals(2 * 67 - 71, TextStats.Chars.left(repeat("ж", 71)));
    }

    @Test
    public void phoneNumbersNormalizeAndTextStays() {
        assertEquals("+79123456789", PhoneUtils.normalizeNumber(" +7 (912) 345-67-89"));
        assertEquals("89210001122", PhoneUtils.normalizeNumber("8 921 000.11.22"));
        // Text senders come back unchanged, as does a plus that is not at the start.
        assertEquals("INFO", PhoneUtils.normalizeNumber("INFO"));
        assertEquals("12+34", PhoneUtils.normalizeNumber("12+34"));
        assertTrue(PhoneUtils.isPhoneLike("+7 912"));
        assertFalse(PhoneUtils.isPhoneLike("Bank 900"));
        // Text without digits is not phone-like, and null gives false.
        assertFalse(PhoneUtils.isPhoneLike("- ()"));
        assertFalse(PhoneUtils.isPhoneLike(null));
    }

    private static String repeat(String s, int n) {
        // A char array of n zero chars, each replaced by s, yields s repeated n times; n = 0 gives
        // an empty string.
        return new String(new char[n]).replace("\0", s);
    }
}
