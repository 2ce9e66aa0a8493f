/*
 * Checks the settings of a replication module instance before they take effect. Two time zone
 * settings are checked one at a time with ZoneId. A full set of instance settings is turned into a
 * temporary ReplicationJob, which validateReplicationJob checks against the live database: it
 * opens one connection and reads JDBC metadata for the table, the last update column, the ID
 * columns and the column types. When file sync is on, it also checks the Elasticsearch index
 * mapping, then the start date and the enabled cron patterns. Hard failures become
 * ValidationException, while a missing index only adds a warning to the returned list.
 */
package de.solnotor.bpc.core.replicator;

import static de.solnotor.bpc.core.utils.MapUtil.mapOf;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingValidator;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.db.DataSourceNotFoundException;
import de.solnotor.bpc.core.db.DatabaseManager;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.FrontendWarningException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.DateUtil;
import de.solnotor.bpc.core.utils.StringUtil;
import de.solnotor.bpc.module.simple.SimpleModuleConfig;

import it.sauronsoftware.cron4j.InvalidPatternException;
import it.sauronsoftware.cron4j.SchedulingPattern;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.osgi.framework.BundleContext;

public class ReplicationModuleInstanceSettingValidator implements SettingValidator {

    private static final Logger LOG = Logger.getLogger(ReplicationModuleInstanceSettingValidator.class.getName());

    /**
     * Needed on every full validation to build a fresh ReplicationJob from the submitted settings.
     */
    private final BundleContext bundleContext;
    /**
     * Both service trackers are looked up only when a job is validated, and destroy stops them
     * through BpcServicesTracker.stopAll(this).
     */
    private final BpcServicesTracker<DatabaseManager> databaseManagerTracker;
    private final BpcServicesTracker<ElasticsearchService> elasticsearchServiceTracker;

    public ReplicationModuleInstanceSettingValidator(BundleContext bundleContext) {
        this.bundleContext = bundleContext;

        this.databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
        this.elasticsearchServiceTracker = new BpcServicesTracker<>(bundleContext, ElasticsearchService.class);
    }

