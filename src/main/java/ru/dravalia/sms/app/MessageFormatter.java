/*
 * Display-formatting contract that the UI reads through App.getFormatter; DefaultMessageFormatter
 * implements it with string resources, DateUtils and Picasso.
 */
package ru.dravalia.sms.app;

import android.content.Context;
import android.widget.ImageView;

import ru.dravalia.sms.data.model.Counter;

public interface MessageFormatter {

    /**
     * In the default implementation this is the given context's theme accent at reduced alpha.
     */
    int getAccentColor(Context context);

    /**
     * The first value is the characters left in the current part and the second the number of
     * parts.
     */
    CharSequence formatCount(int charsLeft, int partCount);

    String formatPrimaryNumber(CharSequence number);

    CharSequence formatSimLabel(CharSequence simTag, CharSequence simName);

    String formatSenderName(String sender);

    CharSequence formatDateTime(long date);

    CharSequence formatTimestamp(long date);

    CharSequence formatSendTo(String sender);

    CharSequence formatSelfName(String sender);

    CharSequence formatSender(String sender, boolean self);

    CharSequence formatSimHint(Counter sim, int simCount);

    void loadAvatar(String avatar, ImageView view);

    /**
     * In DefaultMessageFormatter, filter hits are found in pattern and highlighted on target at
     * the same offsets, so both need equal length.
     */
    CharSequence highlightMatches(int accentColor, CharSequence target, String pattern, String filter);

    CharSequence formatUnsupported(String unsupportedText, boolean unsupported);

    CharSequence formatMmsPlaceholder(String message, boolean mms);
}
