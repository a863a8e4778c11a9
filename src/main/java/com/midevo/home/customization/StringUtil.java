package com.midevo.home.customization;

import java.nio.charset.Charset;

/**
 * String utility helpers.
 */
public class StringUtil {

    private static final Charset CHARSET = Charset.forName("UTF-8");

    /**
     * Alternative implementation to Integer.parseInt() that avoids exceptions
     *
     * @param str the string to parse
     * @param defaultValue the value to return in the event the string is null
     *                     or cannot be parsed
     * @return the string as an int, or defaultValue
     */
    public static int parseInt(String str, int defaultValue) {
        // Null input and NumberFormatException both yield defaultValue; "12" gives 12, while "12a"
        // or "" give the default.
        int result = defaultValue;
        if (str != null) {
            try {
                result = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                // ignore
            }
        }
        return result;
    }

    /**
     * Trims all leading and trailing white space characters from
     * the given string, as defined by {@link #isWhitespace(int)}.
     * <p>
     * The returned string is the substring of original string without any
     * whitespace characters placed at the beginning and end.
     *
     * @param string String to trim
     *
     * @return Trimmed version of string, or the same string if it is null or empty
     */
    public static String trimWhiteSpaces(String string) {
        String result = string;
        if (string != null) {
            int length = string.length();
            if (length != 0) {
                // length becomes the last index; start may reach length + 1, which marks an
                // all-whitespace string.
                length--;
                int start = 0;
                int end = length;
                // Indexes advance one char at a time, so a supplementary code point at either end
                // is examined through its surrogate chars.
                while ((start != length + 1) && isWhitespace(string.codePointAt(start))) {
                    start++;
                }
                while (end > start && isWhitespace(string.codePointAt(end))) {
                    end--;
                }
                // For an all-whitespace string start ends past end and substring(start, end + 1)
                // gives "", for example "  " gives start 2, end 1 and an empty result.
                result = string.substring(start, end + 1);
            }
        }
        return result;
    }

    public static boolean isWhitespace(int codePoint) {
        // These characters are checked first because Character.isWhitespace returns false for the
        // no-break spaces and does not cover every one listed.
        if (codePoint == 0x2007 || codePoint == 0x2008 || codePoint == 0x2009 || codePoint == 0xA0
                || codePoint == 0x202F || codePoint == 0x2028 || codePoint == 0x2029
                || codePoint == 0x85) {
            // Add support for additional unicode whitespace characters:
            // 0x2007: Unicode figure space
            // 0x2008: Unicode punctuation space
            // 0x2009: Unicode thin space
            // 0xA0:   ISO-8859-1 no-break space
            // 0x202F: Unicode narrow no-break space
            // 0x2028: Unicode line separator
            // 0x2029: Unicode paragraph separator
            // 0x85:   ISO-8859-1 next line
            return true;
        }
        return Character.isWhitespace(codePoint);
    }
}
