/*
 * Builds and runs SQL for one flextable module instance: reading rows as a list, a single detail
 * record or an Oracle page, and carrying out table actions (drop, create, insert, update, delete,
 * table info). Each constructor picks a mode. setQueryInternals then loads the instance settings,
 * checks plugin access and, for non-administrative requests, validates the table names and
 * prepares sqlQuery. run() opens a connection with auto-commit off and dispatches to fetchData or
 * superAdministrativeTasks, always ending in finish(). Results and metadata collect in response
 * together with statusCode, and returnAsResponse turns both into a JAX-RS Response. The
 * connection, prepared statement and id fields are inherited from FTDatabase.
 */
package de.solnotor.bpc.module.flextable.application;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.db.exception.DataSourceNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.module.flextable.FTModule;
import de.solnotor.bpc.module.flextable.FTModuleInstance;
import de.solnotor.bpc.module.flextable.application.admin.FTMetaData;
import de.solnotor.bpc.module.flextable.application.common.FTDatabase;
import de.solnotor.bpc.module.flextable.application.utils.AuditLog;
import de.solnotor.bpc.module.flextable.application.utils.CanAccessHandler;
import de.solnotor.bpc.module.flextable.application.utils.EventUtil;
import de.solnotor.bpc.module.flextable.application.utils.ResponseUtils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import javax.sql.DataSource;
import javax.ws.rs.core.Response;

/**
 * Holds the state of a single request. A caller builds one instance per request, optionally sets a
 * filter, data map or database types, and then calls run or returnAsResponse.
 */
public class Query extends FTDatabase {

    private static final Logger LOG = Logger.getLogger(Query.class.getName());
    /**
     * The {0} and {1} placeholders are filled by formatSqlQueryWithOneParam/TwoParams. A trailing
     * ? stays in the SQL text as a statement parameter.
     */
    private static final String SELECT_ROWS = "SELECT * FROM {0} WHERE {1} = ?";
    private static final String SELECT_ALL_FROM_TABLE = "SELECT * FROM {0}";
    private static final String CREATE_TABLE = "CREATE TABLE {0}";
    private static final String SELECT_TOTAL = "SELECT COUNT(*) AS total FROM {0}";
    private static final String DROP_TABLE = "DROP TABLE {0}";
    private static final String DELETE_STATEMENT = "DELETE FROM {0} WHERE {1} = ?";
    /**
     * Created in setQueryInternals with the detailQuery flag, so it exists once any constructor
     * returns.
     */
    public FtResponse response;
    String instanceId;
    int start;
    int limit;
    UserSession session;
    FTModuleInstance instance;
    String sortColumn;
    String tableName;
    String aggregateField;
    DataSource dataSource;
    String idKey;
    String tableNameDetails;
    /**
     * True whenever an id was passed, including through the action constructor that takes an id.
     */
    boolean detailQuery = false;
    /**
     * For a detail query, selects tableNameDetails instead of tableName as the table to read.
     */
    boolean details;
    boolean fetchTableMeta = false;
    String sqlQuery;
    String metaTableName;
    /**
     * Passed to FTMetaData. The action constructors set "db-action", and the instanceInfo action
     * switches it to "tableInfo".
     */
    String metaMode = "";
    String schemaName = null;
    /**
     * Stored trimmed and lower-cased so isOracle can match a plain prefix.
     */
    String definedDatabaseProductName = "";
    String lowerUpperAsIsProps = null;
    String pluginParentInstanceId = "";
    String actionName = "";
    boolean isAdministrative = false;
    Map<String, Object> filter = null;
    boolean isSuperAdministrative = false;
    /**
     * Admin requests start with TABLE and VIEW. The list is handed to FTMetaData only in
     * administrative mode.
     */
    List<String> databaseTypes = new ArrayList<>();
    /**
     * Used as the 1-based page number for Oracle pagination. The default is -1.
     */
    int page = -1;

