/*
 * Appends the suffix only when the value does not already end with it.
 */
package app.util;

public class StringUtils {
    public static String ensureTrailing(String value, String suffix) {
        return value.endsWith(suffix) ? value : value + suffix;
    }
}
