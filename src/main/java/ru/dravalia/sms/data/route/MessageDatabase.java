/*
 * Keeps a local SQLite copy of text messages, contact phone numbers and per-conversation settings,
 * and keeps that copy in step with the system SMS and contacts providers. msg_table stores each
 * message with a normalized address. num_table is rebuilt from contacts by syncContacts, and
 * conv_table holds the mark, draft and primary number of each conversation key. A conversation key
 * is the contact lookup key when a message address matches a stored number, otherwise the address
 * prefixed with {|key|}; the queries rebuild it with the same ifnull expression. sys_id links a
 * row to a provider message, with -1 meaning unlinked; sync imports provider rows not yet linked
 * and unlinks rows the provider no longer has.
 */
package ru.dravalia.sms.data.route;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import ru.dravalia.sms.data.model.Conversation;
import su.j2e.af.func.IntFunc;
import su.j2e.af.app.Threads;
import su.j2e.af.platform.phone.PhoneUtils;
import su.j2e.af.utils.ArrayUtils;
import su.j2e.af.utils.DbUtils;
import su.j2e.af.utils.StringUtils;

/**
 * Opens one writable handle in the constructor and reuses it in the public methods; every Cursor a
 * public method returns is left open for the caller to close.
 */
public class MessageDatabase extends SQLiteOpenHelper {

    /**
     * Limits provider queries to inbox and sent messages. Below KitKat it is null, and
     * importLegacySms uses its own type filter instead.
     */
    private static final String smsTypeSelection = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT ?
          null : "type in(" + Telephony.Sms.MESSAGE_TYPE_INBOX + ", " + Telephony.Sms.MESSAGE_TYPE_SENT + ")";

    /**
     * One shared instance that marks a row both read and seen; markRead passes it as is, while
     * moveToTrash copies it before adding columns so the shared values stay unchanged.
     */
    private static final ContentValues readSeenValues = Threads.tap(new ContentValues(2), MessageDatabase::fillReadSeen);
    private static final ContentValues seenValues = DbUtils.contentValueOf("is_seen", true);

    /**
     * Deleting keeps the row and its id but empties both body columns, so the text is gone while
     * the flags stay queryable.
     */
    private static final ContentValues deletedValues = Threads.tap(new ContentValues(3), MessageDatabase::fillDeleted);
    /**
     * The deleted values plus sys_id -1, which also detaches the row from its provider message;
     * removeDeletedSms and setDeleted write these.
     */
    private static final ContentValues unlinkedValues = Threads.tap(new ContentValues(deletedValues), MessageDatabase::fillUnlinked);

    /**
     * syncContacts reads these by position: 1 contact id, 2 lookup key, 3 number, 4 name, 5 photo,
     * 6 type and 7 custom label.
     */
    private static final String[] contactProjection = {
          Phone._ID,
          Phone.CONTACT_ID,
          Phone.LOOKUP_KEY,
          Phone.NUMBER,
          Phone.DISPLAY_NAME,
          Phone.PHOTO_THUMBNAIL_URI,
          Phone.TYPE,
          Phone.LABEL
    };

    /**
     * Callers read these by position; loadConversation takes the address from index 5.
     */
    private static final String[] messageProjection = {
          "id",
          "msg_type",
          "msg_status",
          "msg_body",
          "msg_time",
          "msg_address",
          "is_mms",
          "sim_info"
    };

    private static final String[] numberProjection = {
          "norm_num",
          "num_label"
    };

    private static final String[] statusProjection = {"msg_status"};

    /**
     * Yields a single row holding the comma-separated provider ids of the given messages, skipping
     * unlinked rows. ifnull turns the null that group_concat gives for no matches into an empty
     * string. Example: ids 4 and 9 with sys_id 120 and -1 give "120".
     */
    private static String sysIdsQuery(Collection<Long> ids) {
        return "select ifnull(group_concat(sys_id), '')" +
              " from msg_table" +
              " where sys_id != -1 and id in(" + TextUtils.join(",", ids) + ")";
    }

    private static void fillReadSeen(ContentValues values) {
        values.put("is_read", true);
        values.put("is_seen", true);
    }

    private static void fillDeleted(ContentValues values) {
        values.put("is_deleted", true);
        values.put("msg_body", "");
        values.put("msg_low_body", "");
    }

    private static void fillUnlinked(ContentValues values) {
        values.put("sys_id", -1);
    }

    private static String findContactsQuery(String text) {
        // Name matching uses the trimmed lowercase text against cont_low_name, and number matching
        // uses the normalized text against norm_num, so both forms of the same input are tried.
        String lowerText = text.trim().toLowerCase();
        String normText = PhoneUtils.normalizeNumber(text);
        // The subquery gathers every formatted number of a lookup key into one ", "-separated
        // string. Rows must match the name or the number, grouping by cont_id leaves one row per
        // contact, and starts_name sorts the name hits above the rest, then by lowercase name.
        return "select cont_lookup," +
              " cont_photo_uri," +
              " cont_name," +
              " numbers," +
              " " + DbUtils.likeContains("cont_low_name", lowerText) + " as in_name," +
              " " + DbUtils.likeContains("norm_num", normText) + " as in_num," +
              " " + DbUtils.likeSuffix("cont_low_name", lowerText) + " as starts_name" +
              " from num_table" +
              " join (select cont_lookup," +
              " group_concat(format_num, ', ') as numbers" +
              " from num_table group by cont_lookup)" +
              " using (cont_lookup)" +
              " where in_name or in_num" +
              " group by cont_id" +
              " order by starts_name desc, cont_low_name";
    }

