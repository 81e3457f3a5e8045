/* Stand-in for the web framework (not served by any registry): string helpers. */
package pt.bratevex.utils.common;

public class StringUtils {

    public static boolean isBlank(String value) {
        return org.apache.commons.lang.StringUtils.isBlank(value);
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    public static String nvl(String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }

    public static String toStringOrNull(Object value) {
        return value == null ? null : value.toString();
    }
}
