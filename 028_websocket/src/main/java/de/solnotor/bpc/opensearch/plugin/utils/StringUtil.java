package de.solnotor.bpc.opensearch.plugin.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * String helpers of the BPC OpenSearch plugin library.
 */
public class StringUtil {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Splits at each occurrence of the whole delimiter, trims the parts and skips blank ones, so
     * explode(implode("@@@", list), "@@@") gives the list back for non-blank entries. Null gives
     * null.
     */
    public static List<String> explode(String s, String delimiter) {
        if (s == null) {
            return null;
        }
        List<String> result = new ArrayList<>();
        for (String part : s.split(Pattern.quote(delimiter))) {
            if (!part.isBlank()) {
                result.add(part.trim());
            }
        }
        return result;
    }

    public static String implode(String delimiter, List<String> parts) {
        return String.join(delimiter, parts);
    }
}
