/*
 * Checks the settings of replication module instances before they are accepted, either one
 * time-zone setting at a time or as a whole instance. The whole-instance path builds a
 * ReplicationJob from the settings map. validateReplicationJob then opens a JDBC connection to the
 * job's data source and runs a fixed sequence of checks: table, last update column, its index, ID
 * columns, BLOB-to-OpenSearch mappings, start date, and the shadow copy and tail sync cron
 * patterns. A hard failure ends the sequence with a ValidationException, while a missing index
 * only adds a FrontendWarningException to the returned list. The DatabaseManager and
 * OpenSearchService are fetched through service trackers on each call, and the connection is
 * closed when validation ends.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingValidator;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.db.exception.DataSourceNotFoundException;
import de.solnotor.bpc.api.exception.FrontendWarningException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.replicator.DatabaseProduct.Identifier;
import de.solnotor.bpc.module.simple.SimpleModuleConfig;
import de.solnotor.bpc.util.DateUtil;
import de.solnotor.bpc.util.StringUtil;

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

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.quartz.CronExpression;

import static de.solnotor.bpc.api.exception.BpcErrorCode.OPENSEARCH_EXCEPTION;
import static de.solnotor.bpc.api.exception.BpcErrorCode.OPENSEARCH_MAPPING;
import static de.solnotor.bpc.api.exception.BpcErrorCode.VALIDATION_INVALID_INPUT;
import static de.solnotor.bpc.api.exception.BpcErrorCode.VALIDATION_MISSING_INPUT;
import static de.solnotor.bpc.core.exception.CoreErrorCode.DATABASE_COLUMN_NOT_FOUND;
import static de.solnotor.bpc.core.exception.CoreErrorCode.DATABASE_EXCEPTION;
import static de.solnotor.bpc.core.exception.CoreErrorCode.DATABASE_INVALID_CONNECTION;
import static de.solnotor.bpc.core.exception.CoreErrorCode.DATABASE_TABLE_NOT_FOUND;
import static de.solnotor.bpc.util.MapUtil.mapOf;

/**
 * Validator that checks if the settings of the replication module instances are valid.
 * Checks whether the last update timestamp column and the ID columns exist in the
 * database table.
 */
public class ReplicationModuleInstanceSettingValidator implements SettingValidator {

    private static final Logger LOGGER = LogManager.getLogger(ReplicationModuleInstanceSettingValidator.class);

    private final BundleContext bundleContext;


    /**
     * Looked up on every instance validation; getService may throw ServiceNotFoundException, which
     * validateReplicationJob reports as a missing DatabaseManager.
     */
    private final BpcServicesTracker<DatabaseManager> databaseManagerTracker;

    /**
     * Used only when file sync is on and the table checks run; a ServiceNotFoundException from it
     * becomes an OPENSEARCH_EXCEPTION validation error.
     */
    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;

    /**
     * Only creates the trackers; the services themselves are fetched later through getService
     * inside each validation call.
     */
    public ReplicationModuleInstanceSettingValidator(final BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        this.databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
        this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
    }

