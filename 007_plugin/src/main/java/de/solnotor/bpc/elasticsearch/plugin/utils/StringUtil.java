/*
 * Splits a delimited string into a list of trimmed tokens.
 */
package de.solnotor.bpc.elasticsearch.plugin.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;

public class StringUtil {
    private static final Logger LOG = Loggers.getLogger(StringUtil.class, "es-bpc-plugin");
    
    /**
     * Each character of delimiter acts as its own separator and empty tokens are skipped, so "a,
     * b,,c" with "," gives [a, b, c]. Null input returns null. A null or empty delimiter returns a
     * fixed-size one-element list holding the untrimmed string.
     */
    public static List<String> explode(String s, String delimiter) {
        LOG.debug("explode s=" + s + ", delimiter=" + delimiter);
        if (s == null) {
            return null;
        }
        else if (delimiter == null || delimiter.length() == 0) {
            return Arrays.asList(s);
        }
        else {
            List<String> result = new ArrayList<>();
            StringTokenizer st = new StringTokenizer(s, delimiter);
            while (st.hasMoreTokens()) {
                result.add(st.nextToken().trim());
            }
            return result;
        }
    }
}