    Map<String, Object> dataMap = null;

    /**
     * Starts at 200 and is changed by the actions: 204 for drop, create and delete, 201 for a row
     * created or updated, and 500 when executing an insert or update fails.
     */
    int statusCode = 200;


    /**
     * This is the general constructor. A non-null id makes the request a detail query.
     * adminRequest marks the request as administrative, which skips table-name validation and
     * query building in setQueryInternals. The constructor throws if the instance, access check,
     * configuration or data source fails.
     */
    public Query(
            String instanceId,
            String id,
            int start,
            int limit,
            UserSession session,
            boolean details,
            String pluginParentInstanceId,
            boolean adminRequest,
            int page) throws FTException, ServiceNotFoundException, DataSourceNotFoundException, SQLException {

        this.instanceId = instanceId;
        this.id = id;
        this.start = start;
        this.limit = limit;
        this.session = session;
        this.details = details;
        this.pluginParentInstanceId = pluginParentInstanceId;
        this.page = page;
        if (adminRequest) {
            databaseTypes.add("TABLE");
            databaseTypes.add("VIEW");
            isAdministrative = true;
        }
        FTModule module = FTModule.getInstance();
        // A missing instance is not handled here. It surfaces as an FTException in
        // setQueryInternals.
        this.instance = (FTModuleInstance) module.getModuleInstance(instanceId);
        setQueryInternals();

    }

    /**
     * Builds a metadata request. The delegated constructor has already run setQueryInternals in
     * admin mode, so the fields set afterwards only affect addConnectionMeta. A non-empty
     * tableName turns on per-table metadata for that table.
     */
    public Query(String instanceId, UserSession session, String tableName, String mode, String schemaName)
            throws FTException, ServiceNotFoundException, DataSourceNotFoundException, SQLException {
        this(instanceId, null, 0, 0, session, false, null, true, -1);
        this.metaMode = mode;
        this.schemaName = schemaName;
        if (tableName != null && !tableName.isEmpty()) {
            this.fetchTableMeta = true;
            this.metaTableName = tableName;
        }
    }

    /**
     * Builds a table-level action such as drop or create. The tableName argument replaces the
     * configured name, which setQueryInternals had already loaded from the instance.
     */
    public Query(String instanceId, UserSession session, String tableName, String actionName)
            throws FTException, ServiceNotFoundException, DataSourceNotFoundException, SQLException {
        this(instanceId, null, 0, 0, session, false, null, true, -1);
        this.metaMode = "db-action";
        this.schemaName = null;
        this.actionName = actionName;
        this.tableName = tableName;
        this.isSuperAdministrative = true;
    }

    /**
     * Builds a row-level action. The id passed through makes the request a detail query, and
     * doDelete uses that id.
     */
    public Query(String instanceId, UserSession session, String id, String actionName, boolean special)
            throws FTException, ServiceNotFoundException, DataSourceNotFoundException, SQLException {
        this(instanceId, id, 0, 0, session, false, null, true, -1);
        this.metaMode = "db-action";
        this.schemaName = null;
        this.actionName = actionName;
        this.isAdministrative = false;
        this.isSuperAdministrative = true;
    }

    /**
     * Read by the Oracle unpaged branch of handleOracleQueries and by the column check in
     * fetchData. Because the constructor already built sqlQuery, call reAddSetQuery after this so
     * the filter reaches the SQL.
     */
    public void setFilter(Map<String, Object> f) {
        this.filter = f;
    }

    /**
     * Supplies column definitions for create and column/value pairs for createRow and updateRow.
     * It must be set before run.
     */
    public void setDataMap(Map<String, Object> f) {
        this.dataMap = f;
    }

    /**
     * Replaces the list as a whole, including the TABLE/VIEW defaults of admin requests.
     */
    public void setDatabaseTypes(List<String> types) {
        this.databaseTypes = types;
    }

