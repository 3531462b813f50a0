/*
 * Fills the stand-in contacts and SMS providers (ContactsProviderStub, SmsProviderStub), through
 * a ContentResolver, from the plain data file stubs/phone-data.txt (its header describes the
 * format). Used by the start and by tests after they register both providers.
 */
package ru.dravalia.stub;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.Telephony;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class PhoneDataLoader {

    /**
     * The data file, relative to the project directory.
     */
    public static final String DEFAULT_FILE = "stubs/phone-data.txt";

    public static void load(ContentResolver resolver) throws IOException {
        load(resolver, new File(DEFAULT_FILE));
    }

    public static void load(ContentResolver resolver, File file) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file),
                StandardCharsets.UTF_8)) {
            load(resolver, reader, System.currentTimeMillis());
        }
    }

    /**
     * @param now the time that "minutes ago" counts back from
     */
    public static void load(ContentResolver resolver, Reader reader, long now)
            throws IOException {
        BufferedReader lines = new BufferedReader(reader);
        String line;
        while ((line = lines.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\\|");
            for (int i = 0; i < fields.length; i++) {
                fields[i] = fields[i].trim();
            }
            if ("contact".equals(fields[0]) && fields.length >= 5) {
                addContact(resolver, fields[1], fields[2], fields[3], fields[4].split(","));
            } else if ("sms".equals(fields[0]) && fields.length >= 6) {
                // The body is the rest of the line, "|" included.
                String body = String.join("|", Arrays.copyOfRange(fields, 5, fields.length));
                addSms(resolver, "in".equals(fields[1]), "1".equals(fields[2]),
                        now - Long.parseLong(fields[3]) * 60_000L, fields[4], body);
            } else {
                throw new IOException("Bad line: " + line);
            }
        }
    }

    /**
     * @param numbers each "number" or "number:type"
     * @return the raw contact id
     */
    public static long addContact(ContentResolver resolver, String name, String accountType,
                                  String accountName, String... numbers) {
        ContentValues raw = new ContentValues();
        putOrNull(raw, RawContacts.ACCOUNT_TYPE, accountType);
        putOrNull(raw, RawContacts.ACCOUNT_NAME, accountName);
        long rawId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, raw));

        ContentValues nameRow = new ContentValues();
        nameRow.put(Data.RAW_CONTACT_ID, rawId);
        nameRow.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        nameRow.put(StructuredName.DISPLAY_NAME, name);
        resolver.insert(Data.CONTENT_URI, nameRow);

        for (String number : numbers) {
            String[] parts = number.trim().split(":");
            ContentValues phone = new ContentValues();
            phone.put(Data.RAW_CONTACT_ID, rawId);
            phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            phone.put(Phone.NUMBER, parts[0].trim());
            phone.put(Phone.TYPE, parts.length > 1 ? Integer.parseInt(parts[1].trim())
                    : Phone.TYPE_MOBILE);
            resolver.insert(Data.CONTENT_URI, phone);
        }
        return rawId;
    }

    /**
     * @return the system id of the message
     */
    public static long addSms(ContentResolver resolver, boolean incoming, boolean read,
                              long date, String address, String body) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, address);
        values.put(Telephony.Sms.BODY, body);
        values.put(Telephony.Sms.DATE, date);
        values.put(Telephony.Sms.TYPE, incoming ? Telephony.Sms.MESSAGE_TYPE_INBOX
                : Telephony.Sms.MESSAGE_TYPE_SENT);
        values.put(Telephony.Sms.READ, read ? 1 : 0);
        values.put(Telephony.Sms.SEEN, read ? 1 : 0);
        Uri uri = resolver.insert(Telephony.Sms.CONTENT_URI, values);
        return ContentUris.parseId(uri);
    }

    private static void putOrNull(ContentValues values, String key, String value) {
        if (value == null || value.isEmpty()) {
            values.putNull(key);
        } else {
            values.put(key, value);
        }
    }
}
