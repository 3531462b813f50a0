package su.j2e.af.util;

public class TextStats {

    /**
     * SMS length counting. Text made only of GSM 7-bit alphabet characters goes 160 characters in
     * one SMS and 153 in each part of a longer one; characters of the extension table (such as
     * the euro sign or braces) take two places. Any other character makes the whole text UCS-2:
     * 70 characters in one SMS, 67 per part.
     */
    public static class Chars {
        private static final String GSM_BASIC = "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
                + "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u00c6\u00e6\u00df\u00c9"
                + " !\"#\u00a4%&'()*+,-./0123456789:;<=>?"
                + "\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
                + "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";
        private static final String GSM_EXTENSION = "\f^{}\\[~]|\u20ac";

        /**
         * @return characters left in the current SMS part of the text; null counts as empty
         */
        public static int left(String text) {
            final String s = text == null ? "" : text;
            int units = 0;
            boolean gsm = true;
            // The loop stops at the first non-GSM character, because the whole text then switches
            // to UCS-2.
            for (int i = 0; i < s.length() && gsm; i++) {
                final char ch = s.charAt(i);
                if (GSM_BASIC.indexOf(ch) >= 0) {
                    units++;
                } else if (GSM_EXTENSION.indexOf(ch) >= 0) {
                    units += 2;
                } else {
                    gsm = false;
                }
            }
            if (!gsm) {
                // In UCS-2 every char counts once, including extension characters.
                units = s.length();
            }
            final int single = gsm ? 160 : 70;
            final int part = gsm ? 153 : 67;
            if (units <= single) {
                // Exactly 160 GSM units still fits one SMS and leaves 0.
                return single - units;
            }
            // This is a ceiling division. For example, 200 GSM units need 2 parts of 153, leaving
            // 306 - 200 = 106.
            final int parts = (units + part - 1) / part;
            return parts * part - units;
        }
    }
}
