/*
 * Holds the description of the table a replication job reads from: the data source, the table, the
 * column used to pick changed rows, the ID columns for upserts, two time zones, a query timeout
 * and an optional CTE query. Instances come either from a ModuleConfiguration, whose setting keys
 * are the *_FIELD constants, or from the Builder. Both paths end in the private all-arguments
 * constructor, which applies the column defaults, splits the ID columns and turns each time zone
 * ID into a Calendar through DateUtil. All fields are final, and equals and hashCode compare the
 * calendars only by their time zones.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.util.DateUtil;
import de.solnotor.bpc.util.StringUtil;

import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Represents the source configuration (Table) for the data replication
 * process.
 */
public class ReplicationSource {

    /**
     * Keys looked up in the ModuleConfiguration by the configuration constructor; renaming one
     * changes which setting a job reads.
     */
    public static final String RDMS_DATASOURCE_NAME_FIELD = "rdmsDataSourceName";
    public static final String SOURCE_TABLE_FIELD = "sourceTable";
    public static final String SOURCE_TIMEZONE_FIELD = "sourceTimeZone";
    public static final String LAST_UPDATE_COLUMN_FIELD = "lastUpdateColumn";
    public static final String LAST_UPDATE_COLUMN_TIMEZONE_FIELD = "lastUpdateColumnTimeZone";
    public static final String ID_COLUMNS_FIELD = "idColumns";
    public static final String DB_QUERY_TIMEOUT_IN_SECONDS_FIELD = "sourceQueryTimeoutInSeconds";
    public static final String SOURCE_COMMON_TABLE_EXPRESSION_QUERY_FIELD = "sourceCommonTableExpressionQuery";

    /**
     * Fallbacks used when a setting is missing, and again when null reaches the main constructor.
     */
    public static final String DEFAULT_LAST_UPDATE_COLUMN = "LASTUPDATE";
    public static final String DEFAULT_ID_COLUMNS = "PROCESSID";
    /**
     * 5 * 60 gives 300 seconds, i.e. five minutes.
     */
    public static final int DEFAULT_DB_QUERY_TIMEOUT_IN_SECONDS = 5 * 60;

    private final String dataSourceName;
    private final String table;
    private final String dateFieldColumnsTimeZoneId;
    /**
     * Built once from the ID above. Its getter hands out this same instance every time, so all
     * callers share one Calendar, and a change made by one caller is seen by the others.
     */
    private final Calendar dateFieldColumnsTimeZoneCalendar;
    private final String lastUpdateColumn;
    private final String lastUpdateColumnTimeZoneId;
    private final Calendar lastUpdateColumnTimeZoneCalendar;
    private final List<String> idColumns;
    private final int queryTimeoutInSeconds;
    private final String commonTableExpressionQuery;

    /**
     * When a setting is missing, the table, data source, time zones and CTE query become null, the
     * last update column becomes LASTUPDATE, the ID columns become PROCESSID and the timeout
     * becomes 300. The arguments follow the main constructor's parameter order, in which the
     * source time zone comes after the ID columns; swapping the two would silently mix up two
     * strings.
     */
    public ReplicationSource(ModuleConfiguration jobConfig) {
        this(
                jobConfig.getSettingValue(RDMS_DATASOURCE_NAME_FIELD).asString(null),
                jobConfig.getSettingValue(SOURCE_TABLE_FIELD).asString(null),
                jobConfig.getSettingValue(LAST_UPDATE_COLUMN_FIELD).asString(DEFAULT_LAST_UPDATE_COLUMN),
                jobConfig.getSettingValue(LAST_UPDATE_COLUMN_TIMEZONE_FIELD).asString(null),
                jobConfig.getSettingValue(ID_COLUMNS_FIELD).asString(DEFAULT_ID_COLUMNS),
                jobConfig.getSettingValue(SOURCE_TIMEZONE_FIELD).asString(null),
                jobConfig.getSettingValue(DB_QUERY_TIMEOUT_IN_SECONDS_FIELD).asInt(DEFAULT_DB_QUERY_TIMEOUT_IN_SECONDS),
                jobConfig.getSettingValue(SOURCE_COMMON_TABLE_EXPRESSION_QUERY_FIELD).asString(null)
        );
    }

