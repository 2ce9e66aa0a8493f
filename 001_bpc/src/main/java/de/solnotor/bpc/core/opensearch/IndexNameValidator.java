/*
 * Checks an index name against naming rules: it must be non-empty and all lowercase, must not
 * start with an underscore or hyphen, and must contain none of the listed characters. It may have
 * at most 255 UTF-8 bytes and must not be "." or "..".
 */
package de.solnotor.bpc.core.opensearch;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class IndexNameValidator {

    // Characters which are not allowed within an index name
    private static final Pattern INVALID_CHARS = Pattern.compile("[\\s,:\\\"*+/\\\\|?#><]");

    public static boolean isValidIndexName(String indexName) {
        if (indexName == null || indexName.isEmpty()) {
            return false;
        } else if (!indexName.equals(indexName.toLowerCase())) {
            return false;
        } else if (indexName.startsWith("_") || indexName.startsWith("-")) {
            return false;
        } else if (INVALID_CHARS.matcher(indexName).find()) {
            return false;
        } else if (indexName.getBytes(StandardCharsets.UTF_8).length > 255) {
            return false;
        } else if (".".equals(indexName) || "..".equals(indexName)) {
            return false;
        }

        return true;
    }
}