    @Override
    public void destroy() {
        LOG.info("destroy");
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public boolean canValidate(String moduleId, String moduleInstanceId, String instanceType) {
        // Matches the module id "replication" in any letter case, and only for a real instance id,
        // so module-level settings that carry no instance id are never validated here.
        return "replication".equalsIgnoreCase(moduleId) && !ModuleConfiguration.isNoModuleInstanceId(moduleInstanceId);
    }

    @Override
    public boolean canValidate(Setting setting) {
        // Only the two time zone settings can be checked alone; every other check needs the full
        // setting set and runs in the four-argument validate.
        List<String> settingsToValidate = Arrays.asList(
                ReplicationSource.SOURCE_TIMEZONE_FIELD,
                ReplicationSource.LAST_UPDATE_COLUMN_TIMEZONE_FIELD
        );

        return settingsToValidate.contains(setting.getName());
    }

    @Override
    public List<FrontendWarningException> validate(Setting setting) throws ValidationException {
        LOG.info("validate setting:" + setting);

        // A null or empty value passes, meaning no zone is configured. Any exception, such as a
        // ZoneId.of failure for "Mars/Base" or a ClassCastException for a non-String value, is
        // reported as VALIDATION_INVALID_INPUT naming the field.
        if (ReplicationSource.SOURCE_TIMEZONE_FIELD.equals(setting.getName())) {
            try {
                final String sourceTimeZone = (String) setting.getValue();
                if (!StringUtil.isNullOrEmpty(sourceTimeZone)) {
                    ZoneId.of(sourceTimeZone);
                }
            } catch (Exception ex) {
                throw new ValidationException(CoreErrorCode.VALIDATION_INVALID_INPUT, "The time zone (${field}) is invalid", mapOf("field", ReplicationSource.SOURCE_TIMEZONE_FIELD));
            }
        }

        if (ReplicationSource.LAST_UPDATE_COLUMN_TIMEZONE_FIELD.equals(setting.getName())) {
            try {
                final String lastUpdateTimestampColumnTimeZone = (String) setting.getValue();
                if (!StringUtil.isNullOrEmpty(lastUpdateTimestampColumnTimeZone)) {
                    ZoneId.of(lastUpdateTimestampColumnTimeZone);
                }
            } catch (Exception ex) {
                throw new ValidationException(CoreErrorCode.VALIDATION_INVALID_INPUT, "The time zone (${field}) is invalid", mapOf("field", ReplicationSource.LAST_UPDATE_COLUMN_TIMEZONE_FIELD));
            }
        }

        // Signals no warnings with null rather than an empty list, so callers must handle null.
        return null;
    }

    @Override
    public List<FrontendWarningException> validate(String moduleId, String moduleInstanceId, String instanceType, Map<String, Setting> settings) throws ValidationException {
        LOG.info("validate moduleId=" + moduleId + ", moduleInstanceId=" + moduleInstanceId + ", instanceType=" + instanceType + ", settings:...");

        List<FrontendWarningException> frontendWarnings = null;

        // get the replicator job... create a simple module config first
        ReplicationJob replicationJob = null;
        try {
            // The job is built from the submitted settings rather than stored configuration. Once
            // it is constructed, the finally block destroys it on every path, including when
            // validation throws.
            replicationJob = new ReplicationJob(bundleContext, moduleInstanceId, new SimpleModuleConfig(settings));

            frontendWarnings = validateReplicationJob(replicationJob);
        } catch (ValidationException ex) {
            // Rethrown unchanged so the specific error code and message are not replaced by the
            // generic wrapping below.
            throw ex;
        } catch (Exception ex) {
            // When the failure has a cause, its message is used, so a wrapped error surfaces its
            // inner message instead of the wrapper's.
            Throwable cause = ex.getCause();
            if (cause != null) {
                throw new ValidationException(CoreErrorCode.VALIDATION_INVALID_INPUT, cause.getMessage(), cause);
            } else {
                throw new ValidationException(CoreErrorCode.VALIDATION_INVALID_INPUT, ex.getMessage(), ex);
            }
        } finally {
            if (replicationJob != null) {
                replicationJob.destroy();
            }
        }

        return frontendWarnings;
    }

    private List<FrontendWarningException> validateReplicationJob(ReplicationJob replicationJob) throws ValidationException {
        LOG.info("validateReplicationJob replicationJob:" + replicationJob);

        // A null or disabled job skips every check, including the start date and cron patterns,
        // and yields null instead of a list.
        if (replicationJob == null) {
            return null;
        } else if (!replicationJob.isEnabled()) {
            LOG.info("Skipping validation of disabled replication job: " + replicationJob);
            return null;
        }

        List<FrontendWarningException> frontendWarnings = new ArrayList<>();

        // check at first if this table name is OK
        ReplicationSource source = replicationJob.getSource();
        Connection databaseConnection = null;
        // Filled with every column's JDBC type after the existence checks. It is read only by the
        // BLOB mapping check when file sync is enabled.
        Map<String, Integer> databaseTableColumns = new HashMap<>();
        try {
            // load data source
            DatabaseManager databaseManager = this.databaseManagerTracker.getService();
            LOG.info("Database manager service: " + (databaseManager != null));
            DataSource dataSource = databaseManager.getDataSource(source.getDataSourceName());
            LOG.info("Data source: " + (dataSource != null));
            // check data source connection
            databaseConnection = dataSource.getConnection();
            LOG.info("Database connection: " + (databaseConnection != null));
            // isValid waits up to 10 seconds. A null connection or a failed check aborts with
            // DATABASE_INVALID_CONNECTION before any metadata is read.
            if (databaseConnection == null || !databaseConnection.isValid(10)) {
                throw new ValidationException(CoreErrorCode.DATABASE_INVALID_CONNECTION, "Database connection of replication job id '${subFieldValue}' is invalid", mapOf("subFieldValue", replicationJob.getId()));
            }

            // check if table exists
            LOG.info("Validating database table: " + source.getTable());
            DatabaseMetaData databaseMetaData = databaseConnection.getMetaData();
            // The extractor supplies the catalog, schema and table name for every following
            // metadata query. If it cannot parse the table setting, the job fails as table not
            // found.
            SourceTableNameExtractor extractor = new SourceTableNameExtractor(databaseMetaData, source.getTable());
            if (!extractor.isParsed()) {
                throw new ValidationException(CoreErrorCode.DATABASE_TABLE_NOT_FOUND, "Could not access the database table '${tableName}' of replication job id '${subFieldValue}'", mapOf("subFieldValue", replicationJob.getId(), "tableName", source.getTable()));
            }
            LOG.info("Source table name extractor: " + extractor);
            // A null types filter accepts any table type; an empty result means no matching table.
            try (ResultSet tablesResultSet = databaseMetaData.getTables(extractor.getCatalogName(), extractor.getSchemaName(), extractor.getTableName(), null)) {
                if (!tablesResultSet.next()) {
                    throw new ValidationException(CoreErrorCode.DATABASE_TABLE_NOT_FOUND, "The database table '${tableName}' of replication job id '${subFieldValue}' does not exist", mapOf("subFieldValue", replicationJob.getId(), "tableName", source.getTable()));
                }
            }

            // check if last update timestamp column exists
            try (ResultSet lastUpdateColumnResultSet = databaseMetaData.getColumns(extractor.getCatalogName(), extractor.getSchemaName(), extractor.getTableName(), source.getLastUpdateTimestampColumn())) {
                if (!lastUpdateColumnResultSet.next()) {
                    throw new ValidationException(CoreErrorCode.DATABASE_COLUMN_NOT_FOUND, "The last update timestamp column '${column}' of replication job id '${subFieldValue}' does not exist in the database table '${tableName}'.", mapOf("subFieldValue", replicationJob.getId(), "tableName", source.getTable(), "column", source.getLastUpdateTimestampColumn()));
                }
            }

            // The index check runs only for non-Oracle databases. A missing index adds a warning,
            // and any exception from the check is logged at INFO without failing validation, which
            // also covers views that have no index metadata.
            if (DatabaseProduct.Identifier.ORACLE != DatabaseProduct.getIdentifierFromConnection(databaseConnection)) {
                try {
                    if (!isColumnWithIndex(databaseConnection, extractor, source.getLastUpdateTimestampColumn())) {
                        frontendWarnings.add(new FrontendWarningException("Serious performance warning! There seems to be no index on the last update column '${column}' of the database table '${tableName}'.", mapOf("subFieldValue", replicationJob.getId(), "tableName", source.getTable(), "column", source.getLastUpdateTimestampColumn())));
                    }
                } catch (SQLException e) {
                    LOG.log(Level.INFO, "Database exception while checking the table '" + source.getTable() + "' if an index exists for the last update timestamp column: '" + source.getLastUpdateTimestampColumn() + "'. Happens for example by database views.", e);
                } catch (Exception e) {
                    LOG.log(Level.INFO, "Unexpected exception occurred while checking the table '" + source.getTable() + "' if an index exists for the last update timestamp column: '" + source.getLastUpdateTimestampColumn() + "'.", e);
                }
            }

            // check if ID columns exist
            for (String idColumn : source.getIdColumns()) {
                try (ResultSet idColumnResultSet = databaseMetaData.getColumns(extractor.getCatalogName(), extractor.getSchemaName(), extractor.getTableName(), idColumn)) {
                    if (!idColumnResultSet.next()) {
                        throw new ValidationException(CoreErrorCode.DATABASE_COLUMN_NOT_FOUND, "The ID column '${column}' of replication job id '${subFieldValue}' does not exist in the database table '${tableName}'.", mapOf("subFieldValue", replicationJob.getId(), "tableName", source.getTable(), "column", idColumn));
                    }
                }
            }

            // get database columns (only if file sync is enabled we will use them)
            try (ResultSet allColumnsResultSet = databaseMetaData.getColumns(extractor.getCatalogName(), extractor.getSchemaName(), extractor.getTableName(), null)) {
                // Maps each column name, as the driver reports it, to its java.sql.Types code; a
                // duplicate name keeps the last type seen.
                while (allColumnsResultSet.next()) {
                    String columnName = allColumnsResultSet.getString("COLUMN_NAME");
                    int columnType = allColumnsResultSet.getInt("DATA_TYPE");
                    LOG.info("Database column:" + columnName + ", type:" + columnType);
                    databaseTableColumns.put(columnName, columnType);
                }
            }

        } catch (ValidationException ex) {
            throw ex;
        } catch (ServiceNotFoundException ex) {
            throw new ValidationException(CoreErrorCode.DATABASE_EXCEPTION, "No DatabaseManager service registered");
        } catch (DataSourceNotFoundException ex) {
            // The data source name for the message comes from the exception's properties, not from
            // the job settings.
            throw new ValidationException(CoreErrorCode.DATABASE_EXCEPTION, "Data source '${dataSourceName}' not found while validating settings of replication job id '${subFieldValue}'", mapOf("subFieldValue", replicationJob.getId(), "dataSourceName", ex.getProperties().get("dataSourceName")), ex);
        } catch (Exception ex) {
            throw new ValidationException(CoreErrorCode.DATABASE_EXCEPTION, "Database exception while validating settings of replication job id '${subFieldValue}'", mapOf("subFieldValue", replicationJob.getId()), ex);
        } finally {
            // close data source connection again
            if (databaseConnection != null) {
                try {
                    databaseConnection.close();
                } catch (Exception ex) {
                    LOG.log(Level.SEVERE, "Closing database connection failed.", ex);
                }
            }
        }

        // Runs only with file sync enabled, and only when the target index already exists; a
        // not-yet-created index skips the mapping check entirely.
        if (replicationJob.getSettings().isSyncFiles()) {
            // check the target index mapping of BLOB columns, if the index exists
            ReplicationTarget target = replicationJob.getTarget();
            try {
                ElasticsearchService es = this.elasticsearchServiceTracker.getService();
                if (es.existsIndex(target.getIndex())) {
                    Map<String, String> typeMapping = es.getFieldsTypeMapping(target.getIndex());
                    for (String databaseTableColumnName : databaseTableColumns.keySet()) {
                        int dbType = databaseTableColumns.get(databaseTableColumnName);
                        // Only BLOB columns are checked. Each must appear in the index mapping
                        // with type "binary" in any letter case; for example, a BLOB column DOC
                        // mapped as "text" fails with esType text.
                        if (dbType == Types.BLOB) {
                            String esType = typeMapping.get(databaseTableColumnName);
                            if (esType == null) {
                                throw new ValidationException(CoreErrorCode.ELASTICSEARCH_MAPPING, "Elasticsearch mapping of replication job id '${subFieldValue}' missing for database column '${column}'. Should be 'attachment' for BLOB types.", mapOf("subFieldValue", replicationJob.getId(), "column", databaseTableColumnName));
                            } else if (!esType.equalsIgnoreCase("binary")) {
                                throw new ValidationException(CoreErrorCode.ELASTICSEARCH_MAPPING, "Wrong Elasticsearch mapping for database column '${column}' of replication job id '${subFieldValue}'. Expected 'attachment', is '${esType}'.", mapOf("subFieldValue", replicationJob.getId(), "column", databaseTableColumnName, "esType", esType));
                            }
                        }
                    }
                }
            } catch (ValidationException ex) {
                throw ex;
            } catch (ServiceNotFoundException ex) {
                throw new ValidationException(CoreErrorCode.ELASTICSEARCH_EXCEPTION, "Failed to get the Elasticsearch service.");
            } catch (Exception ex) {
                throw new ValidationException(CoreErrorCode.ELASTICSEARCH_EXCEPTION, "Elasticsearch exception while validating replication settings of replication job id '${subFieldValue}'.", mapOf("subFieldValue", replicationJob.getId()), ex);
            }
        }

        // validate replication start date
        try {
            // The start date is accepted first if the job's date formatter can parse it. On
            // ParseException it is retried as a relative value through DateUtil, and only an
            // IllegalArgumentException from that second attempt marks it invalid.
            replicationJob.getSettings().getDateFormatter().parse(replicationJob.getSettings().getReplicationStartDate());
        } catch (ParseException pex) {
            try {
                DateUtil.getDateForRelativeValue(replicationJob.getSettings().getReplicationStartDate());
            } catch (IllegalArgumentException iaex) {
                throw new ValidationException(CoreErrorCode.VALIDATION_INVALID_INPUT, "Wrong replication start date '${startDate}' used in replication job id '${subFieldValue}'.", mapOf("subFieldValue", replicationJob.getId(), "startDate", replicationJob.getSettings().getReplicationStartDate()));
            }
        }

        // validate shadow copy cron pattern
        if (replicationJob.getShadowCopy().isEnabled()) {
            String shadowCopyCronPattern = replicationJob.getShadowCopy().getCronPattern();
            try {
                new SchedulingPattern(shadowCopyCronPattern);
            } catch (InvalidPatternException ex) {
                throw new ValidationException(CoreErrorCode.VALIDATION_INVALID_INPUT, "Invalid shadow copy cron pattern '${pattern}' used in replication job id '${subFieldValue}'.", mapOf("subFieldValue", replicationJob.getId(), "pattern", shadowCopyCronPattern), ex);
            }
        }
        // validate tail sync cron pattern
        if (replicationJob.getTailSync().isEnabled()) {
            String tailSyncCronPattern = replicationJob.getTailSync().getCronPattern();
            try {
                new SchedulingPattern(tailSyncCronPattern);
            } catch (InvalidPatternException ex) {
                throw new ValidationException(CoreErrorCode.VALIDATION_INVALID_INPUT, "Invalid tail sync cron pattern '${pattern}' used in replication job id '${subFieldValue}'.", mapOf("subFieldValue", replicationJob.getId(), "pattern", tailSyncCronPattern), ex);
            }
        }

        return frontendWarnings;
    }

    /**
     * Scans the driver's index info for the table with unique=false, which includes non-unique
     * indexes, and matches the column name ignoring case. Rows with a null COLUMN_NAME simply do
     * not match. On Oracle it then also inspects function-based indexes. An SQLException
     * propagates to the caller, which logs it.
     */
    private boolean isColumnWithIndex(Connection conn, SourceTableNameExtractor extractor, String columnNameToCheck) throws SQLException {
        LOG.info("isColumnWithIndex conn=..., extractor=" + extractor + ", columnNameToCheck=" + columnNameToCheck);

        final DatabaseMetaData databaseMetaData = conn.getMetaData();
        try (ResultSet rs = databaseMetaData.getIndexInfo(extractor.getCatalogName(), extractor.getSchemaName(), extractor.getTableName(), false, false)) {
            while (rs.next()) {
                String columnName = rs.getString("COLUMN_NAME");
                if (columnNameToCheck.equalsIgnoreCase(columnName)) {
                    return true;
                }
            }
        }

        // check Oracle functional indexes...
        final DatabaseProduct.Identifier dbms = DatabaseProduct.getIdentifierFromConnection(conn);
        if (DatabaseProduct.Identifier.ORACLE == dbms) {
            // user_ind_expressions lists expressions only for indexes owned by the connected user.
            final String sqlColExprOracle = "SELECT COLUMN_EXPRESSION FROM user_ind_expressions WHERE INDEX_NAME=?";
            // The index info is read a second time because the first result set was already
            // consumed and closed.
            try (PreparedStatement pstmt = conn.prepareStatement(sqlColExprOracle);
                 ResultSet oracleIndexInfoRS = databaseMetaData.getIndexInfo(extractor.getCatalogName(), extractor.getSchemaName(), extractor.getTableName(), false, false)
            ) {
                while (oracleIndexInfoRS.next()) {
                    String indexName = oracleIndexInfoRS.getString("INDEX_NAME");
                    String columnName = oracleIndexInfoRS.getString("COLUMN_NAME");
                    // Only index columns with generated names starting with SYS_ are looked up as
                    // expressions; the prepared statement is reused with a new index name each
                    // time.
                    if (columnName != null && columnName.startsWith("SYS_")) {
                        pstmt.setString(1, indexName);
                        try (ResultSet oracleSearchRS = pstmt.executeQuery()) {
                            while (oracleSearchRS.next()) {
                                String colExpr = oracleSearchRS.getString("COLUMN_EXPRESSION");
                                LOG.info(extractor.getTableName() + "/" + columnName + "/" + indexName + ": Found the column expression: " + colExpr);
                                // The column must appear in double quotes inside the expression,
                                // compared in upper case; for example, TRUNC("LASTUPDATE") matches
                                // LASTUPDATE.
                                if (colExpr.toUpperCase().contains("\"" + columnNameToCheck.toUpperCase() + "\"")) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }

        // no index found for this column
        return false;
    }

}