    /**
     * Access is delegated to CanAccessHandler with the parent plugin instance, the id and the
     * session. An empty or null parent id is rejected outright, without asking the handler.
     */
    private void handleAccess() throws FTException {
        if(pluginParentInstanceId != null && !pluginParentInstanceId.isEmpty()){
            CanAccessHandler canAccessHandler = new CanAccessHandler(pluginParentInstanceId, id, session);
            if(!canAccessHandler.canAccess()) throw new FTException("REQUEST NOT PERMITTED");
        } else {
            throw new FTException("REQUEST ISSUE - pluginParentInstanceId EMPTY OR NULL");
        }
    }

    /**
     * The order matters. The instance must exist first. onlyAsPlugin instances accept only detail
     * queries, and those must pass handleAccess. Settings and the data source are loaded next,
     * then response is created. Validation and query building run last, and only when the request
     * is not administrative.
     */
    private void setQueryInternals() throws FTException, ServiceNotFoundException, DataSourceNotFoundException, SQLException {
        if (instance == null) {
            throw new FTException("FLEXTABLE INSTANCE NOT FOUND.");
        }

        this.detailQuery = (this.id != null);
        final boolean onlyAsPlugin = instance.getAsBoolean("onlyAsPlugin");
        if (onlyAsPlugin && !this.detailQuery) {
            throw new FTException("INTEGRATION RESTRICTED");
        }

        if (this.detailQuery && onlyAsPlugin) handleAccess();
        this.sortColumn = instance.getAsString("sortColumn");
        this.idKey = instance.getAsString("idColumn");
        this.idColumnType = instance.getAsString("idColumnType");
        this.tableNameDetails = instance.getAsString("tableNameDetails");
        this.lowerUpperAsIsProps = instance.getAsString("lowerUpperAsIsProps");
        this.dataSource = instance.getDataSourceByDataSourceName();

        if (this.dataSource == null) {
            throw new FTException("DataSource not found. Please verify that the BackendConnection exists.");
        }
        this.definedDatabaseProductName = instance.getAsString("databaseProductName");
        // For example, " Oracle " becomes "oracle", which isOracle recognises by its "ora" prefix.
        this.definedDatabaseProductName = this.definedDatabaseProductName.trim().toLowerCase();

        this.tableName = instance.getAsString("tableName");

        this.response = new FtResponse(this.detailQuery);

        if (!isAdministrative) {
            this.validateSettings();
            this.setQuery();

        }

    }

    /**
     * A detail query needs tableNameDetails, and a list query needs tableName. Each case checks
     * only the name it will use.
     */
    private void validateSettings() throws FTException {
        if (this.detailQuery && (this.tableNameDetails == null || this.tableNameDetails.isEmpty())) {
            throw new FTException("CONFIG ISSUE - TABLE NAME DETAILS EMPTY OR NULL");
        }
        if (!this.detailQuery && (this.tableName == null || this.tableName.isEmpty())) {
            throw new FTException("CONFIG ISSUE - TABLE NAME EMPTY OR NULL");
        }
    }

    private boolean isOracle() {
        return this.definedDatabaseProductName.startsWith("ora");
    }

    /**
     * Rebuilds sqlQuery from the current fields. This is needed after setFilter, because the
     * constructor built the query before any filter existed.
     */
    public void reAddSetQuery() throws SQLException {
        this.setQuery();
    }

