package de.solnotor.bpc.util;

import java.util.ArrayList;
import java.util.Arrays;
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
}
