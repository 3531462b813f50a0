/*
 * Turns numbers, SIM data, counts and timestamps into display text with string resources and
 * DateUtils, highlights search hits and loads circular avatars through Picasso. The three italic
 * placeholder texts are built once in the constructor and reused by the sender, unsupported and
 * MMS methods.
 */
package ru.dravalia.sms.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.graphics.ColorUtils;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.ImageView;

import com.squareup.picasso.Transformation;
import com.squareup.picasso.Picasso;

import java.util.Calendar;

import ru.dravalia.sms.R;
import ru.dravalia.sms.data.model.Counter;

import su.j2e.af.app.Threads;
import su.j2e.af.platform.phone.PhoneUtils;
import su.j2e.af.util.CalendarUtils;
import su.j2e.af.utils.ContextUtils;
import su.j2e.af.utils.StringUtils;

class DefaultMessageFormatter implements MessageFormatter {

    private final CharSequence noMessagesText;
    private final CharSequence mmsNotSupportedText;
    private final CharSequence mmsMessageText;
    private final Context context;
    private final Picasso picasso;

    public DefaultMessageFormatter(Context context) {
        this.context = context;
        this.picasso = Picasso.with(context);
        this.noMessagesText = StringUtils.span(context.getString(R.string.no_messages), new StyleSpan(Typeface.ITALIC));
        this.mmsMessageText = StringUtils.span(context.getString(R.string.mms_message), new StyleSpan(Typeface.ITALIC));
        this.mmsNotSupportedText = StringUtils.span(context.getString(R.string.mms_not_supported), new StyleSpan(Typeface.ITALIC));
    }

    @Override
    public CharSequence formatSendTo(String text) {
        return context.getString(R.string.send_to_num, formatSenderName(text));
    }

    /**
     * The SIM is named only when there are at least two SIMs and its display text is non-empty; a
     * null sim or a single SIM gives the plain hint.
     */
    @Override
    public CharSequence formatSimHint(Counter sim, int simCount) {
        CharSequence compose = sim != null ? sim.displayText : null;
        return !TextUtils.isEmpty(compose) && simCount > 1
                ? context.getString(R.string.send_from_sim, compose)
                : context.getString(R.string.message_text_hint);
    }

    /**
     * Matches are searched in pattern but spans go on target at the same offsets, so both must be
     * equal in length; otherwise, or with an empty filter, target is returned unchanged. The
     * search resumes after each hit, so hits never overlap: filter "aa" in "aaaa" marks 0-2 and
     * 2-4.
     */
    @Override
    public CharSequence highlightMatches(int accentColor, CharSequence target, String pattern, String filter) {
        if (!TextUtils.isEmpty(filter) && target.length() == pattern.length()) {
            // Highlight every occurrence of the filter with a background color
            SpannableString result = new SpannableString(target);

            for (int index = 0; (index = pattern.indexOf(filter, index)) != -1; index += filter.length()) {
                result.setSpan(new BackgroundColorSpan(accentColor), index, index + filter.length(), 0);
            }

            return result;
        }
        return target;
    }

    /**
     * A partCount of -1 is what DefaultSmsDispatcher.countParts returns when no SMS manager
     * exists.
     */
    @Override
    public CharSequence formatCount(int charsLeft, int partCount) {
        // A negative part count is shown as 63, as in "10 / 63".
        return String.format("%s / %s", charsLeft, partCount < 0 ? 63 : partCount);
    }

    public void loadImage(Uri imageUri, ImageView view) {
        picasso.load(imageUri)
               .transform(new CircleTransform())
               .into(view);
    }

