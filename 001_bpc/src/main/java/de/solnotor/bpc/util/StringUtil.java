package de.solnotor.bpc.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class StringUtil {

    private StringUtil() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static String emptyStringWhenNull(String value) {
        return (value == null) ? "" : value;
    }

    /**
     * Splits at each occurrence of the whole delimiter (not at each of its characters). Parts are
     * not trimmed and empty parts are kept, so "a,,b" with "," gives [a, "", b]. Null gives null,
     * an empty string an empty list, and an empty delimiter a list holding the input.
     */
    public static List<String> explode(String value, String delimiter) {
        if (value == null) {
            return null;
        }
        if (value.isEmpty()) {
            return new ArrayList<>();
        }
        if (isNullOrEmpty(delimiter)) {
            return new ArrayList<>(List.of(value));
        }
        return new ArrayList<>(Arrays.asList(value.split(Pattern.quote(delimiter), -1)));
    }

    /**
     * Joins the values (each through String.valueOf) with the delimiter; a null collection gives
     * null.
     */
    public static String implode(String delimiter, Collection<?> values) {
        return (values == null) ? null : values.stream().map(String::valueOf).collect(Collectors.joining(delimiter));
    }

    public static String implode(String delimiter, String[] values) {
        return (values == null) ? null : String.join(delimiter, values);
    }

    /**
     * Joins two parts with exactly one separator between them, e.g. glue("http://host/", "/api", '/')
     * gives "http://host/api". A null or empty part gives the other part unchanged, and a second
     * part made only of separators adds nothing: glue("/users", "/", '/') gives "/users".
     */
    public static String glue(String first, String second, char separator) {
        if (isNullOrEmpty(first)) {
            return second;
        }
        if (isNullOrEmpty(second)) {
            return first;
        }
        int end = first.length();
        while (end > 0 && first.charAt(end - 1) == separator) {
            end--;
        }
        int start = 0;
        while (start < second.length() && second.charAt(start) == separator) {
            start++;
        }
        if (start == second.length()) {
            return first;
        }
        return first.substring(0, end) + separator + second.substring(start);
    }

    /**
     * Lower-case hex SHA-1 of the UTF-8 bytes of the value.
     */
    public static String toSHA1(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            for (byte b : digest) {
                result.append(String.format("%02x", b));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-1 not available", ex);
        }
    }

    /**
     * Parses an application/x-www-form-urlencoded body ("a=1&b=x%20y") into decoded names and
     * values, by the rules of UriQueryUtil.getQueryParams.
     */
    public static Map<String, Object> formParamsAsMap(String body) {
        return new LinkedHashMap<>(UriQueryUtil.getQueryParams(body));
    }
}
