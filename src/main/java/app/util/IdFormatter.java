/*
 * Static helpers for the app's strings: blank checks that treat null as blank, a product-id
 * pattern and a joiner. Two overloads of format either turn constant names into keys or display
 * names, or cut text to a length.
 */
package app.util;

import java.util.Locale;

/**
 * String helpers for ids, keys and display names.
 */
public abstract class IdFormatter {

    public static boolean isBlank(String value) {
        // trim drops spaces and control characters, so "  " and "\t" count as blank.
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    /**
     * A notice or message worth showing: anything that is not blank.
     */
    public static boolean isValid(String value) {
        return isNotBlank(value);
    }

    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    public static String normalize(String value) {
        return nullToEmpty(value).trim();
    }

    /**
     * @return true when the store gave no usable id, so that the caller has to make one up.
     */
    public static boolean isGenerated(String id) {
        return isBlank(id);
    }

    /**
     * A product id is a lower-case key, or several of them joined by dots, e.g. "no_ads".
     */
    public static boolean isProductId(String key) {
        // "no_ads" and "pack.gold_1" match; "No_ads", "1pack" and "a..b" do not.
        return key != null && key.matches("[a-z][a-z0-9_]*(\\.[a-z][a-z0-9_]*)*");
    }

    /**
     * Joins keys and values with the separator: buildQuery(",", "uid", "a", "n", 1) gives
     * "uid,a,n,1".
     */
    public static String buildQuery(String separator, Object... keysAndValues) {
        StringBuilder builder = new StringBuilder();
        for (Object part : keysAndValues) {
            // An empty first part adds no separator: (",", "", "a") gives "a". Null parts appear
            // as "null".
            if (builder.length() > 0) builder.append(separator);
            builder.append(part);
        }
        return builder.toString();
    }

    /**
     * Formats a constant name: "MAHJONG_GENIUS" gives "Mahjong Genius" for display and
     * "mahjong_genius" as a key.
     */
    public static String format(String name, boolean display) {
        // Locale.ROOT keeps the result the same whatever the device language.
        String lower = name.toLowerCase(Locale.ROOT);
        if (!display) return lower;
        StringBuilder builder = new StringBuilder();
        for (String word : lower.split("_")) {
            // Skips the empty pieces that doubled, leading or trailing underscores leave.
            if (word.isEmpty()) continue;
            if (builder.length() > 0) builder.append(' ');
            builder.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return builder.toString();
    }

    /**
     * Cuts the text to at most maxLength characters; null gives "".
     */
    public static String format(String text, int maxLength) {
        String value = nullToEmpty(text);
        // Example: ("Mahjong", 3) gives "Mah"; shorter text is returned whole.
        return value.length() > maxLength ? value.substring(0, maxLength) : value;
    }
}
