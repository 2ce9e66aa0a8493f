/*
 * Adjusts the case of database column names for use as Elasticsearch field names, following one
 * case mode fixed at construction.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.core.utils.StringUtil;

import java.util.logging.Logger;

public class DbColumnNamesToEsFieldNamesConverter {

    private static final Logger LOG = Logger.getLogger(DbColumnNamesToEsFieldNamesConverter.class.getName());

    public static final String AS_SOURCE = "asSource";
    public static final String LOWER_CASE = "lowerCase";
    public static final String UPPER_CASE = "upperCase";

    private final String caseSensitivityOfFields;

    public DbColumnNamesToEsFieldNamesConverter(String caseSensitivityOfFields) {
        this.caseSensitivityOfFields = caseSensitivityOfFields;
    }

    public String getCaseSensitivityOfFields() {
        return caseSensitivityOfFields;
    }

    public String convert(String dbColumnName) {
        // Null or empty column names and an unset mode pass through unchanged. Any mode other than
        // the two case constants, AS_SOURCE included, also leaves the name as it is. Example: with
        // lowerCase, 'LAST_UPDATE' becomes 'last_update'.
        if (StringUtil.isNullOrEmpty(dbColumnName) || StringUtil.isNullOrEmpty(caseSensitivityOfFields)) {
            return dbColumnName;
        }

        if (LOWER_CASE.equals(caseSensitivityOfFields)) {
            return dbColumnName.toLowerCase();

        } else if (UPPER_CASE.equals(caseSensitivityOfFields)) {
            return dbColumnName.toUpperCase();

        } else {
            return dbColumnName;
        }
    }

    @Override
    public String toString() {
        return "DbColumnNamesToEsFieldNamesConverter{"
                + "caseSensitivityOfFields='" + caseSensitivityOfFields + '\''
                + '}';
    }
}
