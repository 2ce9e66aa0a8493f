/*
 * Answers database metadata requests over one JDBC connection, picking the answer by a mode
 * string. A caller constructs it with a connection and schema and sets the mode. Depending on the
 * mode, it also sets the database types, the table name and the fetchTableMeta flag, then calls
 * getMetaDataResponseMap(). Each mode reads a DatabaseMetaData listing and copies chosen columns
 * into lists of maps under a mode-specific key. The constructor sets the inherited connection
 * field, so the inherited finish() can close it.
 */
package de.solnotor.bpc.module.flextable.application.admin;

import de.solnotor.bpc.module.flextable.application.common.FTDatabase;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FTMetaData extends FTDatabase {
    private static final Logger LOG = Logger.getLogger( FTMetaData.class.getName() );
    private static final String DATA_TYPE = "DATA_TYPE";
    private static final String DRIVER = "driver";


    /**
     * Taken once in the constructor; every later metadata read goes through it.
     */
    DatabaseMetaData metaData;
    String schemaName;
    /**
     * Must not be null, since it is compared with equals. The empty default matches no mode, so
     * the response stays empty until a mode is set.
     */
    String metaMode = "";
    boolean fetchTableMeta = false;
    String metaTableName;
    /**
     * Read only by the tablesViews mode.
     */
    List<String> databaseTypes = new ArrayList<>();

    public FTMetaData(Connection connection, String schemaName) throws SQLException {
        this.connection = connection;
        this.metaData = connection.getMetaData();
        this.schemaName = schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public void setFetchTableMeta(boolean fetchTableMeta) {
        this.fetchTableMeta = fetchTableMeta;
    }

    public void setMetaTableName(String metaTableName) {
        this.metaTableName = metaTableName;
    }

    public void setDatabaseTypes(List<String> databaseTypes) {
        this.databaseTypes = databaseTypes;
    }

    public void setMetaMode(String metaMode) {
        this.metaMode = metaMode;
    }

    public  Map<String, Object> getMetaDataResponseMap() throws SQLException{
        // One branch runs per call; an unknown mode, or tableInfo while fetchTableMeta is false,
        // returns this map empty.
        final Map<String, Object> meta = new HashMap<>();

        if (metaMode.equals(DRIVER)) {
            LOG.log( Level.FINE, "ADD DRIVER DATA" );
            final Map<String, Object> driver = new HashMap<>();
            driver.put( DRIVER, metaData.getDriverName() );
            driver.put( "driverVersion", metaData.getDriverVersion() );
            driver.put( "databaseProductName", metaData.getDatabaseProductName() );
            driver.put( "databaseProductVersion", metaData.getDatabaseProductVersion() );
            meta.put( DRIVER, driver );
        }

        else if (metaMode.equals( "tables" )) {
            meta.put("tables", getTablesOrViews("TABLE"));
        }

        else if (metaMode.equals( "views" )) {
            meta.put("views", getTablesOrViews("VIEW"));
        }

        else if (metaMode.equals( "tablesViews" )) {
            for (String type : databaseTypes) {
                if (type == null || type.isEmpty()) continue;
                // Each non-empty type gets its own key: lowercased, spaces to underscores, plus
                // "s"; for example, "SYSTEM TABLE" becomes "system_tables" and "VIEW" becomes
                // "views".
                final String typesKey = type.toLowerCase().replace(" ", "_") + "s";
                meta.put(typesKey, getTablesOrViews(type));
            }
        }

        else if (metaMode.equals("tableTypes")) {
            meta.put("tableTypes", rsStatsToList( metaData.getTableTypes(), List.of("TABLE_TYPE")));
        }

        else if (metaMode.equals("schemas")) {
            meta.put("schemas", rsStatsToList( metaData.getSchemas(), Arrays.asList( "TABLE_SCHEM", "TABLE_CATALOG")));
        }

        else if (metaMode.equals("catalogs")) {
            meta.put("catalogs", rsStatsToList( metaData.getCatalogs(), List.of("TABLE_CAT")));
        }

        else if (metaMode.equals( "tableInfo" ) && fetchTableMeta) {
            // A null catalog leaves the catalog out of the search, while schemaName and
            // metaTableName act as JDBC search patterns.
            meta.put("tableColumnDetails", rsStatsToList( metaData.getColumns( null, schemaName, metaTableName, null ), Arrays.asList("COLUMN_NAME", "COLUMN_SIZE", DATA_TYPE, "IS_NULLABLE", "IS_AUTOINCREMENT") ));
            meta.put("tableColumnPrimaryKeys", rsStatsToList( metaData.getPrimaryKeys( null,schemaName,metaTableName), Arrays.asList("COLUMN_NAME", "PK_NAME")));
        }

        return meta;
    }

    private List<Map<String,Object>> getTablesOrViews(String type) throws SQLException{
        // Lists the objects of one table type in schemaName; the type passed in is echoed as
        // TABLE_TYPE rather than read from the row.
        final ResultSet rs = metaData.getTables( null, schemaName, null, new String[]{ type } );
        final List<Map<String,Object>> columnMeta = new ArrayList<>();
        while(rs.next()) {
            final Map<String, Object> m = new HashMap<>();
            m.put("TABLE_NAME", rs.getString("TABLE_NAME"));
            m.put("TABLE_TYPE", type);
            columnMeta.add(m);
        }
        rs.close();
        return columnMeta;
    }

    /**
     * Copies the named columns of every row as strings, one map per row, then closes the result
     * set.
     */
    private List<Map<String,Object>> rsStatsToList(ResultSet rs, List<String> elements) throws SQLException {
        final List<Map<String,Object>> columnMeta = new ArrayList<>();
        while (rs.next()) {
            final Map<String, Object> m = new HashMap<>();
            for (String key : elements) {
                m.put( key, rs.getString( key ) );
                if (key.equals( DATA_TYPE )) {
                    int type = rs.getInt( DATA_TYPE );
                    try {
                        // JDBCType.valueOf rejects codes it does not know, in which case the bare
                        // int is stored as DATA_TYPE_NAME instead.
                        m.put( "DATA_TYPE_NAME", JDBCType.valueOf( type ) );
                    }
                    catch ( Exception e ) {
                        LOG.log( Level.WARNING, "Could not retrieve JDBC Type for " + type, e );
                        m.put( "DATA_TYPE_NAME", type );
                    }
                }
            }
            columnMeta.add(m);
        }
        rs.close();
        return columnMeta;
    }

}
