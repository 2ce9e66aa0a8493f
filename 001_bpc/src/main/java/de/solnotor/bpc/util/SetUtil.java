package de.solnotor.bpc.util;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class SetUtil {

    private SetUtil() {
    }

    /**
     * A new mutable set of the values in argument order; repeated values are kept once.
     */
    @SafeVarargs
    public static <T> Set<T> setOf(T... values) {
        return new LinkedHashSet<>(Arrays.asList(values));
    }
}
