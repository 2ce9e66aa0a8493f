/*
 * Returns the given value, or the default when the value is null.
 */
package de.solnotor.bpc.core.utils;

public class Generic {

    public static <T> T getValueOrDefault(T value, T defaultValue) {
        return value == null ? defaultValue : value;
    }

}
