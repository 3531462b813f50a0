/*
 * Text helpers built on Android spannables: joining items with a delimiter, wrapping text in a
 * single span, lowercasing letters only, and a plain string comparator.
 */
package su.j2e.af.utils;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Comparator;

import su.j2e.af.function.Function;

public class StringUtils {
    /**
     * Null items are skipped and get no delimiter, so ["a", null, "b"] joined with ", " gives "a,
     * b". A null iterable gives "", and a null delimiter joins the items with nothing between
     * them.
     */
    public static <T> CharSequence join(Iterable<T> iterable, CharSequence delimiter, Function<T, CharSequence> mapper) {
        if (iterable == null) {
            return "";
        }
        if (delimiter == null) {
            delimiter = "";
        }

        // Parts go into a SpannableStringBuilder, so spans on CharSequence items or mapper results
        // are kept, while other items are appended through toString.
        SpannableStringBuilder res = new SpannableStringBuilder();
        boolean first = true;
        for (T t : iterable) {
            if (t != null) {
                if (!first) {
                    res.append(delimiter);
                }
                first = false;
                if (mapper != null) {
                    res.append(mapper.apply(t));
                } else {
                    if (t instanceof CharSequence) {
                        res.append((CharSequence) t);
                    } else {
                        res.append(t.toString());
                    }
                }
            }
        }
        return res;
    }

    /**
     * Join array in string
     */
    public static <T> CharSequence join(T[] array, CharSequence delimiter, Function<T, CharSequence> mapper) {
        return join(Arrays.asList(array), delimiter, mapper);
    }

    /**
     * @param text text
     * @param span span applied to the whole text
     */
    public static CharSequence span(CharSequence text, Object span) {
        SpannableString spannableString = new SpannableString(text);
        // The range from 0 to length with flags 0 attaches the span to the entire text.
        spannableString.setSpan(span, 0, text.length(), 0);
        return spannableString;
    }

    /**
     * make lowerCase, keep other symbols as is
     */
    public static String toLowerLetters(String text) {
        // null and "" come back unchanged; for "A-B1" only the letters change, giving "a-b1".
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (Character.isLetter(ch)) {
                ch = Character.toLowerCase(ch);
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    public final static Comparator<String> NATURAL_ORDER = new Comparator<String>() {
        @Override
        public int compare(String o1, String o2) {
            // This is plain String.compareTo, so order follows UTF-16 code units and "B" sorts
            // before "a".
            return compareStrings(o1, o2);
        }


        public int compareStrings(String s1, String s2) {
            return s1.compareTo(s2);
        }
    };
}