    /**
     * Crops the centre square and draws it as a circle; a 200x100 source gives size 100, x 50 and
     * y 0. Picasso expects a transformation to recycle its input when it returns a different
     * bitmap, so source is recycled only when createBitmap made a copy.
     */
    private class CircleTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());

            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;

            Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
            if (squaredBitmap != source) {
                source.recycle();
            }

            Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            BitmapShader shader = new BitmapShader(squaredBitmap, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);

            float r = size / 2f;
            canvas.drawCircle(r, r, r, paint);

            squaredBitmap.recycle();
            return bitmap;
        }

        /**
         * Picasso uses this key to cache transformed results.
         */
        @Override
        public String key() {
            return "circle";
        }
    }

    /**
     * An empty avatar string becomes a null Uri rather than being parsed.
     */
    @Override
    public void loadAvatar(String contactAvatar, ImageView view) {
        loadImage(TextUtils.isEmpty(contactAvatar) ? null : Uri.parse(contactAvatar), view);
    }

    /**
     * Picks one of four forms: the time alone for today; a relative day and time for yesterday or
     * the day before; an abbreviated-month date within the current year; a numeric date with year
     * otherwise. sameYear is computed before today is moved back one and then two days.
     */
    @Override
    public CharSequence formatDateTime(long date) {
        Calendar msgDate = Calendar.getInstance();
        msgDate.setTimeInMillis(date);

        Calendar today = Calendar.getInstance();
        final boolean sameYear = CalendarUtils.isSameYear(today, msgDate);
        if (CalendarUtils.isSameDay(today, msgDate)) {
            return formatToday(date);
        }

        today.setTimeInMillis(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS);
        boolean yesterday = CalendarUtils.isSameDay(today, msgDate);
        if (!yesterday) {
            today.setTimeInMillis(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
            yesterday = CalendarUtils.isSameDay(today, msgDate);
        }

        return yesterday
                ? DateUtils.getRelativeDateTimeString(context, date, DateUtils.DAY_IN_MILLIS, 3 * DateUtils.DAY_IN_MILLIS, 0)
                : sameYear
                 ? DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH)
                 : DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE);
    }

    /**
     * Older timestamps use the relative form with a two-day transition instead of three, and there
     * are no year-based forms.
     */
    @Override
    public CharSequence formatTimestamp(long date) {
        return DateUtils.isToday(date)
                ? formatToday(date)
                : DateUtils.getRelativeDateTimeString(context, date, DateUtils.DAY_IN_MILLIS, 2 * DateUtils.DAY_IN_MILLIS, 0);
    }

    private String formatToday(long date) {
        return DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_TIME);
    }

    @Override
    public String formatSenderName(String senderNumber) {
        return TextUtils.isEmpty(senderNumber)
                ? context.getString(R.string.unknown_sender)
                : PhoneUtils.formatNumber(senderNumber, true);
    }

    @Override
    public String formatPrimaryNumber(CharSequence number) {
        return context.getString(R.string.primary_number_label, number);
    }

    /**
     * A null SIM name shows as "?".
     */
    @Override
    public CharSequence formatSimLabel(CharSequence simTag, CharSequence simName) {
        return context.getString(R.string.sim_name_pattern, simTag, Threads.firstNonNull(simName, "?"));
    }

    @Override
    public CharSequence formatSender(String sender, boolean self) {
        return self ? mmsMessageText : Threads.firstNonNull(sender, noMessagesText);
    }

    @Override
    public CharSequence formatUnsupported(String text, boolean mms) {
        return mms ? mmsNotSupportedText : text;
    }

    @Override
    public CharSequence formatMmsPlaceholder(String text, boolean mms) {
        return mms ? mmsMessageText : text;
    }

    /**
     * Returns the plain "you" string, or that string followed by self in parentheses when self is
     * not null.
     */
    @Override
    public CharSequence formatSelfName(String self) {
        int sender = R.string.you;
        CharSequence you = context.getString(sender);
        if (self != null) {
            you = String.format("%s (%s)", you, self);
        }
        return you;
    }

    /**
     * Reads the accent from the passed context's theme, not the field, and sets its alpha to 100
     * of 255, about 39% opaque.
     */
    @Override
    public int getAccentColor(Context context) {
        return ColorUtils.setAlphaComponent(ContextUtils.getThemeValue(context, R.attr.colorAccent), 100);
    }
}
