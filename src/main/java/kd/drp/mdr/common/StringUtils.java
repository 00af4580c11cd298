/*
 * Null-safe test for a null or zero-length string.
 */
package kd.drp.mdr.common;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