    @Override
    public void destroy() {
        LOGGER.info("destroy");
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public boolean canValidate(String moduleId, String moduleInstanceId, String instanceType) {

        // Applies only to instances of the module named replication in any letter case, e.g.
        // Replication; the module-level configuration, recognised by isNoModuleInstanceId, is not
        // validated here.
        return "replication".equalsIgnoreCase(moduleId)
                && !ModuleConfiguration.isNoModuleInstanceId(moduleInstanceId);
    }

    @Override
    public boolean canValidate(Setting setting) {
        // Single-setting validation covers just the two time-zone settings; any other setting name
        // returns false and is left to the whole-instance check.
        List<String> settingsToValidate = Arrays.asList("sourceTimeZone", "lastUpdateColumnTimeZone");
        return settingsToValidate.contains(setting.getName());
    }

    @Override
    public List<FrontendWarningException> validate(Setting setting) throws ValidationException {
        LOGGER.info("validate setting:{}", setting);

        // Both branches accept null or empty as no zone. Any failure lands in the catch and
        // becomes VALIDATION_INVALID_INPUT naming the field, whether ZoneId.of rejects an id such
        // as Europe/Nowhere or the value is not a String.
        if ("sourceTimeZone".equals(setting.getName())) {
            try {
                String sourceTimeZone = (String) setting.getValue();
                if (!StringUtil.isNullOrEmpty(sourceTimeZone)) {
                    ZoneId.of(sourceTimeZone); // might throw exception if zone id is not valid
                }
            } catch (Exception ex) {
                throw new ValidationException(VALIDATION_INVALID_INPUT, "The time zone (${field}) is invalid", mapOf("field", "sourceTimeZone"));
            }
        }

        if ("lastUpdateColumnTimeZone".equals(setting.getName())) {
            try {
                String lastUpdateTimestampColumnTimeZone = (String) setting.getValue();
                if (!StringUtil.isNullOrEmpty(lastUpdateTimestampColumnTimeZone)) {
                    ZoneId.of(lastUpdateTimestampColumnTimeZone); // might throw exception if zone id is not valid
                }
            } catch (Exception ex) {
                throw new ValidationException(VALIDATION_INVALID_INPUT, "The time zone (${field}) is invalid", mapOf("field", "lastUpdateColumnTimeZone"));
            }
        }
        // Single settings never produce warnings, so null rather than an empty list is returned on
        // success.
        return null;
    }


    @Override
    public List<FrontendWarningException> validate(String moduleId, String moduleInstanceId, String instanceType, Map<String, Setting> settings) throws ValidationException {
        LOGGER.info("validate moduleId={}, moduleInstanceId={}, instanceType={}, settings:...", moduleId, moduleInstanceId, instanceType);
        try {
            // The ReplicationJob constructor parses the settings; if it throws, the catch below
            // reports the wrapped cause's message when there is one, so the inner text reaches the
            // user instead of the wrapper's.
            ReplicationJob replicationJob = new ReplicationJob(moduleInstanceId, new SimpleModuleConfig(settings));
            return validateReplicationJob(replicationJob);
        } catch (ValidationException ex) {
            // Rethrown unchanged so codes such as DATABASE_TABLE_NOT_FOUND are not overwritten by
            // VALIDATION_INVALID_INPUT.
            throw ex;
        } catch (Exception ex) {
            Throwable cause = ex.getCause();
            if (cause != null) {
                throw new ValidationException(VALIDATION_INVALID_INPUT, cause.getMessage(), cause);
            } else {
                throw new ValidationException(VALIDATION_INVALID_INPUT, ex.getMessage(), ex);
            }
        }
    }


    private List<FrontendWarningException> validateReplicationJob(ReplicationJob replicationJob) throws ValidationException {
        LOGGER.info("validateReplicationJob replicationJob:{}", replicationJob);

        // A null job or a disabled one passes with null and no warnings, so a disabled instance
        // may hold incomplete or unreachable source settings.
        if (replicationJob == null) {
            return null;
        }

        if (!replicationJob.isEnabled()) {
            LOGGER.info("Skipping validation of disabled replication job: {}", replicationJob);
            return null;
        }

        // Collects non-fatal findings; only the index check adds to it.
        List<FrontendWarningException> frontendWarnings = new ArrayList<>();

        // Stays empty when the source uses a common table expression, because the column scan
        // below is then skipped.
        Map<String, Integer> databaseTableColumns = new HashMap<>();
        ReplicationSource source = replicationJob.getSource();
        Connection databaseConnection = null;

        try {
            // If the manager or data source is null, the next dereference throws a
            // NullPointerException that ends in the generic catch as DATABASE_EXCEPTION; the info
            // logs record which of the three lookups returned something.
            DatabaseManager databaseManager = this.databaseManagerTracker.getService();
            LOGGER.info("Database manager service: {}", databaseManager != null);
            DataSource dataSource = databaseManager.getDataSource(source.getDataSourceName());
            LOGGER.info("Data source: {}", dataSource != null);
            databaseConnection = dataSource.getConnection();
            LOGGER.info("Database connection: {}", databaseConnection != null);

            // isValid(10) waits up to 10 seconds for the driver to confirm the connection; a false
            // or null result fails before any metadata is read.
            if (databaseConnection == null || !databaseConnection.isValid(10)) {
                throw new ValidationException(DATABASE_INVALID_CONNECTION, "Database connection of replication job id '${subFieldValue}' is invalid", mapOf("subFieldValue", replicationJob.getId()));
            }

            // With a common table expression query configured, the table, column, index and BLOB
            // checks against the table name are skipped, and only the settings checks further down
            // run.
            boolean databaseTableRelatedChecksCanBeDone = StringUtil.isNullOrEmpty(source.getCommonTableExpressionQuery());
            if (databaseTableRelatedChecksCanBeDone) {

                LOGGER.info("Validating database table: {}", source.getTable());

                DatabaseMetaData databaseMetaData = databaseConnection.getMetaData();

                // The extractor splits the configured table name into the catalog, schema and
                // table parts used by every metadata query below, so it must succeed first; the
                // table is then confirmed before its columns are looked up.
                SourceTableNameExtractor extractor = createSourceTableNameExtractor(replicationJob, databaseMetaData);
                LOGGER.info("Source table name extractor: {}", extractor);

                // check if table exists
                checkIfTableExists(replicationJob, databaseMetaData, extractor);

                // check last update timestamp column
                checkIfLastUpdateColumnExists(replicationJob, databaseMetaData, extractor);
                // The index check only adds warnings and never throws, so it cannot stop the
                // following ID column check. It is skipped for Oracle connections.
                if (DatabaseProduct.getIdentifier(databaseConnection) != Identifier.ORACLE) {
                    checkIfIndexOnLastUpdateColumnExists(replicationJob, databaseConnection, extractor, frontendWarnings);
                }

                // check id columns
                checkIfIdColumnsExist(replicationJob, databaseMetaData, extractor);

                // extract database table columns
                databaseTableColumns = extractDatabaseTableColumns(databaseMetaData, extractor);

                // perform database-blob-columns-to-opensearch-type-mappings validation
                if (replicationJob.getSettings().isSyncFiles()) {
                    performDatabaseBlobColumnsToOpenSearchTypeMappingsValidation(replicationJob, databaseTableColumns);
                }
            }

            // perform replication start date validation
            performReplicationStartDateValidation(replicationJob);

            // perform shadow copy settings validation
            if (replicationJob.getShadowCopy().isEnabled()) {
                performShadowCopySettingsValidation(replicationJob);
            }

            // perform tail sync settings validation
            if (replicationJob.getTailSync().isEnabled()) {
                performTailSyncSettingsValidation(replicationJob);
            }

        } catch (ValidationException ex) {
            throw ex;
        } catch (ServiceNotFoundException ex) {
            // Any ServiceNotFoundException reaching this block comes from the DatabaseManager
            // tracker; the OpenSearch one is converted inside its own method.
            throw new ValidationException(DATABASE_EXCEPTION, "No DatabaseManager service registered");
        } catch (DataSourceNotFoundException ex) {
            // The data source name is taken from the exception's properties, so the message shows
            // the name the manager actually looked up.
            throw new ValidationException(DATABASE_EXCEPTION, "Data source '${dataSourceName}' not found while validating settings of replication job id '${subFieldValue}'", mapOf("subFieldValue", replicationJob.getId(), "dataSourceName", ex.getProperties().get("dataSourceName")), ex);
        } catch (Exception ex) {
            // Every other failure, including SQLException from metadata calls and
            // NullPointerException from a missing service or data source, is reported as a
            // database problem of this job.
            throw new ValidationException(DATABASE_EXCEPTION, "Database exception while validating settings of replication job id '${subFieldValue}'", mapOf("subFieldValue", replicationJob.getId()), ex);
        } finally {
            // Closing happens on every exit path; a failing close is only logged so it cannot
            // replace the validation result or exception.
            if (databaseConnection != null) {
                try {
                    databaseConnection.close();
                } catch (Exception ex) {
                    LOGGER.error("Closing database connection failed.", ex);
                }
            }
        }

        // Returned even when empty, unlike the null returned for skipped jobs.
        return frontendWarnings;
    }


    /**
     * Fails with DATABASE_TABLE_NOT_FOUND when the name cannot be parsed, worded as an access
     * problem because no table lookup has been tried yet.
     */
    private SourceTableNameExtractor createSourceTableNameExtractor(ReplicationJob replicationJob,
                                                                    DatabaseMetaData databaseMetaData) throws ValidationException, SQLException {
        LOGGER.debug("createSourceTableNameExtractor replicationJob=..., databaseMetaData=...");

        ReplicationSource source = replicationJob.getSource();

        SourceTableNameExtractor extractor = new SourceTableNameExtractor(databaseMetaData, source.getTable());

        if (!extractor.isParsed()) {
            throw new ValidationException(DATABASE_TABLE_NOT_FOUND, "Could not access the database table '${tableName}' of replication job id '${subFieldValue}'", mapOf("subFieldValue", replicationJob.getId(), "tableName", source.getTable()));
        }

        return extractor;
    }


    private void checkIfTableExists(ReplicationJob replicationJob,
                                    DatabaseMetaData databaseMetaData,
                                    SourceTableNameExtractor extractor) throws ValidationException, SQLException {
        LOGGER.debug("checkIfTableExists replicationJob=..., databaseMetaData=..., extractor=...");

        ReplicationSource source = replicationJob.getSource();

        // getTables takes the table name as a JDBC pattern with null types, so a view or any other
        // table type with that name also passes; one matching row is enough.
        try (ResultSet tablesResultSet = databaseMetaData.getTables(extractor.getCatalogName(), extractor.getSchemaName(), extractor.getTableName(), null)) {


            if (!tablesResultSet.next()) {
                throw new ValidationException(DATABASE_TABLE_NOT_FOUND, "The database table '${tableName}' of replication job id '${subFieldValue}' does not exist", mapOf("subFieldValue", replicationJob.getId(), "tableName", source.getTable()));
            }
        }

    }


    private void checkIfLastUpdateColumnExists(ReplicationJob replicationJob,
                                               DatabaseMetaData databaseMetaData,
                                               SourceTableNameExtractor extractor) throws ValidationException, SQLException {
        LOGGER.debug("checkIfLastUpdateColumnExists replicationJob=..., databaseMetaData=..., extractor=...");

        ReplicationSource source = replicationJob.getSource();

        // The column name is passed as a JDBC name pattern, so an underscore or percent sign in it
        // matches other characters and case handling follows the driver; a single row counts as
        // found.
        try (ResultSet lastUpdateColumnResultSet = databaseMetaData.getColumns(extractor.getCatalogName(), extractor.getSchemaName(), extractor.getTableName(), source.getLastUpdateColumn())) {
            if (!lastUpdateColumnResultSet.next()) {
                throw new ValidationException(DATABASE_COLUMN_NOT_FOUND, "The last update " + "timestamp column '${column}' of replication job id '${subFieldValue}' does " + "not exist in the database table '${tableName}'.", mapOf("subFieldValue", replicationJob.getId(), "tableName", source.getTable(), "column", source.getLastUpdateColumn()));
            }
        }

    }

    private void checkIfIndexOnLastUpdateColumnExists(ReplicationJob replicationJob,
                                                      Connection databaseConnection,
                                                      SourceTableNameExtractor extractor,
                                                      List<FrontendWarningException> frontendWarnings) {
        LOGGER.debug("checkIfIndexOnLastUpdateColumnExists replicationJob=..., databaseConnection=..., extractor=..., frontendWarnings=...");

        ReplicationSource source = replicationJob.getSource();

        try {

            // A missing index yields a warning in the returned list rather than a failure; the
            // message placeholders are filled from the map.
            if (!isColumnWithIndex(databaseConnection, extractor, source.getLastUpdateColumn())) {
                frontendWarnings.add(new FrontendWarningException("Serious performance warning! There seems to be no index " + "on the last update column '${column}' of the database table '${tableName}'.", mapOf("subFieldValue", replicationJob.getId(), "tableName", source.getTable(), "column", source.getLastUpdateColumn()
                )));
            }
        } catch (SQLException e) {
            // Metadata errors, for example on views that have no index information, are logged at
            // info level and add no warning, so the user sees nothing in that case.
            LOGGER.info("Database exception while checking the table '{}' if an index exists for the last update " + "timestamp column: '{}'. Happens for example by database views.", source.getTable(), source.getLastUpdateColumn(), e);
        } catch (Exception e) {
            LOGGER.info("Unexpected exception occurred while checking the table '{}' if an index exists for the last update " + "timestamp column: '{}'.", source.getTable(), source.getLastUpdateColumn(), e);
        }

    }


    private void checkIfIdColumnsExist(ReplicationJob replicationJob,
                                       DatabaseMetaData databaseMetaData,
                                       SourceTableNameExtractor extractor) throws ValidationException, SQLException {
        LOGGER.debug("checkIfIdColumnsExist replicationJob=..., databaseMetaData=..., extractor=...");

        ReplicationSource source = replicationJob.getSource();

        // Each configured ID column must match at least one column; the first missing one throws,
        // and an empty ID list passes without any query.
        for (String idColumn : source.getIdColumns()) {

            try (ResultSet idColumnResultSet = databaseMetaData.getColumns(extractor.getCatalogName(), extractor.getSchemaName(), extractor.getTableName(), idColumn)) {
                if (!idColumnResultSet.next()) {
                    throw new ValidationException(DATABASE_COLUMN_NOT_FOUND, "The ID column '${column}' of replication job id '${subFieldValue}' does " + "not exist in the database table '${tableName}'.", mapOf("subFieldValue", replicationJob.getId(), "tableName", source.getTable(), "column", idColumn));
                }
            }

        }

    }


    private Map<String, Integer> extractDatabaseTableColumns(DatabaseMetaData databaseMetaData,
                                                             SourceTableNameExtractor extractor) throws SQLException {
        LOGGER.debug("extractDatabaseTableColumns databaseMetaData=..., extractor=...");

        Map<String, Integer> databaseTableColumns = new HashMap<>();


        // A null column pattern returns every column of the matched table; keys are names as the
        // driver reports them, values are java.sql.Types codes, and a repeated name keeps the type
        // of its last row.
        try (ResultSet allColumnsResultSet = databaseMetaData.getColumns(extractor.getCatalogName(), extractor.getSchemaName(), extractor.getTableName(), null)) {

            while (allColumnsResultSet.next()) {
                String columnName = allColumnsResultSet.getString("COLUMN_NAME");
                int columnType = allColumnsResultSet.getInt("DATA_TYPE");
                LOGGER.info("Database column:{}, type:{}", columnName, columnType);
                databaseTableColumns.put(columnName, columnType);
            }

        }

        return databaseTableColumns;
    }


    private void performDatabaseBlobColumnsToOpenSearchTypeMappingsValidation(ReplicationJob replicationJob,
                                                                              Map<String, Integer> databaseTableColumns) throws ValidationException {
        LOGGER.debug("performDatabaseBlobColumnsToOpenSearchTypeMappingsValidation replicationJob=..., databaseTableColumns=...");

        ReplicationTarget target = replicationJob.getTarget();

        try {
            OpenSearchService oss = this.openSearchServiceTracker.getService();

            // Nothing is checked when the target index does not exist yet; only existing mappings
            // can conflict.
            if (oss.existsIndex(target.getIndex())) {
                Map<String, String> typeMapping = oss.getFieldsTypeMapping(target.getIndex());
                for (String databaseTableColumnName : databaseTableColumns.keySet()) {
                    int dbType = databaseTableColumns.get(databaseTableColumnName);
                    // Only Types.BLOB columns are checked. Each needs a field of exactly the same
                    // name in the index mapping whose type is binary, compared without case.
                    // Example: a BLOB column DOC mapped as keyword fails, and a field named doc
                    // does not match it; other column types are ignored.
                    if (dbType == Types.BLOB) {
                        String openSearchType = typeMapping.get(databaseTableColumnName);

                        if (openSearchType == null) {
                            throw new ValidationException(OPENSEARCH_MAPPING, "OpenSearch mapping of replication job id '${subFieldValue}' missing for database column '${column}'. Should be 'attachment' for BLOB types.", mapOf("subFieldValue", replicationJob.getId(), "column", databaseTableColumnName));
                        } else if (!openSearchType.equalsIgnoreCase("binary")) {
                            throw new ValidationException(OPENSEARCH_MAPPING, "Wrong OpenSearch mapping for database column '${column}' of replication job id '${subFieldValue}'. Expected 'attachment', is '${openSearchType}'.", mapOf("subFieldValue", replicationJob.getId(), "column", databaseTableColumnName, "openSearchType", openSearchType));
                        }
                    }
                }
            }
        } catch (ValidationException ex) {
            throw ex;
        } catch (ServiceNotFoundException ex) {
            // Only the tracker lookup throws ServiceNotFoundException here; failing index calls
            // end in the generic branch with the cause attached.
            throw new ValidationException(OPENSEARCH_EXCEPTION, "Failed to get the OpenSearch service.");
        } catch (Exception ex) {
            throw new ValidationException(OPENSEARCH_EXCEPTION, "OpenSearch exception while validating replication settings of replication job id '${subFieldValue}'.", mapOf("subFieldValue", replicationJob.getId()), ex);
        }

    }


    private void performReplicationStartDateValidation(ReplicationJob replicationJob) throws ValidationException {
        LOGGER.debug("performReplicationStartDateValidation replicationJob=...");

        try {
            // The start date is first parsed with the job's date formatter. Only if that fails is
            // it read as a relative value through DateUtil, and only an IllegalArgumentException
            // from that second attempt rejects it.
            replicationJob.getSettings().getDateFormatter().parse(replicationJob.getSettings().getReplicationStartDate());
        } catch (ParseException pex) {
            try {
                DateUtil.getDateForRelativeValue(replicationJob.getSettings().getReplicationStartDate());
            } catch (IllegalArgumentException iaex) {
                throw new ValidationException(VALIDATION_INVALID_INPUT, "Wrong replication start date '${startDate}' used in replication job id '${subFieldValue}'.", mapOf("subFieldValue", replicationJob.getId(), "startDate", replicationJob.getSettings().getReplicationStartDate()));
            }
        }

    }


    private void performShadowCopySettingsValidation(ReplicationJob replicationJob) throws ValidationException {
        LOGGER.debug("performShadowCopySettingsValidation replicationJob=...");

        // Called only when shadow copy is enabled. A missing pattern is VALIDATION_MISSING_INPUT.
        // A pattern Quartz cannot parse, such as 0 0 25 * * ? with hour 25, is
        // VALIDATION_INVALID_INPUT, with the parser's message in the text and its error offset in
        // the properties.
        String shadowCopyCronPattern = replicationJob.getShadowCopy().getCronPattern();
        if (StringUtil.isNullOrEmpty(shadowCopyCronPattern)) {
            throw new ValidationException(VALIDATION_MISSING_INPUT, "No shadow copy cron pattern given in replication job id '${subFieldValue}'.", mapOf("subFieldValue", replicationJob.getId()));
        } else {
            try {
                new CronExpression(shadowCopyCronPattern);
            } catch (ParseException ex) {
                throw new ValidationException(VALIDATION_INVALID_INPUT, "Invalid shadow copy cron pattern '${pattern}' used in replication " + "job id '${subFieldValue}': ${cronExpressionErrorMessage}.", mapOf("subFieldValue", replicationJob.getId(), "pattern", shadowCopyCronPattern, "cronExpressionErrorOffset", ex.getErrorOffset(), "cronExpressionErrorMessage", ex.getMessage()));
            }
        }

    }


    private void performTailSyncSettingsValidation(ReplicationJob replicationJob) throws ValidationException {
        LOGGER.debug("performTailSyncSettingsValidation replicationJob=...");

        // Same rules as the shadow copy pattern, applied to the tail sync schedule when tail sync
        // is enabled.
        String tailSyncCronPattern = replicationJob.getTailSync().getCronPattern();
        if (StringUtil.isNullOrEmpty(tailSyncCronPattern)) {
            throw new ValidationException(VALIDATION_MISSING_INPUT, "No tail sync cron pattern given in replication job id '${subFieldValue}'.", mapOf("subFieldValue", replicationJob.getId()));
        } else {
            try {
                new CronExpression(tailSyncCronPattern);
            } catch (ParseException ex) {
                throw new ValidationException(VALIDATION_INVALID_INPUT, "Invalid tail sync cron pattern '${pattern}' used in replication " + "job id '${subFieldValue}': ${cronExpressionErrorMessage}.", mapOf("subFieldValue", replicationJob.getId(), "pattern", tailSyncCronPattern, "cronExpressionErrorOffset", ex.getErrorOffset(), "cronExpressionErrorMessage", ex.getMessage()));
            }
        }

    }

    /**
     * Returns true as soon as any index on the table lists the column, comparing names without
     * case; for Oracle it also searches expression-based index columns. False means neither search
     * found the column.
     */
    private boolean isColumnWithIndex(Connection conn,
                                      SourceTableNameExtractor extractor,
                                      String columnNameToCheck) throws SQLException {
        LOGGER.debug("isColumnWithIndex conn=..., extractor={}, columnNameToCheck={}", extractor, columnNameToCheck);

        DatabaseMetaData databaseMetaData = conn.getMetaData();

        // standard
        try (ResultSet rs = databaseMetaData.getIndexInfo(extractor.getCatalogName(),
                extractor.getSchemaName(), extractor.getTableName(), false, false)) {

            while (rs.next()) {

                String columnName = rs.getString("COLUMN_NAME");

                if (columnNameToCheck.equalsIgnoreCase(columnName)) {
                    return true;
                }
            }
        }

        // oracle
        if (DatabaseProduct.getIdentifier(conn) == Identifier.ORACLE) {

            // Index columns whose reported name starts with SYS_ are treated as expression
            // columns, and their expression text is read from user_ind_expressions by index name,
            // which lists indexes owned by the connecting user. The single prepared statement is
            // reused by resetting its parameter for each such index.
            try (PreparedStatement pstmt = conn.prepareStatement("SELECT COLUMN_EXPRESSION FROM user_ind_expressions WHERE " + "INDEX_NAME=?"); ResultSet oracleIndexInfoRS = databaseMetaData.getIndexInfo(extractor.getCatalogName(), extractor.getSchemaName(), extractor.getTableName(), false, false)) {

                while (oracleIndexInfoRS.next()) {

                    String indexName = oracleIndexInfoRS.getString("INDEX_NAME");
                    String columnName = oracleIndexInfoRS.getString("COLUMN_NAME");

                    if (columnName != null && columnName.startsWith("SYS_")) {

                        pstmt.setString(1, indexName);

                        try (ResultSet oracleSearchRS = pstmt.executeQuery()) {
                            while (oracleSearchRS.next()) {

                                String colExpr = oracleSearchRS.getString("COLUMN_EXPRESSION");
                                LOGGER.info("{}/{}/{}: Found the column expression: {}", extractor.getTableName(), columnName, indexName, colExpr);
                                // Looks for the column name upper-cased and in double quotes, e.g.
                                // lastUpdate matches an expression like TRUNC("LASTUPDATE")
                                // because it contains "LASTUPDATE".
                                if (colExpr.toUpperCase().contains("\"" + columnNameToCheck.toUpperCase() + "\"")) {
                                    return true;
                                }
                            }
                        }

                    }
                }
            }
        }
        // Reached when no index column matched and, on Oracle, the expression search also found
        // nothing.
        return false;
    }

}
