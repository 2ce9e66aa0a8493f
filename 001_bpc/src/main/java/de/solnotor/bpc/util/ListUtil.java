package de.solnotor.bpc.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ListUtil {

    private ListUtil() {
    }

    /**
     * A new mutable list of the values in argument order.
     */
    @SafeVarargs
    public static <T> List<T> listOf(T... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    /**
     * A new mutable list of the values in reverse order; the given list stays unchanged.
     */
    public static <T> List<T> reversed(List<T> values) {
        List<T> result = new ArrayList<>(values);
        Collections.reverse(result);
        return result;
    }
}
