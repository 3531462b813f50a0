package su.j2e.af.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

import su.j2e.af.function.Function;

public class DbUtils {
    public static ContentValues contentValueOf(String key, boolean value) {
        ContentValues contentValues = new ContentValues(1);
        contentValues.put(key, value);
        return contentValues;
    }

    public static ContentValues contentValueOf(String key, String value) {
        ContentValues contentValues = new ContentValues(1);
        contentValues.put(key, value);
        return contentValues;
    }

    public static ContentValues contentValueOf(String key, int value) {
        ContentValues contentValues = new ContentValues(1);
        contentValues.put(key, value);
        return contentValues;
    }

    public static ContentValues contentValueOf(String key, long value) {
        ContentValues contentValues = new ContentValues(1);
        contentValues.put(key, value);
        return contentValues;
    }

    /**
     * Drains the cursor from its current position and always closes it, so the cursor cannot be
     * reused afterwards.
     */
    public static Set<String> stringSet(Cursor cursor, int index) {
        Set<String> set = new HashSet<>(cursor.getCount());
        while (cursor.moveToNext()) {
            set.add(cursor.getString(index));
        }
        cursor.close();
        return set;
    }

    /**
     * NULL cells come back as 0L from getLong, which merges them with real zeros.
     */
    public static Set<Long> longSet(Cursor cursor, int index) {
        Set<Long> set = new HashSet<>(cursor.getCount());
        while (cursor.moveToNext()) {
            set.add(cursor.getLong(index));
        }
        cursor.close();
        return set;
    }

    /**
     * @see #likeSuffix(String, String)
     */
    public static String likeContains(String column, String value) {
        return buildLike(column, value, '%', '%');
    }

    /**
     * @param column column name
     * @param value  value - will be escaped
     * @return string like ok_column_name like 'value%' escape '\'
     * But use parameters as preferred
     */
    public static String likeSuffix(String column, String value) {
        return buildLike(column, value, null, '%');
    }

    /**
     * @param column   column name
     * @param value    value - will be escaped
     * @return string like ok_column_name like 'value%' escape '\'
     * But use parameters as preferred
     */
    private static String buildLike(final String column, final String value, Character esPrefix, Character esPostfix) {
        StringBuilder valueBuilder = new StringBuilder(value.length() + 16);
        if (esPrefix != null) {
            valueBuilder.append(esPrefix);
        }

        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // Escapes LIKE wildcards and the escape char itself; e.g. a_b% becomes a\_b\% before
            // the wildcards are added.
            switch (ch) {
                case '\\':
                case '_':
                case '%':
                    valueBuilder.append('\\');
                    //no break
                default:
                    valueBuilder.append(ch);
            }
        }

        if (esPostfix != null) {
            valueBuilder.append(esPostfix);
        }

        // sqlEscapeString quotes the value and doubles single quotes. The column name is inserted
        // unescaped.
        return column + " like " + DatabaseUtils.sqlEscapeString(valueBuilder.toString()) + " escape '\\'";
    }

    /**
     * Close cursor after apply function
     */
    public static <R> R useCursor(final Cursor cursor, Function<Cursor, R> function) {
        try {
            return function.apply(cursor);
        } finally {
            // A null cursor is still passed to the function; only the close is skipped.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Begin transaction, call function, set transaction successful, end transaction
     *
     * @param function which will be called in running transaction
     * @return result from function
     */
    public static <T> T inTransaction(SQLiteDatabase database, Function<SQLiteDatabase, T> function) {
        database.beginTransaction();
        // If the function throws, setTransactionSuccessful is skipped and endTransaction rolls
        // back.
        try {
            T result = function.apply(database);
            database.setTransactionSuccessful();
            return result;
        } finally {
            database.endTransaction();
        }
    }
}