    /**
     * Used only by Builder.build; it passes raw strings on, so defaults and ID splitting happen in
     * the main constructor just as they do for configuration input.
     */
    private ReplicationSource(Builder builder) {
        this(
                builder.dataSourceName,
                builder.table,
                builder.lastUpdateColumn,
                builder.lastUpdateColumnTimeZoneId,
                builder.idColumns,
                builder.dateFieldColumnsTimeZoneId,
                builder.queryTimeoutInSeconds,
                builder.commonTableExpressionQuery
        );
    }

    /**
     * Constructor.
     *
     * @param dataSourceName               name of the datasource (database) where the table (source of the replication process)
     *                                     resides
     * @param table                        name of the database table
     * @param lastUpdateColumn             the column (a date field) holding the last update timestamp - used to build the query
     *                                     SELECT statement to get only data rows changed since the last import, starting from the
     *                                     last import date
     * @param lastUpdateColumnTimeZoneId   The time zone ID of the <code>lastUpdateColumn</code> data values (e.g.
     *                                     <code>Europe/Berlin</code>).
     * @param idColumns                   Comma-separated list of columns to used as ID (needed for upsert operations)
     * @param dateFieldColumnsTimeZoneId   The time zone ID of the date fields values (e.g.
     *                                     <code>Europe/Berlin</code>).
     * @param queryTimeoutInSeconds        the time (in seconds) to wait for query to be executed
     * @param commonTableExpressionQuery a query (SQL statement) used to build a CTE
     */
    private ReplicationSource(String dataSourceName, String table, String lastUpdateColumn, String lastUpdateColumnTimeZoneId,
                              String idColumns, String dateFieldColumnsTimeZoneId, int queryTimeoutInSeconds,
                              String commonTableExpressionQuery) {

        this.dataSourceName = dataSourceName;
        this.table = table;

        this.dateFieldColumnsTimeZoneId = dateFieldColumnsTimeZoneId;
        // Derived here from the ID, which is passed to DateUtil as is, even when it is null.
        this.dateFieldColumnsTimeZoneCalendar = DateUtil.getCalendar(dateFieldColumnsTimeZoneId);

        // The default is repeated because a Builder caller can pass null explicitly;
        // lastUpdateColumn(null) still ends with LASTUPDATE.
        this.lastUpdateColumn = lastUpdateColumn != null ? lastUpdateColumn : DEFAULT_LAST_UPDATE_COLUMN;
        this.lastUpdateColumnTimeZoneId = lastUpdateColumnTimeZoneId;
        this.lastUpdateColumnTimeZoneCalendar = DateUtil.getCalendar(lastUpdateColumnTimeZoneId);

        // The comma-separated text is split by StringUtil.explode on ','. A null value falls back
        // to exploding PROCESSID, not to an empty list.
        this.idColumns = idColumns != null ? StringUtil.explode(idColumns, ",") : StringUtil.explode(DEFAULT_ID_COLUMNS, ",");

        this.queryTimeoutInSeconds = queryTimeoutInSeconds;
        this.commonTableExpressionQuery = commonTableExpressionQuery;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public String getTable() {
        return table;
    }

    public String getDateFieldColumnsTimeZoneId() {
        return dateFieldColumnsTimeZoneId;
    }

    public Calendar getDateFieldColumnsTimeZoneCalendar() {
        return dateFieldColumnsTimeZoneCalendar;
    }

    public String getLastUpdateColumn() {
        return lastUpdateColumn;
    }

    public String getLastUpdateColumnTimeZoneId() {
        return lastUpdateColumnTimeZoneId;
    }

    public Calendar getLastUpdateColumnTimeZoneCalendar() {
        return lastUpdateColumnTimeZoneCalendar;
    }

    /**
     * Returns a new array on each call, so callers may change it without touching the stored list.
     */
    public String[] getIdColumns() {
        return idColumns.toArray(new String[0]);
    }

    public int getQueryTimeoutInSeconds() {
        return queryTimeoutInSeconds;
    }

    public String getCommonTableExpressionQuery() {
        return commonTableExpressionQuery;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ReplicationSource that = (ReplicationSource) o;
        // Calendar.equals would also compare each calendar's point in time, so the calendars are
        // compared only by their time zones, through timeZoneOf.
        return queryTimeoutInSeconds == that.queryTimeoutInSeconds &&
                Objects.equals(dataSourceName, that.dataSourceName) &&
                Objects.equals(table, that.table) &&
                Objects.equals(dateFieldColumnsTimeZoneId, that.dateFieldColumnsTimeZoneId) &&
                Objects.equals(timeZoneOf(dateFieldColumnsTimeZoneCalendar), timeZoneOf(that.dateFieldColumnsTimeZoneCalendar)) &&
                Objects.equals(lastUpdateColumn, that.lastUpdateColumn) &&
                Objects.equals(lastUpdateColumnTimeZoneId, that.lastUpdateColumnTimeZoneId) &&
                Objects.equals(timeZoneOf(lastUpdateColumnTimeZoneCalendar), timeZoneOf(that.lastUpdateColumnTimeZoneCalendar)) &&
                Objects.equals(idColumns, that.idColumns) &&
                Objects.equals(commonTableExpressionQuery, that.commonTableExpressionQuery);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the values that equals compares, keeping the two consistent.
        return Objects.hash(dataSourceName, table, dateFieldColumnsTimeZoneId, timeZoneOf(dateFieldColumnsTimeZoneCalendar), lastUpdateColumn,
                lastUpdateColumnTimeZoneId, timeZoneOf(lastUpdateColumnTimeZoneCalendar), idColumns, queryTimeoutInSeconds, commonTableExpressionQuery);
    }

    /**
     * Lets equals and hashCode handle a null Calendar: it compares as a null zone instead of
     * throwing.
     */
    private static TimeZone timeZoneOf(Calendar calendar) {
        return calendar != null ? calendar.getTimeZone() : null;
    }

    @Override
    public String toString() {
        return "ReplicationSource{" +
                "dataSourceName='" + dataSourceName + '\'' +
                ", table='" + table + '\'' +
                ", dateFieldColumnsTimeZoneId=" + dateFieldColumnsTimeZoneId +
                ", dateFieldColumnsTimeZoneCalendar=" + dateFieldColumnsTimeZoneCalendar +
                ", lastUpdateColumn='" + lastUpdateColumn + '\'' +
                ", lastUpdateColumnTimeZoneId='" + lastUpdateColumnTimeZoneId + '\'' +
                ", lastUpdateColumnTimeZoneCalendar=" + lastUpdateColumnTimeZoneCalendar +
                ", idColumns=" + idColumns +
                ", queryTimeoutInSeconds=" + queryTimeoutInSeconds +
                ", commonTableExpressionQuery='" + commonTableExpressionQuery + '\'' +
                '}';
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fluent builder: each setter stores its value and returns the same Builder. Each call to
     * build creates a new ReplicationSource from the current values.
     */
    public static class Builder {

        private String dataSourceName;
        private String table;
        private String dateFieldColumnsTimeZoneId;
        /**
         * Starts from the same defaults as the configuration constructor, so unset columns and an
         * unset timeout behave alike on both paths.
         */
        private String lastUpdateColumn = DEFAULT_LAST_UPDATE_COLUMN;
        private String lastUpdateColumnTimeZoneId;
        private String idColumns = DEFAULT_ID_COLUMNS;
        private int queryTimeoutInSeconds = DEFAULT_DB_QUERY_TIMEOUT_IN_SECONDS;
        private String commonTableExpressionQuery;

        private Builder() {
        }

        public Builder dataSourceName(String dataSourceName) {
            this.dataSourceName = dataSourceName;
            return this;
        }

        public Builder table(String table) {
            this.table = table;
            return this;
        }

        public Builder dateFieldColumnsTimeZoneId(String dateFieldColumnsTimeZoneId) {
            this.dateFieldColumnsTimeZoneId = dateFieldColumnsTimeZoneId;
            return this;
        }

        public Builder lastUpdateColumn(String lastUpdateColumn) {
            this.lastUpdateColumn = lastUpdateColumn;
            return this;
        }

        public Builder lastUpdateColumnTimeZoneId(String lastUpdateColumnTimeZoneId) {
            this.lastUpdateColumnTimeZoneId = lastUpdateColumnTimeZoneId;
            return this;
        }

        public Builder idColumns(String idColumns) {
            this.idColumns = idColumns;
            return this;
        }

        /**
         * No range check here; zero or negative values are passed on unchanged.
         */
        public Builder queryTimeoutInSeconds(int queryTimeoutInSeconds) {
            this.queryTimeoutInSeconds = queryTimeoutInSeconds;
            return this;
        }

        public Builder commonTableExpressionQuery(String commonTableExpressionQuery) {
            this.commonTableExpressionQuery = commonTableExpressionQuery;
            return this;
        }

        public ReplicationSource build() {
            return new ReplicationSource(this);
        }
    }

}
