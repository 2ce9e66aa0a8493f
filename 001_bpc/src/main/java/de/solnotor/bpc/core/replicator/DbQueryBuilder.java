/*
 * Builds SQL strings from templates containing $-prefixed placeholder keys, optionally prefixed by
 * a WITH clause. The database product is fixed at construction and decides whether identifiers get
 * quoted: on PostgreSQL, any name containing an uppercase letter is wrapped in double quotes.
 * build() replaces each key with text from the first matching Replacer, tried in this order:
 * question-mark lists, comma-separated column lists, joined column conditions, then plain values.
 * Set the CTE, query and placeholders, then call build().
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.util.StringUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DbQueryBuilder {

  /**
   * May be null when the connection is missing or the product is not recognised, in which case no
   * value is ever quoted.
   */
  private DatabaseProduct.Identifier dbIdentifier;
  private String commonTableExpressionQuery;
  private String query;
  private Map<String, Object> placeHolderValues;

  private DbQueryBuilder() {

  }

  public DbQueryBuilder(Connection dbConnection) {
    this.dbIdentifier = DatabaseProduct.getIdentifier(dbConnection);
  }

  public DbQueryBuilder(DatabaseProduct.Identifier dbIdentifier) {
    this.dbIdentifier = dbIdentifier;
  }

  public DbQueryBuilder withCommonTableExpressionQuery(String tableName, String commonTableExpressionQuery) {
    // The CTE is named after tableName so that $TABLE in the main query refers to it. For example,
    // "T" and "SELECT a FROM x" give "WITH T AS ( SELECT a FROM x )" outside PostgreSQL.
    this.commonTableExpressionQuery = StringUtil.isNullOrEmpty(commonTableExpressionQuery)
        ? null
        : "WITH " + prepareValueForQuery(dbIdentifier, tableName) + " AS ( " + commonTableExpressionQuery + " )";
    return this;
  }

  public DbQueryBuilder withQuery(String query) {
    this.query = query;
    return this;
  }

  public DbQueryBuilder withPlaceHolders(Map<String, Object> placeHolders) {
    this.placeHolderValues = placeHolders;
    return this;
  }

  public String build() {
    // The WITH clause and the query are joined by a single space, for example "WITH T AS ( ... )
    // SELECT ...".
    String result = !StringUtil.isNullOrEmpty(commonTableExpressionQuery)
      ? commonTableExpressionQuery + " " + query
      : query;

    if (placeHolderValues != null) {
      List<Replacer> replacers = new ArrayList<>();
      replacers.add(new PreparedStatementQuestionMarksReplacer());
      replacers.add(new CommaSeparatedColumnsReplacer(this.dbIdentifier));
      replacers.add(new ColumnsToJoinReplacer(this.dbIdentifier));
      replacers.add(new DefaultPlaceHolderReplacer(this.dbIdentifier));

      // String.replace substitutes every literal occurrence of the key, and keys are processed in
      // the map's own iteration order.
      for (String key : placeHolderValues.keySet()) {
        // The first replacer whose matches() succeeds handles the key. DefaultPlaceHolderReplacer
        // accepts every key, so it must stay last; for example, "$TABLE" with "Events" on
        // PostgreSQL becomes "\"Events\"".
        for (Replacer replacer : replacers) {
          if (replacer.matches(key)) {
            Object value = placeHolderValues.get(key);
            String replacementValue = replacer.replacementValue(value);
            result = result.replace(key, replacementValue);
            break;
          }
        }
      }
    }

    return result;
  }

  private static List<String> prepareValuesForQuery(DatabaseProduct.Identifier dbIdentifier, List<String> values) {
    List<String> result = new ArrayList<>();
    for (String value : values) {
      result.add(prepareValueForQuery(dbIdentifier, value));
    }
    return result;
  }

  /**
   * For example, on PostgreSQL "lastUpdate" becomes "\"lastUpdate\"" and "last_update" stays
   * unchanged; for every other product, or a null identifier, the value is returned as is.
   */
  private static String prepareValueForQuery(DatabaseProduct.Identifier dbIdentifier, String value) {
    if (dbIdentifier == DatabaseProduct.Identifier.POSTGRESQL
        && mustBeQuotedForPostgreSQL(value)) {
      return "\"" + value + "\""; // for PostgreSQL: uppercase identifiers have to be quoted
    }
    return value;
  }

  private static boolean mustBeQuotedForPostgreSQL(String tableOrColumnName) {
    if (tableOrColumnName == null || tableOrColumnName.isEmpty()) {
      return false;
    }

    // A single uppercase character anywhere in the name is enough; Character.isUpperCase also
    // counts non-ASCII uppercase letters.
    for (int i = 0; i < tableOrColumnName.length(); i++) {
      if (Character.isUpperCase(tableOrColumnName.charAt(i))) {
        return true;
      }
    }

    return false;
  }


  /**
   * For each key, matches() is called before replacementValue(). The regex-based implementations
   * keep the matcher from matches() and read its groups in replacementValue(), so the two calls
   * must stay paired for one key.
   */
  interface Replacer {
    boolean matches(String key);
    String replacementValue(Object forValue);
  }

  static class PreparedStatementQuestionMarksReplacer implements Replacer {

    @Override
    public boolean matches(String key) {
      // The key comparison ignores case. A numeric value of 3 produces "?, ?, ?". The count must
      // be at least 1, since String.repeat throws IllegalArgumentException for a negative count.
      return "$?[]".equalsIgnoreCase(key);
    }

    @Override
    public String replacementValue(Object forValue) {
      if (forValue instanceof Number numberOfPreparedStatementPlaceHolders) {
        return "?, ".repeat(numberOfPreparedStatementPlaceHolders.intValue() - 1) + "?";
      }
      return String.valueOf(forValue);
    }
  }

  static class CommaSeparatedColumnsReplacer implements Replacer {

    private final DatabaseProduct.Identifier dbIdentifier;
    /**
     * The text between $COLUMNS and [] is matched but not used. For example, "$COLUMNS[]" with
     * ["id", "Name"] on PostgreSQL becomes "id, \"Name\"".
     */
    private final Pattern commaSeparatedColumnsPattern = Pattern.compile("^\\$COLUMNS(.*)\\[\\]");
    private Matcher commaSeparatedColumnsMatcher = null;

    public CommaSeparatedColumnsReplacer(DatabaseProduct.Identifier dbIdentifier) {
      this.dbIdentifier = dbIdentifier;
    }

    @Override
    public boolean matches(String key) {
      commaSeparatedColumnsMatcher = commaSeparatedColumnsPattern.matcher(key);
      return commaSeparatedColumnsMatcher.matches();
    }

    @Override
    public String replacementValue(Object forValue) {
      if (forValue instanceof List) {
        return StringUtil.implode(", ", DbQueryBuilder.prepareValuesForQuery(dbIdentifier, (List<String>) forValue));
      }
      return String.valueOf(forValue);
    }
  }

  static class ColumnsToJoinReplacer implements Replacer {

    private final DatabaseProduct.Identifier dbIdentifier;
    /**
     * Group 1 is appended to every column and group 2 joins the results. For example, "$COLUMN =
     * ?[ AND ]" with ["a", "b"] gives "a = ? AND b = ?". The link must be non-empty, so
     * "$COLUMNS[]" never matches here.
     */
    private final Pattern columnsToJoinPattern = Pattern.compile("^\\$COLUMN(.*)\\[(.+)\\]$");
    private Matcher columnsToJoinMatcher = null;

    public ColumnsToJoinReplacer(DatabaseProduct.Identifier dbIdentifier) {
      this.dbIdentifier = dbIdentifier;
    }

    @Override
    public boolean matches(String key) {
      columnsToJoinMatcher = columnsToJoinPattern.matcher(key);
      return columnsToJoinMatcher.matches();
    }

    @Override
    public String replacementValue(Object forValue) {
      String condition = columnsToJoinMatcher.group(1);
      String link = columnsToJoinMatcher.group(2);

      // Lists and Sets are converted to arrays so that one loop handles all three shapes; any
      // other value falls back to its String.valueOf form.
      if (forValue instanceof List) {
        final List<String> valueAsList = (List<String>) forValue;
        forValue = valueAsList.toArray(new String[valueAsList.size()]);
      }
      if (forValue instanceof Set) {
        final Set<String> valueAsSet = (Set<String>) forValue;
        forValue = valueAsSet.toArray(new String[valueAsSet.size()]);
      }
      if (forValue instanceof String[]) {
        final String[] dbIdColumnNames = (String[]) forValue;
        ArrayList<String> idColumnConditions = new ArrayList<>();
        for (String dbIdColumnName : dbIdColumnNames) {
          String preparedDbIdColumnName = DbQueryBuilder.prepareValueForQuery(dbIdentifier, dbIdColumnName);
          idColumnConditions.add(preparedDbIdColumnName + condition);
        }
        return StringUtil.implode(link, idColumnConditions);
      }
      return String.valueOf(forValue);
    }
  }

  static class DefaultPlaceHolderReplacer implements Replacer {

    private final DatabaseProduct.Identifier dbIdentifier;

    public DefaultPlaceHolderReplacer(DatabaseProduct.Identifier dbIdentifier) {
      this.dbIdentifier = dbIdentifier;
    }

    @Override
    public boolean matches(String key) {
      // Accepts every key as the fallback; the value is turned into a string and then quoted only
      // under the PostgreSQL uppercase rule, so numbers and lowercase names pass through
      // unchanged.
      return true;
    }

    @Override
    public String replacementValue(Object forValue) {
      String value = String.valueOf(forValue);
      return DbQueryBuilder.prepareValueForQuery(dbIdentifier, value);
    }
  }
}
