package de.solnotor.bpc.util;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class UriQueryUtil {

    private UriQueryUtil() {
    }

    public static Map<String, String> getQueryParams(URI uri) {
        return getQueryParams((uri == null) ? null : uri.getRawQuery());
    }

    /**
     * Parses a raw query string ("a=1&b=x%20y", without '?') into decoded names and values. A name
     * without '=' gets an empty value, a repeated name keeps its first value, and a null or empty
     * query gives an empty map.
     */
    public static Map<String, String> getQueryParams(String query) {
        Map<String, String> result = new LinkedHashMap<>();
        if (StringUtil.isNullOrEmpty(query)) {
            return result;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int index = pair.indexOf('=');
            String name = (index < 0) ? pair : pair.substring(0, index);
            String value = (index < 0) ? "" : pair.substring(index + 1);
            result.putIfAbsent(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }
}