    /**
     * When pagination is "off", the method reads the whole table with an optional LIKE filter.
     * Otherwise it builds a nested rownum window sorted by sortColumn descending.
     */
    private void handleOracleQueries() {
        final String pagination = instance.getAsString("pagination");
        if (pagination.equals("off")) {
            this.sqlQuery = this.formatSqlQueryWithOneParam(SELECT_ALL_FROM_TABLE, tableName);

            if (this.filter != null && !this.filter.isEmpty()) {

                List<String> whereClauses = new ArrayList<>();
                // Each non-empty filter value adds one "key LIKE ?" clause and one bound value, in
                // the same pass, so clause order and parameter order stay aligned.
                this.preparedStatementValues = new ArrayList<>();

                this.filter.forEach((key, value) -> {
                    final String v = (String) value;
                    if (!v.isEmpty()) {
                        // The value is used as the LIKE pattern exactly as given, with no
                        // wildcards added.
                        whereClauses.add(key + " LIKE ?");
                        this.preparedStatementValues.add(v);
                    }
                });

                final String list = this.listToString(whereClauses, Collectors.joining(" AND "));
                this.sqlQuery += " WHERE " + list;
                // Marks sqlQuery as carrying parameters held in preparedStatementValues.
                isPrepared = true;
            }

        } else {
            if (start == 0) {
                start = 1;
            }

            // The window is computed from page. With page 3 and limit 10, the inner query keeps
            // rownum < 31 and the outer query keeps r__ >= 21, which yields rows 21 to 30.
            start=page;

            this.sqlQuery = "SELECT * FROM\n" +
                    "(\n" +
                    "    SELECT a.*, rownum r__\n" +
                    "    FROM\n" +
                    "    (\n" +
                    "        SELECT * FROM " + this.tableName + "\n" +
                    "        ORDER BY " + this.sortColumn + " DESC\n" +
                    "    ) a\n" +
                    "    WHERE rownum < ((" + start + " * " + limit + ") + 1 )\n" +
                    ")\n" +
                    "WHERE r__ >= (((" + start + "-1) * " + limit + ") + 1)";
            // A sortColumn of "-1" means unsorted, so the same window is built without ORDER BY.
            if (this.sortColumn.equals("-1")) {
                this.sqlQuery = "SELECT * FROM\n" +
                        "(\n" +
                        "    SELECT a.*, rownum r__\n" +
                        "    FROM\n" +
                        "    (\n" +
                        "        SELECT * FROM " + this.tableName + "\n" +
                        "    ) a\n" +
                        "    WHERE rownum < ((" + start + " * " + limit + ") + 1 )\n" +
                        ")\n" +
                        "WHERE r__ >= (((" + start + "-1) * " + limit + ") + 1)";
            }
        }

    }

    /**
     * A detail query selects rows where the id column equals a ? parameter. Oracle list queries go
     * through handleOracleQueries. Other list queries read the whole table, and the total is
     * counted separately.
     */
    private void setQuery() throws SQLException {
        if (this.detailQuery) {
            this.sqlQuery = this.formatSqlQueryWithTwoParams(SELECT_ROWS, (!details) ? tableName : tableNameDetails, this.idKey);
        } else if (isOracle()) {
            this.handleOracleQueries();
        } else {
            this.sqlQuery = this.formatSqlQueryWithOneParam(SELECT_ALL_FROM_TABLE, tableName);
        }
    }

