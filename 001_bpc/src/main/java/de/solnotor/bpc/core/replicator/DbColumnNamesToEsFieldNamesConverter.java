package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.util.StringUtil;

import java.util.logging.Logger;

/**
 * Considers the configured spelling (as in the source, all upper-case
 * letters, all lower-case letters) when creating field names for Elasticsearch.
 */
public class DbColumnNamesToEsFieldNamesConverter {

    private static final Logger LOG = Logger.getLogger(DbColumnNamesToEsFieldNamesConverter.class.getName());

    public static final String AS_SOURCE = "asSource";
    public static final String LOWER_CASE = "lowerCase";
    public static final String UPPER_CASE = "upperCase";

    private final String caseSensitivityOfFields;

    /**
     * @param caseSensitivityOfFields Choice: "asSource", "lowerCase" or
     * "upperCase".
     */
    public DbColumnNamesToEsFieldNamesConverter(String caseSensitivityOfFields) {
        this.caseSensitivityOfFields = caseSensitivityOfFields;
    }

    /**
     *
     * @return The configured value: "asSource", "lowerCase" or "upperCase".
     */
    public String getCaseSensitivityOfFields() {
        return caseSensitivityOfFields;
    }

    /**
     * Returns the name unchanged when it is null or empty, when no setting is configured, and for
     * "asSource" or any value other than the two case options.
     */
    public String convert(String dbColumnName) {
        if (!StringUtil.isNullOrEmpty(dbColumnName)
                && !StringUtil.isNullOrEmpty(caseSensitivityOfFields)) {
            // The setting is compared case-sensitively, so "LowerCase" also leaves names
            // unchanged.
            if (LOWER_CASE.equals(caseSensitivityOfFields)) {
                return dbColumnName.toLowerCase();
            } else if (UPPER_CASE.equals(caseSensitivityOfFields)) {
                return dbColumnName.toUpperCase();
            }
        }
        return dbColumnName;
    }

    @Override
    public String toString() {
        return "DbColumnNamesToEsFieldNamesConverter{" + "caseSensitivityOfFields='" + caseSensitivityOfFields + "'}";
    }
}
