/*
 * Renames database column names for use as OpenSearch field names according to one case setting
 * fixed at construction.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.util.StringUtil;

public class DbColumnNamesToOpenSearchFieldNamesConverter {

  public static final String AS_SOURCE = "asSource";
  public static final String LOWER_CASE = "lowerCase";
  public static final String UPPER_CASE = "upperCase";

  private final String caseSensitivityOfFields;

  public DbColumnNamesToOpenSearchFieldNamesConverter(String caseSensitivityOfFields) {
    this.caseSensitivityOfFields = caseSensitivityOfFields;
  }

  public String getCaseSensitivityOfFields() {
    return this.caseSensitivityOfFields;
  }

  /**
   * Only the exact, case-sensitive values "lowerCase" and "upperCase" change the name; a null or
   * empty name, a null or empty setting, "asSource" or any other setting returns the input
   * unchanged. For example, with "upperCase", "last_update" becomes "LAST_UPDATE", while with
   * "UpperCase" the name stays as it is.
   */
  public String convert(String dbColumnName) {
    if (StringUtil.isNullOrEmpty(dbColumnName)) {
      return dbColumnName;
    }
    if (StringUtil.isNullOrEmpty(this.caseSensitivityOfFields)) {
      return dbColumnName;
    }

    if (LOWER_CASE.equals(this.caseSensitivityOfFields)) {
      return dbColumnName.toLowerCase();
    }
    if (UPPER_CASE.equals(this.caseSensitivityOfFields)) {
      return dbColumnName.toUpperCase();
    }

    return dbColumnName;
  }

  @Override
  public String toString() {
    return "DbColumnNamesToOpenSearchFieldNamesConverter{" +
        "caseSensitivityOfFields='" + caseSensitivityOfFields + '\'' +
        '}';
  }
}