    /**
     * Fetches the table's column names with a WHERE 1 = 0 query, which returns metadata but no
     * rows. It then rejects any null or unknown name. Matching is case-insensitive using
     * Locale.ROOT, and an empty collection returns before any query runs.
     */
    private void requireTableColumns(Collection<String> names) throws SQLException, FTException {
        if (names.isEmpty()) return;
        Set<String> columns = new HashSet<>();
        try (Statement st = this.connection.createStatement();
             ResultSet rs = st.executeQuery(this.formatSqlQueryWithOneParam(SELECT_ALL_FROM_TABLE, this.tableName) + " WHERE 1 = 0")) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                columns.add(md.getColumnName(i).toLowerCase(Locale.ROOT));
            }
        }
        for (String name : names) {
            if (name == null || !columns.contains(name.toLowerCase(Locale.ROOT))) {
                throw new FTException("UNKNOWN COLUMN: " + name);
            }
        }
    }

    /**
     * The total counts the whole table, not the filtered rows. It stays -1 when COUNT returns no
     * row.
     */
    private void fetchTotalFromDb() throws SQLException, FTException {
        try (ResultSet rs = this.runQuery(this.formatSqlQueryWithOneParam(SELECT_TOTAL, this.tableName))){
            int total = -1;
            if (rs.next()) {
                total = rs.getInt("total");
            }
            this.response.setTotal(total);
        }
        closeStatement();
    }

    /**
     * The flag passed to runQuery is true only for detail queries, whose SQL holds the id
     * parameter. ResultSetToMap turns the rows into maps and supplies the column metadata stored
     * under "columns".
     */
    private void fetchResults() throws SQLException, FTException {
        boolean updateStatement = this.detailQuery;
        try (ResultSet rs = this.runQuery(this.sqlQuery, updateStatement)){
            if (rs != null) {
                final ResultSetToMap helper = new ResultSetToMap(rs, lowerUpperAsIsProps);
                helper.transform();
                this.response.setResult(helper.getResultList());
                this.response.addToMeta("columns", helper.getMetaColumnMap());
                helper.cleanup();
            }
        }
        closeStatement();
    }

    /**
     * Counts rows per distinct value of aggregateField. Any failure is logged rather than thrown,
     * so "aggregation" then holds an empty list.
     */
    private void fetchAggregation() {
        List<Map<String, Object>> entries = new ArrayList<>();
        String aggQuery = "SELECT "+aggregateField+", count("+aggregateField+") AS CountOf\n" +
                "FROM "+tableName+" \n" +
                "GROUP BY "+aggregateField;
        try {
            try (ResultSet rs = this.runQuery(aggQuery)){
                if (rs != null) {
                    final ResultSetToMap helper = new ResultSetToMap(rs, lowerUpperAsIsProps);
                    helper.transform();
                    entries = helper.getResultList();
                    helper.cleanup();
                }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, ": Exception", e);
        } finally {
            closeStatement();
        }
        this.response.addToMeta("aggregation", entries);
    }

    /**
     * Connection-level metadata is always requested. Mode, schema, per-table details and database
     * types are applied only for administrative calls. An error leaves "connection" set to null
     * instead of failing the request.
     */
    private void addConnectionMeta(boolean administrative, boolean fetchTableDetails) {
        Map<String, Object> conMeta;
        try {
            FTMetaData ftMeta = new FTMetaData(connection, this.schemaName);
            if (administrative) {
                ftMeta.setMetaMode(this.metaMode);
                ftMeta.setSchemaName(this.schemaName);
                if (fetchTableDetails) {
                    ftMeta.setFetchTableMeta(true);
                    ftMeta.setMetaTableName(this.metaTableName);
                }
                ftMeta.setDatabaseTypes(this.databaseTypes);
            }
            conMeta = ftMeta.getMetaDataResponseMap();
        } catch (Exception e) {
            conMeta = null;
            LOG.log(Level.SEVERE, "Error fetching connection meta data", e);
        }
        this.response.addToMeta("connection", conMeta);
    }

    /**
     * With auto-commit off, writes take effect only at the explicit commit calls in the action
     * methods.
     */
    private void setupConnection() throws SQLException, FTException {
        this.setConnectionFromDataSource(dataSource);
        if (this.connection == null) {
            throw new FTException("Can't get connection - null");
        }
        this.connection.setAutoCommit(false);
    }

    /**
     * Sends the tableDropped event before committing. A drop therefore answers with 204 and no
     * body data of its own.
     */
    private void doDrop() throws FTException, SQLException {
        final ResultSet rs = this.runQuery(this.formatSqlQueryWithOneParam(DROP_TABLE, this.tableName));
        if (rs != null) rs.close();
        doSendEvent("tableDropped");
        statusCode = 204;
        this.connection.commit();
    }

    /**
     * Each entry in dataMap "columns" must have a columnName that starts with a letter or
     * underscore, followed by letters, digits or underscores. Its type must start with a letter
     * and may contain letters, digits, underscores and spaces. nullAble must be a Boolean and
     * columnLength an Integer. For example, price, VARCHAR, 20, false gives "price VARCHAR(20) NOT
     * NULL ".
     */
    private void doCreateTable() throws FTException, SQLException {

        List<Map<String, Object>> list = (List<Map<String, Object>>) this.dataMap.get("columns");
        List<String> columns = new ArrayList<>();
        list.forEach(map -> {
            String columnName = (String) map.get("columnName");
            String type = (String) map.get("type");
            if (columnName == null || !columnName.matches("[\\p{L}_][\\p{L}\\p{N}_]*")
                    || type == null || !type.matches("[A-Za-z][A-Za-z0-9_ ]*")) {
                // Thrown from inside forEach, this stops the whole create. run reports it as an
                // FTException.
                throw new IllegalArgumentException("INVALID COLUMN DEFINITION: " + columnName);
            }
            boolean nullAble = (boolean) map.get("nullAble");
            int columnLength = (int) map.get("columnLength");
            String defaultValue = (String) map.get("defaultValue");

            String columnItemStr = columnName + " " + type + "(" + columnLength + ")" + ((nullAble) ? " NULL " : " NOT NULL ");

            columns.add(columnItemStr);
        });

        // The result has the form "CREATE TABLE {0} (a ..., b ...)". The table name fills {0} on
        // the next line.
        final String statement = CREATE_TABLE + " " + this.listToString(columns, Collectors.joining(",", "(", ")"));
        final ResultSet rs = this.runQuery(this.formatSqlQueryWithOneParam(statement, this.tableName));
        if (rs != null) rs.close();
        doSendEvent("tableCreated");
        statusCode = 204;
        this.connection.commit();
    }

    private void doDelete() throws FTException, SQLException {
        // The true flag matches the one fetchResults uses for id queries, so the id fills the ? in
        // the WHERE clause.
        final ResultSet rs = this.runQuery(this.formatSqlQueryWithTwoParams(DELETE_STATEMENT, this.tableName, this.idKey), true);
        if (rs != null) rs.close();
        statusCode = 204;
        this.connection.commit();
    }

    /**
     * actionName is compared case-insensitively against each action name in turn. Unless an insert
     * or update fails, or the action is instanceInfo, the method ends with an audit entry.
     */
    private void superAdministrativeTasks() throws SQLException, FTException {
        String description = "";
        String targetActionName = "";
        boolean doLog = true;
        if (actionName.equalsIgnoreCase("drop")) {
            doDrop();
            description = "table dropped.";
            targetActionName = "TableDropped";
        }
        if (actionName.equalsIgnoreCase("create")) {
            doCreateTable();
            description = "table created.";
            targetActionName = "TableCreated";
        }
        if (actionName.equalsIgnoreCase("createRow")) {

            List<String> columnNames = new ArrayList<>();
            List<String> questionMarks = new ArrayList<>();
            List<String> values = new ArrayList<>();
            Map<String, Integer> positionMap = new HashMap<>();
            // Skips empty strings and records each kept column's 1-based parameter position. For
            // example, name "A", note "" and city "B" give "INSERT INTO t (name, city) VALUES (?,
            // ?)", with name bound at 1 and city at 2.
            this.dataMap.forEach((key, value) -> {
                final String v = (String) value;
                if (!v.isEmpty()) {
                    columnNames.add(key);
                    questionMarks.add("?");
                    values.add(v);
                    positionMap.put(key, values.size());
                }
            });

            // Checks every key against the table's real columns before the names are placed into
            // the SQL text.
            this.requireTableColumns(columnNames);

            final List<String> queryParts = Arrays.asList(
                    "INSERT INTO {0}", this.listToSqlFriendlyString(columnNames), "VALUES", this.listToSqlFriendlyString(questionMarks));
            final String fmtQuery = this.formatSqlQueryWithOneParam(this.listToString(queryParts, Collectors.joining(" ")), this.tableName);
            this.doPrepareStatement(fmtQuery);
            // A value that fails to bind is logged and flagged in meta. Execution is still
            // attempted afterwards.
            AtomicBoolean hasErrors = new AtomicBoolean(false);
            columnNames.forEach((columnName) -> {
                try {
                    int index = positionMap.get(columnName);
                    String value = values.get(index - 1);
                    this.preparedStatement.setObject(index, value);
                } catch (SQLException e1) {
                    final String srcExceptionMessage = e1.getMessage();
                    LOG.log(Level.SEVERE, srcExceptionMessage, e1);
                    if (!hasErrors.get()) hasErrors.set(true);
                }
            });
            this.response.addToMeta("hasPsSetObjectError", hasErrors.get());
            boolean overAllError = false;
            // If execution fails, the response gets status 500, the formatted SQL and the error
            // details, and no event or audit entry is produced. The commit below runs in either
            // case.
            try {
                ResultSet ignored = this.doRunQuery();
                if (ignored != null) ignored.close();
            } catch (Exception e) {
                statusCode = 500;
                doLog = false;
                overAllError = true;
                this.response.addToMeta("queryFormatted", fmtQuery);
                this.response.addToMeta("execError", Utils.errorResponseMap(e));
            }

            if (!overAllError) {
                description = "New row created";
                targetActionName = "RowCreated";
                doSendEvent("rowCreated");
                statusCode = 201;
            }

            this.connection.commit();
        }
        if (actionName.equalsIgnoreCase("updateRow")) {

            // The id must be present as a String. It is removed so that it binds only in the WHERE
            // clause and not in SET.
            final String idValue = (String) dataMap.get(this.idKey);
            if (idValue == null) {
                throw new FTException("idkey cant not be null");
            }
            this.dataMap.remove(idKey);

            List<String> columnNames = new ArrayList<>();
            List<String> values = new ArrayList<>();
            Map<String, Integer> positionMap = new HashMap<>();
            // Unlike createRow, empty strings are kept here and bound as values.
            this.dataMap.forEach((key, value) -> {
                final String v = (String) value;
                columnNames.add(key);
                values.add(v);
                positionMap.put(key, values.size());
            });

            this.requireTableColumns(columnNames);

            String whereClause = idKey + "=?";

            // Columns name and city become "name=?,city=?". Their positions 1 and 2 match the
            // binding loop, which leaves the id at position 3.
            String list = this.listToString(columnNames, Collectors.joining("=?,"));
            list = list + "=?";

            final List<String> queryParts = Arrays.asList(
                    "UPDATE {0}", "SET", list, "WHERE", whereClause);
            final String fmtQuery = this.formatSqlQueryWithOneParam(this.listToString(queryParts, Collectors.joining(" ")), this.tableName);
            this.doPrepareStatement(fmtQuery);
            AtomicBoolean hasErrors = new AtomicBoolean(false);
            columnNames.forEach((columnName) -> {
                try {
                    int index = positionMap.get(columnName);
                    String value = values.get(index - 1);
                    this.preparedStatement.setObject(index, value);
                } catch (SQLException e1) {
                    final String srcExceptionMessage = e1.getMessage();
                    LOG.log(Level.SEVERE, srcExceptionMessage, e1);
                    if (!hasErrors.get()) hasErrors.set(true);
                }
            });

            // the id value binds to the trailing WHERE placeholder
            this.preparedStatement.setObject(values.size() + 1, idValue);

            this.response.addToMeta("hasPsSetObjectError", hasErrors.get());

            boolean overAllError = false;
            try {
                final ResultSet rs = this.doRunQuery();
                if (rs != null) rs.close();
            } catch (Exception e) {
                statusCode = 500;
                doLog = false;
                overAllError = true;
                this.response.addToMeta("queryFormatted", fmtQuery);
                this.response.addToMeta("execError", Utils.errorResponseMap(e));
            }

            if (!overAllError) {
                description = "New row created";
                targetActionName = "RowUpdated";
                doSendEvent("rowUpdated");
                statusCode = 201;
            }
            // Commits even after a failed execution, so any change made before the error is kept.
            this.connection.commit();
        }
        if (actionName.equalsIgnoreCase("deleteRow")) {
            // doDelete commits before this event is sent.
            doDelete();
            description = "row deleted.";
            targetActionName = "RowDeleted";
            doSendEvent("rowDeleted");
        }
        if (actionName.equalsIgnoreCase("instanceInfo")) {
            // Reuses the table-metadata path of addConnectionMeta for the action's table. No audit
            // entry is written.
            this.metaTableName = this.tableName;
            this.metaMode = "tableInfo";
            addConnectionMeta(true, true);
            doLog = false;
        }
        // The audit action name is "UserAction_" followed by the target name, for example
        // "UserAction_TableDropped".
        if (doLog) AuditLog.logToAuditLog(session, "UserAction_" + targetActionName, description);

    }

    /**
     * Any failure, including an IllegalArgumentException from a column definition, is logged and
     * rethrown as an FTException carrying the original message. finish() runs whether the work
     * succeeded or failed.
     */
    public void run() throws SQLException, FTException {
        this.setupConnection();
        try {
            if (!isSuperAdministrative) {
                this.fetchData();
            } else {
                this.superAdministrativeTasks();
            }
        } catch (Exception e) {
            final String srcExceptionMessage = e.getMessage();
            LOG.log(Level.SEVERE, srcExceptionMessage, e);
            throw new FTException("Error while running the query: " + srcExceptionMessage);
        } finally {
            this.finish();
        }
    }

    /**
     * Administrative requests return only connection metadata. A list query checks its filter
     * columns only in the Oracle unpaged case, since only that branch puts filter keys into SQL.
     * It then fetches the total, the rows and, when aggregateField is set, the aggregation.
     */
    private void fetchData() throws FTException, SQLException {
        addConnectionMeta(isAdministrative, fetchTableMeta);
        if (!isAdministrative) {
            if (!detailQuery) {
                if (this.filter != null && !this.filter.isEmpty() && isOracle()
                        && "off".equals(instance.getAsString("pagination"))) {
                    List<String> filterColumns = new ArrayList<>();
                    for (Map.Entry<String, Object> entry : this.filter.entrySet()) {
                        // Empty filter values are skipped, matching handleOracleQueries, which
                        // adds no clause for them.
                        if (!((String) entry.getValue()).isEmpty()) {
                            filterColumns.add(entry.getKey());
                        }
                    }
                    this.requireTableColumns(filterColumns);
                }
                this.fetchTotalFromDb();
            }
            this.fetchResults();
            if (this.aggregateField != null) {
                this.fetchAggregation();
            }
        }
    }

    /**
     * Events carry the instance id and the session of this request.
     */
    private void doSendEvent(String eventName) {
        EventUtil.sendEvent(eventName, this.instanceId, this.session);
    }

    /**
     * Joins ["a", "b"] into "(a, b)" for column lists and placeholder lists.
     */
    private String listToSqlFriendlyString(List<String> ls) {
        return this.listToString(ls, Collectors.joining(", ", "(", ")"));
    }

    private String listToString(List<String> ls, Collector<CharSequence, ?, String> c) {
        // String.valueOf turns a null element into the text "null".
        return ls.stream().map(String::valueOf).collect(c);
    }

    /**
     * A successful run returns statusCode with the response map. Any exception becomes the error
     * response built by ResponseUtils.
     */
    public Response returnAsResponse() {
        try {
            this.run();
            return Response.status(this.statusCode).entity(this.response.resultToMap()).build();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Error fetching data: ", e);
            return ResponseUtils.getErrorResponse(e);
        }
    }
}
