/*
 * Stands in for the phone's contacts provider (authority "com.android.contacts"), which
 * Robolectric does not have. SQLite-backed, one contact per raw contact (no aggregation):
 * - content://com.android.contacts/raw_contacts[/<id>]: _id, contact_id, account_type,
 *   account_name, display_name, lookup, photo_uri, photo_thumb_uri, deleted. A new raw contact
 *   gets contact_id = its _id and a lookup key unless the values give them; photo_uri and
 *   photo_thumb_uri may be given directly (the phone would derive them from a photo row).
 * - content://com.android.contacts/data[/<id>]: rows with raw_contact_id, mimetype, data1-data3;
 *   a StructuredName row's data1 becomes the raw contact's display_name.
 * - content://com.android.contacts/data/phones[/<id>] (Phone.CONTENT_URI, query only): the phone
 *   rows with the Phone columns (_id, contact_id, raw_contact_id, lookup, display_name, number
 *   = data1, type = data2, label = data3, photo_uri, photo_thumb_uri, account_type,
 *   account_name, mimetype).
 * - content://com.android.contacts/contacts/lookup/<key> (query only): the contact's _id; the
 *   contacts URIs also answer getType, as the phone's do when an intent names them.
 * Every change notifies the observers of Data.CONTENT_URI, and raw contact changes also those of
 * RawContacts.CONTENT_URI.
 * Register it in a test or the start with Robolectric.setupContentProvider(
 * ContactsProviderStub.class, ContactsProviderStub.AUTHORITY).
 */
package ru.dravalia.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.List;

public class ContactsProviderStub extends ContentProvider {

    public static final String AUTHORITY = ContactsContract.AUTHORITY;

    /**
     * Data rows with their raw contact's columns.
     */
    private static final String DATA_VIEW = "(select d._id as _id,"
            + " d.raw_contact_id as raw_contact_id,"
            + " r.contact_id as contact_id,"
            + " r.lookup as lookup,"
            + " r.display_name as display_name,"
            + " r.photo_uri as photo_uri,"
            + " r.photo_thumb_uri as photo_thumb_uri,"
            + " r.account_type as account_type,"
            + " r.account_name as account_name,"
            + " d.mimetype as mimetype,"
            + " d.data1 as data1,"
            + " d.data2 as data2,"
            + " d.data3 as data3"
            + " from data d join raw_contacts r on d.raw_contact_id = r._id"
            + " where r.deleted = 0)";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "stub-contacts.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table raw_contacts ("
                        + "_id integer primary key autoincrement, "
                        + "contact_id integer, "
                        + "account_type text, "
                        + "account_name text, "
                        + "display_name text, "
                        + "lookup text, "
                        + "photo_uri text, "
                        + "photo_thumb_uri text, "
                        + "deleted integer not null default 0)");
                // Only data1 to data3 are columns here, so a row that gives any other Data column
                // (data4 to data15, is_primary and the like) makes insertOrThrow throw, while the
                // phone's provider stores those columns.
                db.execSQL("create table data ("
                        + "_id integer primary key autoincrement, "
                        + "raw_contact_id integer not null, "
                        + "mimetype text not null, "
                        + "data1, "
                        + "data2, "
                        + "data3)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * @return {table, where clause for the URI's id or null}
     */
    private static String[] target(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String table;
        int next = 1;
        if (segments.size() >= 1 && "raw_contacts".equals(segments.get(0))) {
            table = "raw_contacts";
        } else if (segments.size() >= 2 && "data".equals(segments.get(0))
                && "phones".equals(segments.get(1))) {
            table = "phones";
            next = 2;
        } else if (segments.size() >= 1 && "data".equals(segments.get(0))) {
            table = "data";
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String where = null;
        if (next < segments.size()) {
            where = "_id = " + Long.parseLong(segments.get(next));
            next++;
        }
        if (next < segments.size()) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return new String[]{table, where};
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 3 && "contacts".equals(path.get(0)) && "lookup".equals(path.get(1))) {
            return helper.getReadableDatabase().query("raw_contacts", new String[]{"contact_id as _id"},
                    "deleted = 0 and lookup = ?", new String[]{path.get(2)}, null, null, null);
        }
        String[] target = target(uri);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        if ("raw_contacts".equals(target[0])) {
            builder.setTables("raw_contacts");
        } else {
            builder.setTables(DATA_VIEW);
            if ("phones".equals(target[0])) {
                builder.appendWhere("mimetype = ");
                builder.appendWhereEscapeString(Phone.CONTENT_ITEM_TYPE);
            }
        }
        if (target[1] != null) {
            if ("phones".equals(target[0])) {
                builder.appendWhere(" and ");
            }
            builder.appendWhere(target[1]);
        }
        return builder.query(helper.getReadableDatabase(), projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        if ("contacts".equals(uri.getPathSegments().get(0))) {
            return uri.getPathSegments().size() > 1
                    ? ContactsContract.Contacts.CONTENT_ITEM_TYPE : ContactsContract.Contacts.CONTENT_TYPE;
        }
        String[] target = target(uri);
        if ("raw_contacts".equals(target[0])) {
            return target[1] != null ? RawContacts.CONTENT_ITEM_TYPE : RawContacts.CONTENT_TYPE;
        }
        if ("phones".equals(target[0])) {
            return target[1] != null ? Phone.CONTENT_ITEM_TYPE : Phone.CONTENT_TYPE;
        }
        return Data.CONTENT_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = writableTable(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        long id = db.insertOrThrow(table, null, values);
        if ("raw_contacts".equals(table)) {
            db.execSQL("update raw_contacts set contact_id = ifnull(contact_id, _id),"
                    + " lookup = ifnull(lookup, '0r' || _id) where _id = " + id);
        } else {
            updateDisplayNames(db);
        }
        notifyChange(table);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = writableTable(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        int count = db.update(table, values,
                DatabaseUtils.concatenateWhere(target(uri)[1], selection), selectionArgs);
        if (count > 0) {
            if ("data".equals(table)) {
                updateDisplayNames(db);
            }
            notifyChange(table);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = writableTable(uri);
        // A raw contact row is removed outright and its data rows stay in the table. The phone's
        // provider, for a caller that is not a sync adapter, only sets deleted to 1 and leaves the
        // actual removal to the sync adapter.
        int count = helper.getWritableDatabase().delete(table,
                DatabaseUtils.concatenateWhere(target(uri)[1], selection), selectionArgs);
        if (count > 0) {
            notifyChange(table);
        }
        return count;
    }

    private static String writableTable(Uri uri) {
        String table = target(uri)[0];
        if ("phones".equals(table)) {
            throw new UnsupportedOperationException("Write phones through " + Data.CONTENT_URI);
        }
        return table;
    }

    private static void updateDisplayNames(SQLiteDatabase db) {
        // The name comes only from the first StructuredName row and is null when there is none.
        // The phone's provider falls back to other data, such as a nickname, an email address or a
        // phone number.
        db.execSQL("update raw_contacts set display_name = (select data1 from data"
                + " where raw_contact_id = raw_contacts._id and mimetype = ?"
                + " order by _id limit 1)", new Object[]{StructuredName.CONTENT_ITEM_TYPE});
    }

    private void notifyChange(String table) {
        getContext().getContentResolver().notifyChange(Data.CONTENT_URI, null);
        if ("raw_contacts".equals(table)) {
            getContext().getContentResolver().notifyChange(RawContacts.CONTENT_URI, null);
        }
    }
}
