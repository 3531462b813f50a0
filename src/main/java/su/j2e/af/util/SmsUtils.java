package su.j2e.af.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.util.Arrays;

public class SmsUtils {

    /**
     * Before KitKat there is no default SMS app and every app may write SMS, so this is true.
     */
    public static boolean isDefaultSmsApp(Context context) {
        // getDefaultSmsPackage exists only from KitKat on, so the version check must come first.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
                || context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
    }

    /**
     * Reads an SMS_RECEIVED or SMS_DELIVER intent. The parts of a multipart message are joined.
     *
     * @return {address, body}, or null if the intent holds no message
     */
    public static String[] parseMessage(Intent intent) {
        final SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        // The address comes from the first part only, so a missing first part means no message.
        if (messages == null || messages.length == 0 || messages[0] == null) {
            return null;
        }
        final StringBuilder body = new StringBuilder();
        for (SmsMessage message : messages) {
            // Null parts and parts without a body are skipped instead of failing the whole
            // message.
            if (message != null && message.getDisplayMessageBody() != null) {
                body.append(message.getDisplayMessageBody());
            }
        }
        return new String[]{messages[0].getDisplayOriginatingAddress(), body.toString()};
    }

    /**
     * Writes to the system SMS store (content://sms). Only the default SMS app may write there;
     * for any other app nothing is written.
     */
    public static class Provider {
        public static final int kindIncoming = Telephony.Sms.MESSAGE_TYPE_INBOX;
        public static final int kindOutgoing = Telephony.Sms.MESSAGE_TYPE_SENT;

        /**
         * Ids per statement, below SQLite's limit of bound parameters.
         */
        private static final int BATCH = 500;

        public static boolean canWrite(Context context) {
            return isDefaultSmsApp(context);
        }

        /**
         * @param kind kindIncoming or kindOutgoing
         * @return id of the new system row, or -1 if none was written
         */
        public static long insertRow(Context context, int kind, String address, String body, boolean read) {
            // Only the default SMS app may write, so other apps get -1 and no insert is tried.
            if (!canWrite(context)) {
                return -1;
            }
            final ContentValues values = new ContentValues();
            values.put(Telephony.Sms.ADDRESS, address);
            values.put(Telephony.Sms.BODY, body);
            // The date stored is the time of writing, not the time of sending or receiving.
            values.put(Telephony.Sms.DATE, System.currentTimeMillis());
            values.put(Telephony.Sms.TYPE, kind);
            values.put(Telephony.Sms.READ, read ? 1 : 0);
            final Uri uri = context.getContentResolver().insert(Telephony.Sms.CONTENT_URI, values);
            // A null uri from insert means no row was made.
            return uri == null ? -1 : ContentUris.parseId(uri);
        }

        /**
         * Sets the read flag of the rows.
         *
         * @param ids comma-separated system ids; may be empty
         */
        public static void updateRows(Context context, boolean read, String ids) {
            if (TextUtils.isEmpty(ids) || !canWrite(context)) {
                return;
            }
            final ContentValues values = new ContentValues();
            values.put(Telephony.Sms.READ, read ? 1 : 0);
            // Ids are bound exactly as split, with no trimming, so the string must not have spaces
            // around its commas.
            final String[] idArray = ids.split(",");
            // Batches of 500. For example, 1200 ids run as three statements of 500, 500 and 200
            // ids.
            for (int start = 0; start < idArray.length; start += BATCH) {
                // The end is clamped to the array length, so the last batch may be shorter.
                final String[] batch = Arrays.copyOfRange(idArray, start, Math.min(idArray.length, start + BATCH));
                context.getContentResolver().update(Telephony.Sms.CONTENT_URI, values, idInClause(batch.length), batch);
            }
        }

        /**
         * Deletes the rows.
         *
         * @param ids comma-separated system ids; may be empty
         */
        public static void deleteRows(Context context, String ids) {
            if (TextUtils.isEmpty(ids) || !canWrite(context)) {
                return;
            }
            final String[] idArray = ids.split(",");
            for (int start = 0; start < idArray.length; start += BATCH) {
                final String[] batch = Arrays.copyOfRange(idArray, start, Math.min(idArray.length, start + BATCH));
                context.getContentResolver().delete(Telephony.Sms.CONTENT_URI, idInClause(batch.length), batch);
            }
        }

        private static String idInClause(int count) {
            // Gives one placeholder per id. For example, a count of 3 gives "_id in(?,?,?)".
            final StringBuilder sb = new StringBuilder(Telephony.Sms._ID).append(" in(");
            for (int i = 0; i < count; i++) {
                sb.append(i == 0 ? "?" : ",?");
            }
            return sb.append(')').toString();
        }
    }
}
