/*
 * Null-tolerant string checks: null counts as empty and blank, and two nulls compare equal.
 */
package com.fr.stable;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(String text) {
        // Blank also covers text made only of characters up to the space character, which trim
        // removes.
        return text == null || text.trim().isEmpty();
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