    /**
     * Both branches return the same six columns: lookup key, name, address, photo, draft and
     * primary number. The address column is filled only for an address key, and the primary number
     * only for a contact key.
     */
    private static String conversationQuery(String conversation) {
        if (conversation.startsWith("{|key|}")) {
            // For an address key, the contacts whose number equals the bare address are folded
            // into one row: their names joined with ", ", plus the smallest photo and lookup key.
            // That row is joined to conv_table by the full key.
            String number = stripKeyPrefix(conversation);
            String contactQuery = "select " +
                  "group_concat(cont_name, ', ') as _name, " +
                  "min(cont_photo_uri) as _photo, " +
                  "min(cont_lookup) as _lookup, " +
                  DatabaseUtils.sqlEscapeString(conversation) + " as _key" +
                  " from num_table where norm_num = " + DatabaseUtils.sqlEscapeString(number) +
                  " group by norm_num";
            return "select _lookup, _name, " +
                  DatabaseUtils.sqlEscapeString(number) + ", _photo," +
                  " text_draft, ''" +
                  " from conv_table left join (" + contactQuery + ")" +
                  " on conv_key = _key" +
                  " where conv_key = " + DatabaseUtils.sqlEscapeString(conversation);
        }
        // For a contact key, any one num_table row of that lookup key supplies the name and photo.
        // limit 1 keeps a contact with several numbers from yielding several rows.
        return "select cont_lookup, cont_name, '', cont_photo_uri," +
              " text_draft, primary_num" +
              " from conv_table left join num_table" +
              " on cont_lookup = conv_key" +
              " where conv_key = " + DatabaseUtils.sqlEscapeString(conversation) +
              " limit 1";
    }

    private static String messageSearchQuery(String query) {
        // The first column is the conversation key, built the same way as in loadConversations.
        // The trimmed query is matched against the lowercase body copy, and the results run newest
        // first.
        return "select ifnull(cont_lookup, '{|key|}' || msg_address)," +
              " id, msg_body, msg_low_body, msg_address, msg_time, msg_type, is_in_trash, cont_name, cont_photo_uri" +
              " from msg_table left join num_table on msg_address = norm_num" +
              " where " + DbUtils.likeContains("msg_low_body", query.trim()) +
              " order by msg_time desc";
    }

    private static String idInClause(Collection<Long> ids) {
        return "id in (" + TextUtils.join(", ", ids) + ")";
    }

    /**
     * Each address is quoted with sqlEscapeString before being joined, so any text can be passed.
     */
    private static String addressInClause(Collection<String> addresses) {
        return "msg_address in (" + StringUtils.join(addresses, ",", DatabaseUtils::sqlEscapeString) + ")";
    }

    private static String stripKeyPrefix(String conversation) {
          return conversation.substring("{|key|}".length());
    }

    /**
     * Same rule the queries use: a non-empty lookup key wins, otherwise the address gets the
     * {|key|} prefix. Example: (null, "555") gives "{|key|}555". When both are empty, the result
     * is "".
     */
    public static String conversationKey(String lookupKey, String address) {
        if (!TextUtils.isEmpty(lookupKey))
            return lookupKey;
        else if (!TextUtils.isEmpty(address))
            return "{|key|}" + address;
        else
            return "";
    }

    private final SQLiteDatabase db;
    /**
     * Turns the provider's sub_id value into the text stored in sim_info; importRow calls it only
     * when hasSubIdColumn is true.
     */
    private final IntFunc<String> simResolver;
    private final Context context;
    /**
     * Set by onCreate, which also runs on upgrade, during the getWritableDatabase call in the
     * constructor. It therefore tells whether this instance started from empty tables.
     */
    private boolean created = false;
    /**
     * Provider columns importRow reads by position: 0 id, 1 address, 2 body, 3 date, 4 type, 5
     * read, and 6 sub_id when the provider has it. The array stays null below KitKat.
     */
    private String[] columns;
    private boolean hasSubIdColumn;

