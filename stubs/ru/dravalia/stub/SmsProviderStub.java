/*
 * Stands in for the phone's system SMS store: the telephony provider behind content://sms
 * (authority "sms"), which Robolectric does not have. SQLite-backed, with the Telephony.Sms
 * columns; query, insert, update and delete on content://sms, content://sms/<id>,
 * content://sms/<box> (inbox, sent, draft, outbox, failed, queued) and content://sms/<box>/<id>.
 * Every change notifies the observers of content://sms.
 * Register it in a test or the start with Robolectric.setupContentProvider(SmsProviderStub.class,
 * SmsProviderStub.AUTHORITY).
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
import android.provider.Telephony;

import java.util.Arrays;
import java.util.List;

public class SmsProviderStub extends ContentProvider {

    public static final String AUTHORITY = "sms";

    private static final String TABLE = "sms";

    /**
     * Path segment → message type, as in Telephony.Sms.MESSAGE_TYPE_*: the index is the type.
     */
    private static final List<String> BOXES =
            Arrays.asList("", "inbox", "sent", "draft", "outbox", "failed", "queued");

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "stub-sms.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table " + TABLE + " ("
                        + "_id integer primary key autoincrement, "
                        + "thread_id integer, "
                        + "address text, "
                        + "person integer, "
                        + "date integer not null default 0, "
                        + "date_sent integer not null default 0, "
                        + "protocol integer, "
                        + "read integer not null default 0, "
                        + "status integer not null default -1, "
                        + "type integer not null default 1, "
                        + "reply_path_present integer, "
                        + "subject text, "
                        + "body text, "
                        + "service_center text, "
                        + "locked integer not null default 0, "
                        + "sub_id integer not null default -1, "
                        + "error_code integer not null default 0, "
                        + "creator text, "
                        + "seen integer not null default 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * The rows the URI names, as a where clause; null for all of content://sms.
     */
    private static String uriWhere(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String where = null;
        int next = 0;
        if (next < segments.size() && BOXES.contains(segments.get(next))) {
            where = Telephony.Sms.TYPE + " = " + BOXES.indexOf(segments.get(next));
            next++;
        }
        if (next < segments.size()) {
            where = DatabaseUtils.concatenateWhere(where,
                    Telephony.Sms._ID + " = " + Long.parseLong(segments.get(next)));
            next++;
        }
        if (next < segments.size()) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return where;
    }

    private static int boxType(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.isEmpty() ? 0 : Math.max(0, BOXES.indexOf(segments.get(0)));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(TABLE);
        String where = uriWhere(uri);
        if (where != null) {
            builder.appendWhere(where);
        }
        return builder.query(helper.getReadableDatabase(), projection, selection, selectionArgs,
                null, null, sortOrder == null ? Telephony.Sms.DEFAULT_SORT_ORDER : sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+")
                ? "vnd.android.cursor.item/sms" : "vnd.android.cursor.dir/sms";
    }

    /**
     * A row inserted into a box takes the box's type; date, read and seen default as on a phone.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        int type = boxType(uri);
        if (type > 0) {
            row.put(Telephony.Sms.TYPE, type);
        }
        if (!row.containsKey(Telephony.Sms.DATE)) {
            row.put(Telephony.Sms.DATE, System.currentTimeMillis());
        }
        // thread_id stays as the values give it, or null if they don't. The phone's provider gives
        // each new message the conversation thread of its address.
        long id = helper.getWritableDatabase().insertOrThrow(TABLE, null, row);
        notifyChange();
        return ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(TABLE, values,
                DatabaseUtils.concatenateWhere(uriWhere(uri), selection), selectionArgs);
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(TABLE,
                DatabaseUtils.concatenateWhere(uriWhere(uri), selection), selectionArgs);
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(Telephony.Sms.CONTENT_URI, null);
    }
}
