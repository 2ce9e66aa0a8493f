/*
 * Stores document content and metadata as rows of one JDBC table, and rebuilds the search index
 * from those rows. The constructor finds a DataSource in the OSGi service registry. Callers then
 * set documentId, bytesRaw and metaString and call create, read, update or delete. Each of these
 * opens a new connection, runs one statement against the table named by the dbTableName setting
 * and closes through finish(); create, update and delete commit first. Most failures are added as
 * maps to statusList instead of being thrown.
 */
package de.solnotor.bpc.module.documents.data.adapter;

import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.module.documents.DocumentsModuleInstance;
import de.solnotor.bpc.module.documents.DocumentsModule;
import de.solnotor.bpc.module.documents.Opensearch;
import de.solnotor.bpc.module.documents.Util;
import de.solnotor.bpc.module.documents.data.Document;
import de.solnotor.bpc.module.documents.data.Tag;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;
import javax.sql.rowset.serial.SerialBlob;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Handles data operations using a JDBC data source
 */
public class Database implements DataSourceAdapter {

    private final static Logger LOG = Logger.getLogger(Database.class.getName());


    /**
     * Each template has {0} where getQuery() puts the configured table name as text; only values
     * are bound as parameters.
     */
    private static final String CREATE_STATEMENT = "INSERT INTO {0} (ID, BLOB, META) VALUES (?, ?, ?)";
    private static final String UPDATE_STATEMENT = "UPDATE {0} SET BLOB = ? WHERE ID = ?";
    private static final String UPDATE_META_STATEMENT = "UPDATE {0} SET META = ? WHERE ID = ?";
    private static final String DELETE_STATEMENT = "DELETE FROM {0} WHERE ID = ?";
    private static final String READ_STATEMENT = "SELECT ID, BLOB FROM {0} WHERE ID = ?";
    private static final String READ_ALL = "SELECT * FROM {0}";
    private static final String CREATE_TABLE_QUERY = "CREATE TABLE {0}(ID VARCHAR(50) NOT NULL ,BLOB BLOB NULL,META BLOB NULL,PRIMARY KEY ( ID ))";
    private static final String EMPTY_TABLE_QUERY = "TRUNCATE TABLE {0}";
    private static final String DROP_TABLE_QUERY = "DROP TABLE {0}";
    private static final String TOTAL_QUERY = "SELECT COUNT(*) TOTAL FROM {0}";

    /**
     * Supplies the dbTableName setting, the module id that restore clears and the bundle context
     * used to look up the DataSource.
     */
    DocumentsModuleInstance documentsModuleInstance = null;
    String documentId = null;
    /**
     * create writes this as META when setMetaString was never called; update writes it when
     * bytesRaw is null.
     */
    String metaString = "-1";
    /**
     * When null, create stores a NULL BLOB and update switches to the META-only statement.
     */
    byte[] bytesRaw = null;

    /**
     * Each operation replaces these two fields, and finish() closes whatever they hold at that
     * moment.
     */
    Connection connection;
    PreparedStatement preparedStatement;
    DataSource dataSource;
    /**
     * Passed to setQueryTimeout, so it is in seconds; read and prepareConnection apply it, while
     * setup and getTotalCount do not.
     */
    int queryTimeout = 60;
    UserSession session;

    /**
     * Only ever appended to in this class and handed out as the same list by getStatusInfo, so
     * entries build up for the life of the instance.
     */
    private ArrayList<Map<String, Object>> statusList = new ArrayList<>();

    public Database(String dataSourceId, UserSession session, DocumentsModuleInstance dmi) {
        this.documentsModuleInstance = dmi;

        // An empty id is only logged; the lookup below still runs with it.
        if (dataSourceId == null || dataSourceId.length() == 0)
            LOG.log(Level.SEVERE, "databaseConnectionId : NULL OR EMPTY ");

        try {
            this.session = session;
            ModuleInstance mi = Util.getBackendConnectionInstance(session, dataSourceId);

            // When no instance is found, dataSource stays null, so getConnection returns null and
            // create, update and delete skip their statement.
            if (mi == null) {
                addExceptionToLog(new Exception("Module Instance not found"));
            } else {
                // The core registers a data source connection's DataSource under the connection's
                // instance id, in the "dataSourceName" service property.
                String targetDataSourceName = mi.getModuleId();
                // Lookup failures are logged and recorded but not rethrown, so the constructor
                // still returns an object. A lookup that finds no match leaves dataSource null
                // without adding a status entry.
                try {
                    dataSource = getDataSourceByDataSourceName(targetDataSourceName);
                } catch (Exception e) {
                    LOG.log(Level.SEVERE, "COULD NOT FETCH DATASOURCE: " + targetDataSourceName, e);
                    addExceptionToLog(e);
                }
            }
        } catch (ModuleNotFoundException e) {
            LOG.log(Level.INFO, "getBackendConnectionInstance : NOT FOUND", e);
            addExceptionToLog(e);
        }

    }