    public MessageDatabase(Context context, IntFunc<String> resolveSimName) {
        super(context, "messages.db", null, 47);
        this.context = context;
        this.simResolver = resolveSimName;
        // onCreate or onUpgrade runs inside this call, before the db field is assigned, which is
        // why insertMessage takes the database as a parameter.
        db = getWritableDatabase();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            columns = new String[]{
                  BaseColumns._ID,
                  Telephony.Sms.ADDRESS,
                  Telephony.Sms.BODY,
                  Telephony.Sms.DATE,
                  Telephony.Sms.TYPE,
                  Telephony.Sms.READ,
            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // Empty query only to find out whether the provider has a sub_id column
                Cursor cursor = this.context
                      .getContentResolver()
                      .query(Telephony.Sms.CONTENT_URI, null, "0", null, null);
                if (null != cursor) {
                    // sub_id is appended last, so it lands at index 6, where importRow expects it.
                    hasSubIdColumn = (cursor.getColumnIndex("sub_id") >= 0);
                    cursor.close();
                }
                if (hasSubIdColumn) {
                    columns = ArrayUtils.concat(columns, new String[]{"sub_id"});
                }
            }
        }
    }

    public boolean isCreated() {
        return created;
    }

    /**
     * Creates the three tables and stores a single placeholder message whose address is
     * "{|tutor_address|}". The unique and primary-key constraints use on conflict ignore, so a
     * duplicate insert is dropped rather than raising an error.
     */
    @Override public void onCreate(SQLiteDatabase db) {
        created = true;
        db.execSQL(
              "create table msg_table (" +
                    "id integer primary key, " +
                    "sys_id integer not null default -1, " +
                    "msg_type integer not null, " +
                    "msg_address text not null, " +
                    "msg_body text not null, " +
                    "msg_low_body text not null, " +
                    "msg_time integer not null, " +
                    "is_read integer not null default 0, " +
                    "is_seen integer not null default 0, " +
                    "msg_status integer not null, " +
                    "is_in_trash integer not null default 0, " +
                    "trash_time integer not null default 0, " +
                    "is_deleted integer not null default 0, " +
                    "shows_conv integer not null default 1, " +
                    "sim_info text, " +
                    "is_mms integer not null default 0, " +
                    "mms_data blob" +
                  ")"
        );
        db.execSQL(
              "create table num_table (" +
                    "norm_num text not null check (length(norm_num) > 0), " +
                    "format_num text not null, " +
                    "cont_id integer not null, " +
                    "cont_name text not null check (length(cont_name) > 0), " +
                    "cont_low_name text not null, " +
                    "cont_lookup text not null check (length(cont_lookup) > 0), " +
                    "cont_photo_uri text, " +
                    "num_label text not null, " +
                    "unique (norm_num, cont_id) on conflict ignore" +
                  ")"
        );
        db.execSQL(
              "create table conv_table (" +
                    "conv_key text, " +
                    "is_marked integer not null default 0, " +
                    "primary_num text not null default '', " +
                    "text_draft text not null default '', " +
                    "primary key (conv_key) on conflict ignore" +
                  ")"
        );
        // Uses the db parameter because the field is still unassigned while the helper is being
        // opened. Per the argument order, the row has no provider id and is inbox type, unread but
        // already seen, with status 3.
        insertMessage(
              db, -1, 1, "{|tutor_address|}", "",
              System.currentTimeMillis(), 0, 1, 3, false, null
        );
    }

    public void importSystemSms() {
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            try {
                importLegacySms(getWritableDatabase());
            } catch (Exception ex) {
                Log.e(getClass().getName(), "onCreate: ", ex);
            }
        } else {
            importSmsFromProvider(getWritableDatabase());
        }
    }

    /**
     * Every schema change drops all three tables, including marks and drafts, and rebuilds them;
     * created becomes true, so the instance reports a fresh database.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : new String[]{"msg_table", "num_table", "conv_table"}) {
            db.execSQL("drop table if exists " + table);
        }
        onCreate(db);
    }

    /**
     * Finds contacts that have more than one stored number but whose messages all use exactly one
     * of them, and stores that number as the conversation's primary_num. The updates share one
     * transaction, and the cursor is closed only after it commits.
     */
    public void fixPrimaryNumbers() {
        Cursor cursor = db.rawQuery(
              "select cont_lookup, msg_address" +
                    " from msg_table join num_table on msg_address = norm_num" +
                    " where cont_lookup in(" +
                    "select cont_lookup" +
                    " from num_table" +
                    " group by cont_lookup having count(*) > 1" +
                    ")" +
                    " group by cont_lookup" +
                    " having count(distinct msg_address) = 1", null
        );
        db.beginTransaction();
        try {
            while (cursor.moveToNext()) {
                upsertConvField(db, cursor.getString(0), "primary_num", cursor.getString(1));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        cursor.close();
    }

    public int syncContacts(Set<String> accountTypes) {
        // An empty string in accountTypes stands for raw contacts without an account, so those are
        // matched by the extra null test.
        String rawWhere = "account_type in(" +
              StringUtils.join(accountTypes, ",", DatabaseUtils::sqlEscapeString) + ")";
        if (accountTypes.contains("")) {
            rawWhere += " or account_type is null";
        }
        ContentResolver resolver = context.getContentResolver();
        Cursor idCursor = resolver.query(
              RawContacts.CONTENT_URI, new String[]{RawContacts.CONTACT_ID, RawContacts._ID},
              rawWhere, null, null
        );
        // If the raw contacts query returns null, phoneWhere stays null and every phone number in
        // the provider is read.
        String phoneWhere = null;
        if (null != idCursor) {
            StringBuilder where = new StringBuilder("contact_id in(");
            boolean noItems = true;
            while (idCursor.moveToNext()) {
                if (!noItems) {
                    where.append(',');
                }
                noItems = false;
                where.append(idCursor.getLong(0));
            }
            phoneWhere = where.append(')').toString();
            idCursor.close();
        }
        Cursor phoneCursor = context
              .getContentResolver()
              .query(Phone.CONTENT_URI, contactProjection, phoneWhere, null, null);
        if (null == phoneCursor) {
            return 0;
        }
        // The array is sized to the cursor and filled at each row's position, so it is complete
        // before the old table is touched.
        ContentValues[] valuesArray = new ContentValues[phoneCursor.getCount()];
        while (phoneCursor.moveToNext()) {
            ContentValues values = new ContentValues(10);
            // Numbers are normalized so they compare equal to msg_address, which insertMessage
            // normalizes the same way.
            String normalizedNumber = PhoneUtils.normalizeNumber(phoneCursor.getString(3));
            values.put("norm_num", normalizedNumber);
            values.put("format_num", PhoneUtils.formatNumber(normalizedNumber, false));
            values.put("cont_id", phoneCursor.getLong(1));
            String name = Threads.firstNonNull(phoneCursor.getString(4), "");
            values.put("cont_name", name);
            values.put("cont_low_name", name.toLowerCase());
            values.put("cont_lookup", phoneCursor.getString(2));
            values.put("cont_photo_uri", phoneCursor.getString(5));
            values.put(
                  "num_label",
                  Phone.getTypeLabel(context.getResources(), phoneCursor.getInt(6), phoneCursor.getString(7)).toString()
            );
            valuesArray[phoneCursor.getPosition()] = values;
        }
        db.beginTransaction();
        try {
            // Clearing and refilling in one transaction means readers never see a half-rebuilt
            // table. A row rejected by a check or by the unique clause is skipped without stopping
            // the loop.
            db.delete("num_table", null, null);
            for (ContentValues values : valuesArray) {
                db.insert("num_table", null, values);
            }
            db.setTransactionSuccessful();
            // The count is the number of provider rows read, which can be larger than the number
            // of rows actually stored.
            return phoneCursor.getCount();
        } finally {
            db.endTransaction();
            phoneCursor.close();
        }
    }

    /**
     * One row per conversation, newest first. t_conv groups every message, trashed or deleted ones
     * included, and having sum(shows_conv) > 0 hides a conversation once each of its messages has
     * shows_conv 0. t_msg covers only active messages. SQLite takes the bare columns of a max()
     * aggregate from the row holding that maximum, so body, status and is_mms come from the latest
     * active message. When none is left, the time falls back to the latest message of any state
     * and the status to -1. The unread count is rows minus rows read; example: 5 active messages
     * with 2 read give 3.
     */
    public Cursor loadConversations() {
        return db.rawQuery(
              "select _conv," +
                    " t_conv.msg_address," +
                    " ifnull(t_msg.msg_time, _conv_time)," +
                    " ifnull(is_marked, 0)," +
                    " ifnull(_unread_count, 0)," +
                    " t_msg.msg_body," +
                    " ifnull(t_msg.msg_status, -1)," +
                    " ifnull(t_msg.is_mms, 0)," +
                    " t_conv.cont_name," +
                    " t_conv.cont_photo_uri" +

                    " from (select *, " +
                    "ifnull(cont_lookup, '{|key|}' || msg_address) as _conv," +
                    " max(msg_time) as _conv_time" +
                    " from msg_table left join num_table on msg_address = norm_num" +
                    " group by _conv" +
                    " having sum(shows_conv) > 0" +
                    " order by _conv_time desc) as t_conv" +

                    " left join (select *," +
                    " (count(*) - sum(is_read)) as _unread_count," +
                    " ifnull(cont_lookup, '{|key|}' || msg_address) as _conv," +
                    " max(msg_time)" +
                    " from msg_table left join num_table on msg_address = norm_num" +
                    " where (is_deleted = 0 and is_in_trash = 0)" +
                    " group by _conv) as t_msg" +
                    " using (_conv)" +

                    " left join conv_table on _conv = conv_key", null
        );
    }

    /**
     * Rebuilds the temp table on each call. Its ten columns follow the same order as
     * loadConversations, with zeros for marked and unread, so the same reader can handle either
     * cursor.
     */
    public Cursor loadTrashConversations() {
        db.execSQL("drop table if exists t_trash");
        db.execSQL(
              "create temp table t_trash as" +
                    " select ifnull(cont_lookup, '{|key|}' || msg_address) as _conv_key," +
                    " msg_address," +
                    " msg_time," +
                    " 0," +
                    " 0," +
                    " msg_body," +
                    " msg_status," +
                    " ifnull(is_mms, 0)," +
                    " cont_name," +
                    " cont_photo_uri" +
                    " from msg_table left join num_table" +
                    " on msg_address = norm_num" +
                    " where (is_in_trash = 1 and is_deleted = 0)" +
                    " order by trash_time desc, msg_time desc"
        );
        // Rows were inserted newest-trashed first, so min(rowid) picks each conversation's most
        // recently trashed message, and ordering by rowid keeps conversations in that order.
        return db.rawQuery(
              "select *, min(rowid)" +
                    " from t_trash" +
                    " group by _conv_key" +
                    " order by rowid", null
        );
    }

    public Cursor messagesByAddress(Collection<String> numbers) {
        return messagesByAddressLimited(numbers, null);
    }

    /**
     * A null limit returns all active messages for the given addresses, newest first; "1" returns
     * only the latest.
     */
    public Cursor messagesByAddressLimited(Collection<String> numbers, String limit) {
        return db.query(
              "msg_table", messageProjection,
              addressInClause(numbers) + " and (is_deleted = 0 and is_in_trash = 0)",
              null, null, null, "msg_time desc", limit
        );
    }

    /**
     * Ordered by the time each message was put in the trash, not its send time.
     */
    public Cursor trashByAddress(Collection<String> numbers) {
        return db.query(
              "msg_table", messageProjection,
              addressInClause(numbers) + " and (is_in_trash = 1 and is_deleted = 0)",
              null, null, null, "trash_time desc"
        );
    }

    public Cursor searchContacts(String query) {
        return db.rawQuery(findContactsQuery(query), null);
    }

    /**
     * Only active messages not yet seen, newest first, each carrying its conversation key in
     * column 5 for grouping.
     */
    public Cursor unseenMessages() {
        return db.rawQuery(
              "select id, msg_body, cont_name, msg_address, cont_photo_uri," +
                    " ifnull(cont_lookup, '{|key|}' || msg_address), msg_time, is_mms" +
                    " from msg_table left join num_table on msg_address = norm_num" +
                    " where is_seen = 0 and (is_deleted = 0 and is_in_trash = 0)" +
                    " order by msg_time desc", null
        );
    }

    public Cursor searchMessages(String query) {
        return db.rawQuery(messageSearchQuery(query), null);
    }

    /**
     * Returns null for an empty key, or for a contact key with no numbers left in num_table.
     * Otherwise it builds the conversation from its numbers, the conv_table fields and the address
     * of the latest active message.
     */
    public Conversation loadConversation(String conversation) {
        if (TextUtils.isEmpty(conversation)) {
            return null;
        }
        // Creating the conv_table row first guarantees that both forms of conversationQuery find a
        // row, so the moveToFirst below has data to read.
        ensureConversation(conversation);
        List<String[]> addresses;
        if (conversation.startsWith("{|key|}")) {
            // An address key has a single number and no label, hence the null second element.
            addresses = Collections.singletonList(new String[]{stripKeyPrefix(conversation), null});
        } else {
            Cursor contactCursor = db.query(
                  "num_table", numberProjection, "cont_lookup = ?", new String[]{conversation}, null, null, null
            );
            addresses = new ArrayList<>(contactCursor.getCount());
            while (contactCursor.moveToNext()) {
                addresses.add(new String[]{contactCursor.getString(0), contactCursor.getString(1)});
            }
            contactCursor.close();
        }
        if (addresses.isEmpty()) {
            return null;
        }
        Cursor infoCursor = db.rawQuery(conversationQuery(conversation), null);
        infoCursor.moveToFirst();
        // Arguments are taken by column of conversationQuery: 1 name, 2 address, 3 photo, 5
        // primary number with "" turned into null, 4 draft, and 0 lookup key.
        Conversation result = new Conversation(
              conversation, infoCursor.getString(1), infoCursor.getString(2),
              infoCursor.getString(3), Threads.firstNonEmpty(infoCursor.getString(5), null),
              infoCursor.getString(4), addresses, infoCursor.getString(0)
        );
        infoCursor.close();
        // Index 5 of messageProjection is msg_address, so the last address is the one on the
        // newest active message.
        Cursor messageCursor = messagesByAddressLimited(result.numbers, "1");
        if (messageCursor.moveToNext()) {
            result.setLastAddress(messageCursor.getString(5));
        }
        messageCursor.close();
        return result;
    }

    /**
     * Distinct conversation keys of the given messages, in any state.
     */
    public Cursor conversationKeysByIds(Collection<Long> ids) {
        return db.rawQuery(
              "select distinct ifnull(cont_lookup, '{|key|}' || msg_address)" +
                    " from msg_table left join num_table on msg_address = norm_num" +
                    " where " + idInClause(ids) + ";",
              null
        );
    }

    /**
     * Counts conversations, not messages: a given key counts once if it has an active unread
     * message, or if it is marked while it still has an active message. Example: key A with 3
     * unread and key B with none, unmarked, give 1.
     */
    public int unreadCount(Collection<String> conversations) {
        String query = "select distinct ifnull(cont_lookup, '{|key|}' || msg_address) as person" +
              " from msg_table left join num_table on msg_address = norm_num" +
              " left join conv_table on person = conv_key" +
              " where person in(" +
              StringUtils.join(conversations, ", ", DatabaseUtils::sqlEscapeString) + ")" +
              " and (is_deleted = 0 and is_in_trash = 0)" +
              " and (is_read = 0 or is_marked = 1)";
        return DbUtils.useCursor(db.rawQuery(query, null), Cursor::getCount);
    }

    /**
     * Falls back to defaultValue when no row has that id.
     */
    public int getStatusOrDefault(long id, int defaultValue) {
        Cursor cursor = db.query("msg_table", statusProjection, "id = " + id, null, null, null, null);
        return DbUtils.useCursor(cursor, c -> readStatusOrDefault(defaultValue, c));
    }

    private static Integer readStatusOrDefault(int defaultValue, Cursor c) {
        return c.moveToNext() ? c.getInt(0) : defaultValue;
    }

    /**
     * Returns -1 when the id is unknown, the same value that marks an unlinked row.
     */
    public long getSysId(long messageId) {
        Cursor cursor = db.query("msg_table", ExtraKeys.SYS_ID, "id = " + messageId, null, null, null, null);
        return DbUtils.useCursor(cursor, MessageDatabase::readFirstLong);
    }

    private static Long readFirstLong(Cursor c1) {
        return c1.moveToNext() ? c1.getLong(0) : -1;
    }

    public String sysIdsString(Collection<Long> messageIds) {
        return DbUtils.useCursor(db.rawQuery(sysIdsQuery(messageIds), null), MessageDatabase::readFirstString);
    }

    private static String readFirstString(Cursor cursor) {
        return cursor.moveToNext() ? cursor.getString(0) : "";
    }

    /**
     * Detaches the message from its provider row, so removeDeletedSms no longer considers it.
     */
    public void clearSysId(long messageId) {
        db.update("msg_table", DbUtils.contentValueOf("sys_id", -1), "id = " + messageId, null);
    }

    /**
     * All keys are updated in one transaction; the result is true if any key changed or had its
     * row created.
     */
    public boolean setMarked(Collection<String> conversations, boolean marked) {
        return DbUtils.inTransaction(db, c -> setMarkedIn(conversations, marked, c));
    }

    private Boolean setMarkedIn(Collection<String> conversations, boolean marked,
                                SQLiteDatabase db) {
        boolean changed = false;
        for (String conversation : conversations) {
            changed |= upsertConvField(db, conversation, "is_marked", marked ? "1" : "0");
        }
        return changed;
    }

    /**
     * Returns the subset of the given keys whose conv_table row is marked.
     */
    public Collection<String> markedConversationKeys(Collection<String> conversations) {
        Cursor cursor = db.query(
              "conv_table", ConvKeys.CONV_KEY,
              "is_marked = 1 and conv_key in(" + StringUtils.join(conversations, ",", DatabaseUtils::sqlEscapeString) + ")",
              null, null, null, null
        );
        return DbUtils.stringSet(cursor, 0);
    }

    public boolean setDraft(String conversation, String draft) {
        return updateConvField(conversation, "text_draft", draft);
    }

    public boolean setPrimaryNum(String conversation, String address) {
        return updateConvField(conversation, "primary_num", address);
    }

    private boolean updateConvField(String conversation, String field, String value) {
        return upsertConvField(db, conversation, field, value);
    }

    /**
     * A null value becomes "" because the conv_table columns are not null. The field != value
     * condition keeps a no-op write from counting as a change. Example: the draft is already "hi"
     * on an existing row, so setDraft with "hi" updates 0 rows and returns false.
     */
    private boolean upsertConvField(SQLiteDatabase db, String conversation, String field, String value) {
        if (null == value) {
            value = "";
        }
        // The insert yields -1 when the ignore clause drops it for an existing key, so this is
        // true only when the row was just added.
        boolean existed = ensureConversation(conversation);
        String where = DatabaseUtils.concatenateWhere(
              field + " != " + DatabaseUtils.sqlEscapeString(value),
              "conv_key = " + DatabaseUtils.sqlEscapeString(conversation)
        );
        return db.update("conv_table", DbUtils.contentValueOf(field, value), where, null) > 0 ||
              existed;
    }

    /**
     * Used before every conv_table read or write, so later updates and joins always find the key's
     * row.
     */
    private boolean ensureConversation(String conversation) {
        return db.insert(
              "conv_table", null, DbUtils.contentValueOf("conv_key", conversation)
        ) != -1;
    }

    /**
     * Incoming messages start unread and unseen with status 3, timestamped now; the row id is
     * returned, or -1 when the insert fails.
     */
    public long insertIncoming(long sysId, String address, String body, boolean isMMS, String simInfo) {
        return insertMessage(
              db, sysId, Telephony.Sms.MESSAGE_TYPE_INBOX,
              address, body, System.currentTimeMillis(), 0,
              0, 3, isMMS, simInfo
        );
    }

    /**
     * Outgoing messages start read and seen with status 1; importRow can later link the provider
     * copy to this row instead of adding a second one.
     */
    public long insertOutgoing(long sysId, String address, String body, String simInfo) {
        return insertMessage(
              db, sysId, Telephony.Sms.MESSAGE_TYPE_SENT,
              address, body, System.currentTimeMillis(), 1,
              1, 1, false, simInfo
        );
    }

    private long insertMessage(
          SQLiteDatabase db, long sysId, int msgType,
          String address, String body, long msgTime, int isRead,
          int isSeen, int msgStatus, boolean isMms, String simInfo) {
        // A null body is stored as "" because both body columns are not null.
        if (null == body) {
            body = "";
        }
        ContentValues values = new ContentValues();
        values.put("msg_type", msgType);
        values.put("sys_id", sysId);
        // Normalizing makes msg_address join with num_table.norm_num and match the addresses that
        // addressesForKeys returns.
        values.put("msg_address", PhoneUtils.normalizeNumber(address));
        values.put("msg_body", body);
        // The lowercase copy is the column that messageSearchQuery matches against.
        values.put("msg_low_body", body.toLowerCase());
        values.put("msg_time", msgTime);
        values.put("is_read", isRead);
        values.put("is_seen", isSeen);
        values.put("msg_status", msgStatus);
        values.put("is_mms", isMms);
        values.put("sim_info", simInfo);
        return db.insert("msg_table", null, values);
    }

    public boolean markRead(Collection<Long> messages) {
        // Only rows not yet read are touched, so the result is true only when a flag actually
        // changed; such rows are marked seen as well.
        String where = idInClause(messages) + " and is_read = 0";
        return db.update("msg_table", readSeenValues, where, null) > 0;
    }

    public boolean markSeen(Collection<Long> messages) {
        String where = idInClause(messages) + " and is_seen = 0";
        return db.update("msg_table", seenValues, where, null) > 0;
    }

    public boolean setStatus(long messageId, int status) {
        return db.update(
              "msg_table", DbUtils.contentValueOf("msg_status", status),
              "id = " + messageId, null
        ) > 0;
    }

    /**
     * Runs both import and removal in one transaction, so the other queries never see a
     * half-synced state.
     */
    public boolean sync() {
        return DbUtils.inTransaction(db, this::syncAll);
    }

    private Boolean syncAll(SQLiteDatabase db) {
        boolean result;
        result = importNewSms(db);
        // |= evaluates removeDeletedSms even when the import already changed something, so both
        // steps always run.
        result |= removeDeletedSms(db);
        return result;
    }

    /**
     * Converts one provider row into a message. defaultSeen is true for sync, which stores every
     * message as read, and false for the first import, which keeps the provider's read flag; both
     * store the row as seen with status 3. Returns true only when a new row was inserted.
     */
    private boolean importRow(SQLiteDatabase db, Cursor cursor, boolean defaultSeen) {
        String simInfo = hasSubIdColumn ? simResolver.apply(cursor.getInt(6)) : null;
        // Provider type 1 becomes inbox; any other type in the result, which here means sent,
        // becomes sent.
        int msgType = 1 == cursor.getInt(4) ? Telephony.Sms.MESSAGE_TYPE_INBOX : Telephony.Sms.MESSAGE_TYPE_SENT;
        long sysId = cursor.getLong(0);
        String address = PhoneUtils.normalizeNumber(cursor.getString(1));
        String body = Threads.firstNonNull(cursor.getString(2), "");
        long time = cursor.getLong(3);
        int isRead = defaultSeen ? 1 : cursor.getInt(5);
        if (defaultSeen && msgType == Telephony.Sms.MESSAGE_TYPE_SENT) {
            // A message sent from here may already be stored without a system id: link it instead of duplicating
            String updateWhere = "abs(msg_time - " + time + ") < " + TimeUnit.MINUTES.toMillis(30) +
                  " and sys_id = -1 and is_deleted = 0 and msg_address = " + DatabaseUtils.sqlEscapeString(address) +
                  " and msg_body = " + DatabaseUtils.sqlEscapeString(body);
            // Among candidates, the oldest within 30 minutes of the provider time with the same
            // address and body is linked. Example: a provider message at 12:00 links a local row
            // sent at 12:02, but not one sent at 12:40.
            Cursor dubCursor = db.query("msg_table", ExtraKeys.ID, updateWhere, null, null, null, "msg_time", "1");
            if (dubCursor.moveToNext()) {
                // Linking counts as no import, so the method returns false without inserting.
                if (db.update("msg_table", DbUtils.contentValueOf("sys_id", sysId), "id = " + dubCursor.getLong(0), null) > 0) {
                    dubCursor.close();
                    return false;
                }
            }
            dubCursor.close();
        }
        long i = insertMessage(db, sysId, msgType, address, body, time, isRead, 1, 3, false, simInfo);
        return i != -1;
    }

    /**
     * First collects every linked sys_id, then asks the provider only for inbox and sent rows
     * whose _id is not in that list.
     */
    private boolean importNewSms(SQLiteDatabase db) {
        Cursor syncCursor = db.rawQuery(
              "select ifnull(group_concat(sys_id), '')" +
                    " from msg_table" +
                    " where sys_id != -1",
              null
        );
        // The id list is inlined into the provider selection, so its length grows with the number
        // of linked messages.
        String syncedIds = DbUtils.useCursor(syncCursor, MessageDatabase::readSysIds);
        syncCursor = context
              .getContentResolver()
              .query(
                    Telephony.Sms.CONTENT_URI, columns,
                    "_id not in(" + syncedIds + ") and " + smsTypeSelection,
                    null, null
              );
        boolean imported = false;
        if (null == syncCursor) {
            return false;
        }
        // Every new row is imported as read and seen; imported turns true if at least one insert
        // succeeded.
        while (syncCursor.moveToNext()) {
            imported |= importRow(db, syncCursor, true);
        }
        syncCursor.close();
        return imported;
    }

    private static String readSysIds(Cursor c1) {
        return c1.moveToNext() ? c1.getString(0) : "";
    }

    /**
     * Any linked message whose provider id is no longer among the provider's inbox and sent ids
     * gets its body emptied, is marked deleted and is unlinked.
     */
    private boolean removeDeletedSms(SQLiteDatabase db) {
        Cursor idCursor = context
              .getContentResolver()
              .query(Telephony.Sms.CONTENT_URI, new String[]{"_id"}, smsTypeSelection, null, null);
        String conversation = "sys_id != -1 and sys_id not in(" +
              DbUtils.useCursor(idCursor, MessageDatabase::joinIds) + ")";
        return db.update("msg_table", unlinkedValues, conversation, null) > 0;
    }

    /**
     * Builds the comma-separated id list for the not-in clause; a null cursor gives an empty list.
     */
    private static String joinIds(Cursor idCursor) {
        if (null == idCursor) {
            return "";
        }
        boolean noItems = true;
        StringBuilder sb = new StringBuilder(10_000);
        while (idCursor.moveToNext()) {
            if (!noItems) {
                sb.append(',');
            }
            noItems = false;
            sb.append(idCursor.getLong(0));
        }
        return sb.toString();
    }

    private void importLegacySms(SQLiteDatabase db) {
        // Read by position below: 1 type, 2 address, 3 body, 4 date, 5 read; the _id is never
        // stored, so these rows stay unlinked with sys_id -1.
        String[] projection = {"_id", "type", "address", "body", "date", "read"};
        Cursor cursor = context
              .getContentResolver()
              .query(Uri.parse("content://sms"), projection, "type = 1 or type = 2", null, null);
        if (null != cursor) {
            db.beginTransaction();
            try {
                while (cursor.moveToNext()) {
                    insertMessage(
                          db, -1, 1 == cursor.getInt(1) ? Telephony.Sms.MESSAGE_TYPE_INBOX : Telephony.Sms.MESSAGE_TYPE_SENT,
                          cursor.getString(2), cursor.getString(3), cursor.getLong(4), cursor.getInt(5),
                          1, 3, false, null
                    );
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            cursor.close();
        }
    }

    /**
     * First full import on KitKat and later: every inbox and sent row is inserted with its
     * provider id and read flag, in one transaction. The sent-message linking in importRow is
     * skipped because defaultSeen is false.
     */
    private void importSmsFromProvider(SQLiteDatabase db) {
        Cursor cursor = context
                              .getContentResolver()
                              .query(Telephony.Sms.CONTENT_URI, columns, "type = 1 or type = 2", null, null);
        if (cursor == null) {
            return;
        }
        db.beginTransaction();
        try {
            while (cursor.moveToNext()) {
                importRow(db, cursor, false);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        cursor.close();
    }

    /**
     * These take conversation keys, not raw addresses; addressesForKeys turns them into numbers
     * before matching.
     */
    public Collection<Long> activeIds(Collection<String> addresses) {
        return idsWhere(addresses, "(is_deleted = 0 and is_in_trash = 0)");
    }

    public Collection<Long> trashIds(Collection<String> addresses) {
        return idsWhere(addresses, "(is_in_trash = 1 and is_deleted = 0)");
    }

    /**
     * Matches unread rows whatever their trash or deleted state.
     */
    public Collection<Long> unreadIds(Collection<String> addresses) {
        return idsWhere(addresses, "(is_read = 0)");
    }

    /**
     * Either set of values blanks the body and sets is_deleted; the one chosen when deleted is
     * true also sets sys_id to -1.
     */
    public void setDeleted(Collection<Long> ids, boolean deleted) {
        db.update("msg_table", deleted ? unlinkedValues : deletedValues, idInClause(ids), null);
    }

    /**
     * The address list and the state condition are combined with and, and the matching ids are
     * returned as a set.
     */
    private Collection<Long> idsWhere(Collection<String> conversations, String condition) {
        return DbUtils.longSet(
              db.query(
                    "msg_table", ExtraKeys.ID,
                    DatabaseUtils.concatenateWhere(
                          addressInClause(addressesForKeys(conversations)),
                          condition
                    ),
                    null, null, null, null
              ), 0
        );
    }

    /**
     * Changes every message on each number of the given conversations; loadConversations leaves
     * out a conversation once each of its messages has shows_conv 0.
     */
    public void setShowsConv(Collection<String> conversations, boolean showsConv) {
        db.update(
              "msg_table", DbUtils.contentValueOf("shows_conv", showsConv),
              addressInClause(addressesForKeys(conversations)), null
        );
    }

    /**
     * Returns the subset of the given ids whose messages are hidden from the conversation list.
     */
    public Collection<Long> hiddenMessageIds(Collection<Long> messageIds) {
        return DbUtils.longSet(
              db.query(
                    "msg_table", ExtraKeys.ID,
                    DatabaseUtils.concatenateWhere(
                          idInClause(messageIds),
                          "shows_conv = 0"
                    ),
                    null, null, null, null
              ), 0
        );
    }

    public void setShowsConvById(Collection<Long> messageIds, boolean showsConv) {
        db.update(
              "msg_table", DbUtils.contentValueOf("shows_conv", showsConv),
              idInClause(messageIds), null
        );
    }

    /**
     * Splits the keys: an address key gives its bare address, and a contact key gives every number
     * stored under that lookup key. Example: {"{|key|}555", "abc"} yields "555" plus all numbers
     * of contact "abc".
     */
    private Set<String> addressesForKeys(Collection<String> conversations) {
        Set<String> addresses = new HashSet<>(conversations.size());
        Set<String> keys = new HashSet<>(conversations.size());
        for (String key : conversations) {
            if (key.startsWith("{|key|}")) {
                addresses.add(stripKeyPrefix(key));
            } else {
                keys.add(key);
            }
        }
        String query = "select distinct norm_num from num_table" +
              " where cont_lookup in(" +
              StringUtils.join(keys, ", ", DatabaseUtils::sqlEscapeString) + ")";
        addresses.addAll(DbUtils.stringSet(db.rawQuery(query, null), 0));
        return addresses;
    }

    /**
     * Trashing or restoring always marks the messages read and seen. trash_time is written only
     * when saveTime is true, so a restore can leave the old time in place.
     */
    public boolean moveToTrash(Collection<Long> messages, boolean trashed, boolean saveTime) {
        ContentValues values = new ContentValues(readSeenValues);
        values.put("is_in_trash", trashed);
        if (saveTime) {
            values.put("trash_time", System.currentTimeMillis());
        }
        return db.update("msg_table", values, idInClause(messages), null) > 0;
    }

    /**
     * Bodies only, newest first, for messages in any state.
     */
    public Cursor bodiesOf(Collection<Long> messages) {
        return db.query(
              "msg_table", new String[]{"msg_body"},
              idInClause(messages), null, null, null, "msg_time desc"
        );
    }
}
