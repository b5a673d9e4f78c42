/*
 * True only for a non-null string with at least one character.
 */
package cn.com.pellevio.ec.fw.common.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isNotEmpty(String str) {
        return str != null && str.length() > 0;
    }
}