    private void addMapToLog(Map<String, Object> map) {
        statusList.add(map);
    }


    private void addExceptionToLog(Exception e) {
        // Util.getMapFromEx turns the exception into the map form that callers read through
        // getStatusInfo.
        addMapToLog(Util.getMapFromEx(e));
    }


    /**
     * Saves the whole tag list as JSON in the META column of the fixed row X-DOCS-TAGS. Jackson
     * writes a list as a JSON array, so META starts with "[", which is the form restore looks for.
     * This also overwrites documentId for any later call on this instance.
     */
    public void insertTagsRow(List<Map<String, Object>> tagList) throws Exception {
        setDocumentId("X-DOCS-TAGS");
        setMetaString(Opensearch.mapper.writeValueAsString(tagList));
        create();
    }

    /**
     * Relies on bytesRaw being null. If it is set, update writes bytesRaw into BLOB and the tag
     * JSON is never stored.
     */
    public void updateTagsRow(ArrayList<Map<String, Object>> tagList) throws Exception {
        setDocumentId("X-DOCS-TAGS");
        setMetaString(Opensearch.mapper.writeValueAsString(tagList));
        update();
    }

    /**
     * Prepares a query, executes it and return the fetched BLOB.
     *
     * @return - BLOB
     */
    @Override
    public Blob read() {
        // Stays null when no row matches or any step fails; read reports problems only through
        // statusList and never throws.
        Blob b = null;
        try {
            connection = dataSource.getConnection();

            // Unlike the write paths, auto-commit is left untouched because nothing is written.
            this.preparedStatement = connection.prepareStatement(getQuery(READ_STATEMENT), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            this.preparedStatement.setString(1, this.documentId);
            this.preparedStatement.setQueryTimeout(this.queryTimeout);
            ResultSet rs = preparedStatement.executeQuery();
            // When there is no matching row, the same "ResultSet empty" entry is recorded as in
            // the null branch.
            if (rs != null) {
                // The content is copied while the connection is open: finish() closes it before the
                // caller reads the Blob.
                if (rs.next())
                    b = new SerialBlob(rs.getBlob("BLOB"));
                else
                    addExceptionToLog(new Exception("ResultSet empty"));

                try {
                    rs.close();
                } catch (SQLException ex) {
                    addExceptionToLog(ex);
                }

            } else {
                addExceptionToLog(new Exception("ResultSet empty"));
            }
        } catch (Exception e) {
            addExceptionToLog(e);
        }

        finish();

        return b;
    }

    /**
     * Creates the database connection, prepares the query and executes it. Finally, disconnects and closes the connection.
     */
    @Override
    public void create() throws Exception {
        // The exception is held until finish() has closed the statement and connection, then the
        // same instance is rethrown.
        Exception ex = null;
        try {
            preparedStatement = prepareConnection(CREATE_STATEMENT);

            //statement is created?
            if (preparedStatement != null) {
                preparedStatement.setString(1, this.documentId);
                // A null bytesRaw is bound as a NULL BLOB, which the CREATE_TABLE_QUERY schema
                // allows.
                preparedStatement.setBlob(2, this.bytesRaw != null ? new ByteArrayInputStream(this.bytesRaw) : null);
                // META is never NULL on insert: it holds the UTF-8 bytes of metaString, which is
                // "-1" if it was never set.
                preparedStatement.setBlob(3, new ByteArrayInputStream(this.metaString.getBytes(StandardCharsets.UTF_8)));
                //execute update and commit
                preparedStatement.executeUpdate();
                // The commit is required because prepareConnection turned auto-commit off.
                connection.commit();
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, ": Database result error", e);
            addExceptionToLog(e);
            ex = e;
        }

        finish();

        if (ex != null)
            throw ex;
    }

    /**
     * Clears the module's indexed instance data first and then replays every table row into the
     * index. Because the delete comes before the query, a failing query leaves the index empty. A
     * failure on one row is kept in that row's status map and the loop goes on; only failures
     * outside the loop are rethrown after finish().
     */
    @Override
    public void restore() throws Exception {
        Exception ex = null;

        try {
            LOG.log(Level.INFO, ": DELETING INSTANCE DATA STARTED");
            DocumentsModule.getInstance().getInternalOsService().deleteInstanceData(this.documentsModuleInstance.getModuleId(), false);

            LOG.log(Level.INFO, ": RESTORE FROM DB STARTED");
            preparedStatement = prepareConnection(READ_ALL);

            //statement is created?
            if (preparedStatement != null) {
                ResultSet resultSet = preparedStatement.executeQuery();
                if (resultSet != null) {
                    while (resultSet.next()) {
                        // The "-1" placeholders are what the result map reports if reading the ID
                        // or META column fails.
                        String ID = "-1";
                        String meta = "-1";
                        boolean metaIsJson = false;
                        boolean success = true;
                        Map<String, Object> error = null;

                        try {
                            ID = resultSet.getString("ID");
                            // A NULL META makes b null; the exception this causes is caught below
                            // and the row is reported as failed.
                            Blob b = resultSet.getBlob("META");
                            meta = new String(b.getBinaryStream().readAllBytes(), StandardCharsets.UTF_8);
                            // META counts as a document only when its trimmed text opens with "{",
                            // that is, a JSON object.
                            metaIsJson = meta.trim().startsWith("{");

                            if (metaIsJson) {
                                Document d = new Document();
                                d.setSession(this.session);
                                // The row's ID column is written over any "id" already inside the
                                // stored JSON, so the index uses the table key.
                                Map<String, Object> docMap = Util.messageStringToMap(meta);

                                //set ID
                                docMap.put("id", ID);

                                //insert to index
                                d.restoreMetaFromDB(docMap);
                            } else {
                                //row holding the stored tag list
                                if (ID.equals("X-DOCS-TAGS") && meta.trim().startsWith("[")) {
                                    // Each element is cast to Map. A non-map element throws, and
                                    // the row is marked failed, while tags created from earlier
                                    // elements stay created.
                                    ArrayList list = Opensearch.mapper.readValue(meta, ArrayList.class);
                                    for (Object o : list) {
                                        if(o != null) {
                                            Map<String, Object> m = (Map) o;
                                            Tag t = new Tag();
                                            t.create(m);
                                        }
                                    }
                                } else {
                                    // Rows that are neither a document nor the tag row only
                                    // produce this warning; their status still shows success true.
                                    LOG.log(Level.WARNING, "META IS NOT VALID JSON - DOC ID: " + ID);
                                }
                            }
                        } catch (Exception e) {
                            LOG.log(Level.SEVERE, "RESTORE FAILED - DOC ID: " + ID);
                            success = false;
                            error = Util.getMapFromEx(e);
                        }

                        // One entry per row, for example {documentId=X-DOCS-TAGS,
                        // metaIsJson=false, success=true, errorMap=null} for a tag row that
                        // restored without error.
                        Map<String, Object> itemResult = new HashMap<>();
                        itemResult.put("documentId", ID);
                        itemResult.put("metaIsJson", metaIsJson);
                        itemResult.put("success", success);
                        itemResult.put("errorMap", error);

                        addMapToLog(itemResult);
                    }

                    try {
                        resultSet.close();
                    } catch (SQLException e) {
                        addExceptionToLog(e);
                    }
                }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, ": Database result error", e);
            addExceptionToLog(e);
            ex = e;
        }

        finish();

        if (ex != null)
            throw ex;
    }

    /**
     * Unlike create, update only records failures in statusList and never rethrows them.
     */
    @Override
    public void update() throws SQLException {

        try {

            // Exactly one column is written. With bytesRaw null, META gets metaString; otherwise
            // BLOB gets bytesRaw and META is left as it is.
            boolean useMetaOnlyQuery = this.bytesRaw == null;

            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(useMetaOnlyQuery ? this.metaString.getBytes(StandardCharsets.UTF_8) : this.bytesRaw);

            preparedStatement = prepareConnection(useMetaOnlyQuery? UPDATE_META_STATEMENT : UPDATE_STATEMENT);

            //statement is created?
            if (preparedStatement != null) {
                preparedStatement.setBlob(1, byteArrayInputStream);
                preparedStatement.setString(2, this.documentId);
                //execute update and commit
                preparedStatement.executeUpdate();
                connection.commit();
            }

        } catch (Exception e) {
            LOG.log(Level.SEVERE, ": Database result error", e);
            addExceptionToLog(e);
        }

        finish();
    }

    /**
     * Removes the row whose ID equals documentId. A missing row updates nothing, and no status
     * entry is added for it.
     */
    @Override
    public void delete() throws SQLException {

        try {
            preparedStatement = prepareConnection(DELETE_STATEMENT);

            //statement is created?
            if (preparedStatement != null) {
                preparedStatement.setString(1, this.documentId);
                //execute update and commit
                preparedStatement.executeUpdate();
                connection.commit();
            }

        } catch (Exception e) {
            LOG.log(Level.SEVERE, ": Database result error", e);
            addExceptionToLog(e);
        }

        finish();
    }

    /**
     * Logic for testing the dataSource connection
     */
    @Override
    public Map<String, Object> test() {
        LOG.info("TEST");

        HashMap<String, Object> testData = new HashMap<>();
        boolean success = true;
        boolean hasIdColumn = false;
        boolean hasBlobColumn = false;

        try {
            // An existing connection field is reused; a new one is fetched only when the field is
            // null.
            if (connection == null)
                connection = getConnection();

            if (connection != null) {

                DatabaseMetaData metaData = connection.getMetaData();
                Map<String, Object> driver = getDriverMap(metaData);
                testData.put("driver", driver);

                HashMap<String, Object> table = new HashMap<>();
                String tableName = getValueAsString("dbTableName");
                table.put("table", tableName);

                ResultSet columns = metaData.getColumns(null, null, tableName, null);
                ArrayList<Map<String, Object>> columnList = new ArrayList<>();

                while (columns.next()) {
                    Map<String, Object> col = new HashMap<>();
                    String columnName = columns.getString("COLUMN_NAME");

                    // Names are compared exactly, so a driver that reports lower-case names leaves
                    // both flags false.
                    if (!hasIdColumn)
                        if (columnName != null && columnName.equals("ID"))
                            hasIdColumn = true;

                    if (!hasBlobColumn)
                        if (columnName != null && columnName.equals("BLOB"))
                            hasBlobColumn = true;

                    col.put("COLUMN_NAME", columns.getString("COLUMN_NAME"));
                    col.put("DATA_TYPE", columns.getString("DATA_TYPE"));
                    columnList.add(col);
                }

                try {
                    columns.close();
                } catch (SQLException ex) {
                    LOG.log(Level.SEVERE, ": Error closing columns resultSet", ex);
                }

                testData.put("columns", columnList);

                boolean tableExists = true;
                // An empty column list is the only sign used to decide that the table is missing.
                if (columnList.size() == 0) {
                    testData.put("message", "Looks like table does not exist");
                    tableExists = false;
                }

                table.put("tableExists", tableExists);
                table.put("hasIdColumn", hasIdColumn);
                table.put("hasBlobColumn", hasBlobColumn);

                // Runs on the still-open connection before finish() closes it; -1 marks a table
                // that was not found.
                int total = tableExists ? getTotalCount() : -1;

                table.put("databaseTotalCount", total);
                testData.put("table", table);

                try {
                    finish();
                } catch (Exception e) {
                    LOG.log(Level.SEVERE, ": Error closing database connection.", e);
                }

            } else {
                testData.put("message", "no connection");

            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Error fetching connection meta data", e);
            success = false;
            finish();
        }


        // The test fails only when both ID and BLOB are missing. For example, a table with only an
        // ID column still passes.
        if (success && !hasIdColumn && !hasBlobColumn)
            success = false;

        testData.put("testSuccess", success);
        return testData;
    }

    @Override
    public Map<String, Object> setup(String action) {
        LOG.info("TEST");

        HashMap<String, Object> setupData = new HashMap<>();
        boolean success = true;

        try {
            if (connection == null)
                connection = getConnection();

            if (connection != null) {

                DatabaseMetaData metaData = connection.getMetaData();
                ResultSet columns;

                String tableName = getValueAsString("dbTableName");
                setupData.put("table", tableName);

                if (action.equals("createTable")) {
                    columns = metaData.getColumns(null, null, tableName, null);
                    // The table is created only when the metadata lists no column for it, so
                    // calling createTable again does nothing.
                    if (!columns.next()) {
                        this.preparedStatement = connection.prepareStatement(getQuery(CREATE_TABLE_QUERY));
                        int updateSuccess = this.preparedStatement.executeUpdate();
                        setupData.put("queryResult", updateSuccess);
                    }

                } else if (action.equals("emptyTable")) {
                    this.preparedStatement = connection.prepareStatement(getQuery(EMPTY_TABLE_QUERY));
                    int updateSuccess = this.preparedStatement.executeUpdate();
                    setupData.put("queryResult", updateSuccess);

                } else if (action.equals("deleteTable")) {
                    this.preparedStatement = connection.prepareStatement(getQuery(DROP_TABLE_QUERY));
                    int updateSuccess = this.preparedStatement.executeUpdate();
                    setupData.put("queryResult", updateSuccess);

                }

                finish();

            } else {
                setupData.put("message", "no connection");

            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Error fetching connection meta data", e);
            success = false;
            finish();
        }

        setupData.put("setupSuccess", success);

        return setupData;
    }

    @Override
    public ArrayList<Map<String, Object>> getStatusInfo() {
        // Returns the live list, so the caller sees entries added by later operations on this
        // instance.
        return statusList;
    }


    @Override
    public void setInstanceId(String instanceId) {
        //not implemented for Database
    }


    @Override
    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    @Override
    public void setBytesRaw(byte[] bytesRaw) {
        this.bytesRaw = bytesRaw;
    }

    @Override
    public void setMetaString(String metaString) {
        this.metaString = metaString;
    }

    private Map<String, Object> getDriverMap(DatabaseMetaData metaData) throws SQLException {
        Map<String, Object> driver = new HashMap<>();
        driver.put("driver", metaData.getDriverName());
        driver.put("driverVersion", metaData.getDriverVersion());
        driver.put("databaseProductName", metaData.getDatabaseProductName());
        driver.put("databaseProductVersion", metaData.getDatabaseProductVersion());

        return driver;
    }

    private String getQuery(String s) {
        String tableName = getValueAsString("dbTableName");
        // For example, with dbTableName "DOCS", READ_STATEMENT becomes "SELECT ID, BLOB FROM DOCS
        // WHERE ID = ?".
        return MessageFormat.format(s, tableName);
    }

    private String getValueAsString(String settingId) {
        // Casts the setting value to String, so a value of another type throws ClassCastException.
        return (String) this.documentsModuleInstance.getConfiguration().getSetting(settingId).getValue();
    }

    private Integer getTotalCount() throws SQLException {
        // Stays -1 if the count query returns no row.
        int total = -1;

        // Kept in the preparedStatement field, so the caller's later finish() closes it.
        preparedStatement = connection.prepareStatement(getQuery(TOTAL_QUERY));
        ResultSet rs = preparedStatement.executeQuery();
        while (rs.next()) {
            total = rs.getInt("TOTAL");
        }

        try {
            rs.close();
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, ": Error closing totalCount resultSet", ex);
        }

        return total;
    }

    private Connection getConnection() throws SQLException {
        if (dataSource != null) {
            // Each call takes a new connection from the pool or driver and stores it in the field
            // as well as returning it.
            connection = dataSource.getConnection();

            if (connection != null)
                return connection;
        }

        return null;
    }

    private PreparedStatement prepareConnection(String query) throws SQLException {
        connection = getConnection();

        if (connection != null) {
            // Auto-commit is off on every connection prepared here, so each caller must call
            // connection.commit() for its change to last.
            this.connection.setAutoCommit(false);
            PreparedStatement ps = connection.prepareStatement(getQuery(query));
            ps.setQueryTimeout(this.queryTimeout);
            return ps;
        }

        return null;
    }

    private void finish() {
        // The statement is closed before its connection. Neither field is set back to null
        // afterwards.
        closeStatement();
        closeConnection();
    }

    private void closeStatement() {
        if (preparedStatement != null) try {
            preparedStatement.close();
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, ": Closing prepared statement failed.", ex);
        }
    }

    private void closeConnection() {
        if (connection != null) try {
            connection.close();
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, ": Closing database connection failed.", ex);
        }
    }

    /**
     * Looks up the registered DataSource service whose "dataSourceName" property matches the given name.
     */
    private DataSource getDataSourceByDataSourceName(String name) throws Exception {
        LOG.info("getDataSourceByDataSourceName");
        try {
            // The lookup passes no filter and checks the dataSourceName property of each
            // registered DataSource; the first match in registry order is used.
            ServiceReference[] refs = this.documentsModuleInstance.getModuleBundle().getBundleContext()
                    .getServiceReferences(DataSource.class.getName(), null);
            ServiceReference ref = null;
            boolean eq;
            String dataSourceName;
            for (ServiceReference r : refs) {
                dataSourceName = (String) r.getProperty("dataSourceName");
                eq = Objects.equals(dataSourceName, name);
                if (eq) {
                    ref = r;
                    break;
                }
            }
            // When no service carries the name, null is returned rather than thrown.
            if (ref != null) {
                return (DataSource) this.documentsModuleInstance.getModuleBundle().getBundleContext().getService(ref);
            } else
                return null;

        } catch (InvalidSyntaxException ex) {
            throw new Exception();
        }
    }
}
