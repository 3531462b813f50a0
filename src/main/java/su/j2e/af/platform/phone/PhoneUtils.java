package su.j2e.af.platform.phone;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Pattern;

public class PhoneUtils {
    /**
     * Digits with the usual separators and an optional leading plus.
     */
    private static final Pattern PHONE_LIKE = Pattern.compile("\\+?[\\d\\s\\-().]*\\d[\\d\\s\\-().]*");

    /**
     * @return true if the text looks like a phone number rather than a name
     */
    public static boolean isPhoneLike(String text) {
        // The text is trimmed first, so surrounding spaces do not stop a match. The pattern needs
        // at least one digit, so a lone plus or separators alone are not phone-like.
        return text != null && PHONE_LIKE.matcher(text.trim()).matches();
    }

    /**
     * Strips the separators from a phone number, keeping a leading plus. Other text, such as an
     * alphanumeric sender, is returned unchanged.
     */
    public static String normalizeNumber(String number) {
        if (!isPhoneLike(number)) {
            return number;
        }
        // The pattern allows a plus only at the start, so after that plus only digits are copied.
        // For example, " +7 (916) 111-22-33" gives "+79161112233".
        final String trimmed = number.trim();
        final StringBuilder sb = new StringBuilder(trimmed.length());
        if (trimmed.startsWith("+")) {
            sb.append('+');
        }
        for (int i = 0; i < trimmed.length(); i++) {
            final char ch = trimmed.charAt(i);
            if (ch >= '0' && ch <= '9') {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Formats a phone number in the convention of the device's country.
     *
     * @param keepText what to return when the text cannot be formatted (e.g. a sender name): true
     *                 the text as given, false the text normalized
     */
    public static String formatNumber(String number, boolean keepText) {
        // Null and empty text come back as given.
        if (TextUtils.isEmpty(number)) {
            return number;
        }
        // Only normalized phone-like text reaches the formatter. A null from either branch means
        // it could not be formatted, and keepText then decides.
        final String formatted = isPhoneLike(number)
                ? PhoneNumberUtils.formatNumber(normalizeNumber(number), Locale.getDefault().getCountry())
                : null;
        if (formatted != null) {
            return formatted;
        }
        return keepText ? number : normalizeNumber(number);
    }
}
