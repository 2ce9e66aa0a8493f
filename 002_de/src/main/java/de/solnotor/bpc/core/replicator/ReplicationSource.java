/*
 * Holds the source side of a replication job: data source name, table, two time zone ids, the last
 * update column, the ID columns and a query timeout. The values come either from a
 * ModuleConfiguration or from direct arguments. The configuration constructor reads each setting
 * by its name constant and delegates to the argument constructor, which fills in defaults for the
 * last update and ID columns. The validator uses the same name constants to choose which settings
 * it checks alone.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.core.utils.StringUtil;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

public class ReplicationSource {

    private static final Logger LOG = Logger.getLogger(ReplicationSource.class.getName());

    public static final String RDMS_DATASOURCE_NAME_FIELD = "rdmsDataSourceName";
    public static final String SOURCE_TABLE_FIELD = "sourceTable";
    public static final String SOURCE_TIMEZONE_FIELD = "sourceTimeZone";
    public static final String LAST_UPDATE_COLUMN_FIELD = "lastUpdateColumn";
    public static final String LAST_UPDATE_COLUMN_TIMEZONE_FIELD = "lastUpdateColumnTimeZone";
    public static final String ID_COLUMNS_FIELD = "idColumns";
    public static final String DB_QUERY_TIMEOUT_IN_SECONDS = "sourceQueryTimeoutInSeconds";
    /**
     * Passed as the fallback to asInt when the sourceQueryTimeoutInSeconds setting is read.
     */
    public static final int DEFAULT_DB_QUERY_TIMEOUT_IN_SECONDS = 300;

    // connection information
    private final String dataSourceName;
    private final String table;
    private final String timeZoneId;
    private final String lastUpdateTimestampColumn;
    private final String lastUpdateTimestampColumnTimeZoneId;
    private final List<String> idColumns;
    private int queryTimeoutInSeconds;

    /**
     * The arguments follow the parameter order of the next constructor, where ID columns come
     * before the source time zone. That order differs from the field order, so any change here
     * must keep the two aligned. String settings fall back to null.
     */
    public ReplicationSource(ModuleConfiguration jobConfig) {
        this(
                jobConfig.getSettingValue(RDMS_DATASOURCE_NAME_FIELD).asString(null),
                jobConfig.getSettingValue(SOURCE_TABLE_FIELD).asString(null),
                jobConfig.getSettingValue(LAST_UPDATE_COLUMN_FIELD).asString(null),
                jobConfig.getSettingValue(LAST_UPDATE_COLUMN_TIMEZONE_FIELD).asString(null),
                jobConfig.getSettingValue(ID_COLUMNS_FIELD).asString(null),
                jobConfig.getSettingValue(SOURCE_TIMEZONE_FIELD).asString(null),
                jobConfig.getSettingValue(DB_QUERY_TIMEOUT_IN_SECONDS).asInt(DEFAULT_DB_QUERY_TIMEOUT_IN_SECONDS)
        );
    }

    public ReplicationSource(String dataSourceName, String table, String lastUpdateTimestampColumn, String lastUpdateTimestampColumnTimeZoneId, String idColumns, String timeZoneId, int queryTimeoutInSeconds) {
        this.dataSourceName = dataSourceName;
        this.table = table;
        this.timeZoneId = timeZoneId;
        // Only null is replaced: an empty string is kept and later checked as a column name.
        if (lastUpdateTimestampColumn == null) {
            this.lastUpdateTimestampColumn = "LASTUPDATE";
        } else {
            this.lastUpdateTimestampColumn = lastUpdateTimestampColumn;
        }
        this.lastUpdateTimestampColumnTimeZoneId = lastUpdateTimestampColumnTimeZoneId;
        // A null value defaults to the single column PROCESSID; otherwise the value is split at
        // commas, so "ID,VERSION" gives ID and VERSION.
        if (idColumns == null) {
            this.idColumns = Arrays.asList("PROCESSID");
        } else {
            this.idColumns = StringUtil.explode(idColumns, ",");
        }
        this.queryTimeoutInSeconds = queryTimeoutInSeconds;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public String getTable() {
        return table;
    }

    public String getLastUpdateTimestampColumn() {
        return lastUpdateTimestampColumn;
    }

    public String getLastUpdateTimestampColumnTimeZoneId() {
        return lastUpdateTimestampColumnTimeZoneId;
    }

    /**
     * toArray creates a new array on each call, so callers cannot change the stored list through
     * the result.
     */
    public String[] getIdColumns() {
        return idColumns.toArray(new String[0]);
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public int getQueryTimeoutInSeconds() {
        return queryTimeoutInSeconds;
    }

    @Override
    public String toString() {
        return "ReplicationSource{" +
                "dataSourceName='" + dataSourceName + '\'' +
                ", table='" + table + '\'' +
                ", lastUpdateTimestampColumn='" + lastUpdateTimestampColumn + '\'' +
                ", lastUpdateTimestampColumnTimeZoneId='" + lastUpdateTimestampColumnTimeZoneId + '\'' +
                ", idColumns=" + idColumns +
                ", timeZoneId=" + timeZoneId +
                ", queryTimeoutInSeconds=" + queryTimeoutInSeconds +
                '}';
    }
}
