/*
 * Base for classes that run one query over a held connection and prepared statement. A subclass
 * obtains the connection and may set isPrepared with preparedStatementValues, or id with
 * idColumnType, before it calls runQuery(). finish() then closes the statement and after that the
 * connection. Each runQuery() call prepares a new statement into the shared field.
 */
package de.solnotor.bpc.module.flextable.application.common;

import de.solnotor.bpc.module.flextable.application.FTException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class FTDatabase {

    private static final Logger LOG = Logger.getLogger( FTDatabase.class.getName() );

    protected Connection connection;
    protected PreparedStatement preparedStatement;
    /**
     * Seconds passed to setQueryTimeout for every statement prepared here.
     */
    protected int queryTimeout = Integer.parseInt( "60" );
    /**
     * Picks how id is bound when runQuery is called with updateStatement true.
     */
    protected String idColumnType = "string";
    protected String id;
    protected boolean isPrepared = false;
    /**
     * Bound in order to parameters 1..n when isPrepared is true, and must be non-null then.
     */
    protected List<String> preparedStatementValues = null;

    /**
     * MessageFormat fills {0} with table and {1} with idProperty as text in the SQL. A single
     * quote in baseQuery acts as MessageFormat quoting, so a SQL quote must be written as two.
     */
    protected String formatSqlQueryWithTwoParams(String baseQuery, String table, String idProperty) {
        return MessageFormat.format(baseQuery, table, idProperty);
    }

    protected String formatSqlQueryWithOneParam(String baseQuery, String table) {
        return MessageFormat.format(baseQuery, table);
    }

    /**
     * Close the prepared statement and the db connection
     */
    protected void finish() {
        closeStatement();
        closeConnection();
    }

    protected void closeStatement() {
        // Failures are logged, so finish() still goes on to close the connection.
        if (preparedStatement != null) {
            try {
                preparedStatement.close();
            } catch ( SQLException ex ) {
                LOG.log( Level.SEVERE, ": Closing prepared statement failed.", ex );
            }
        }
    }

    protected void setConnectionFromDataSource(DataSource dataSource) throws SQLException {
        LOG.log( Level.FINE, "setConnectionFromDataSource" );
        connection = dataSource.getConnection();
    }

    protected void doPrepareStatement(String q) throws SQLException {
        // Forward-only and read-only, so the result can be read once, from start to end.
        preparedStatement = connection.prepareStatement( q, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY );
        preparedStatement.setQueryTimeout( queryTimeout );
    }

    /**
     * Null for a statement that yields no result set (insert, update, delete, DDL).
     */
    protected ResultSet doRunQuery() throws SQLException {
        // execute() returns true only when the first result is a result set; for an update count,
        // null is returned.
        return preparedStatement.execute() ? preparedStatement.getResultSet() : null;
    }

    /**
     * Run the query
     * @param q the query (string)
     * @return the resultset
     * @throws SQLException standard sql stuff
     * @throws FTException extended sql stuff
     */
    protected ResultSet runQuery(String q) throws SQLException, FTException {
        return runQuery(q, false);
    }

    private void handleStatementValues() throws SQLException, FTException {
        // "int" is bound as a string too. A non-numeric id under double, dbl or oranum throws
        // NumberFormatException from parsing, and an unknown type throws FTException.
        switch (idColumnType) {
            case "string":
            case "int":
                // plain strings
                preparedStatement.setString(1, id);
                break;

            case "double":
            case "dbl":
                // real/double
                preparedStatement.setDouble( 1, Double.parseDouble( id ) );
                break;

            case "oranum":
                // to cover the oracle-num ...
                preparedStatement.setLong( 1, Long.parseLong( id ) );
                break;

            default:
                throw new FTException( "Please review instance setting idColumnType - should be string/int, double/dbl or oranum" );
        }
    }

    /**
     * Run the query with extra exception check and handling of statement values
     * @param q the query (string)
     * @param updateStatement check if statement should be updated
     * @return the resultset
     * @throws SQLException standard sql stuff
     * @throws FTException extended sql stuff
     */
    protected ResultSet runQuery(String q, boolean updateStatement) throws SQLException, FTException {
        // Prepared in every case; the isPrepared branch closes it and prepares a fresh one before
        // binding.
        doPrepareStatement( q );
        if (isPrepared) {
            if (preparedStatementValues == null) throw new FTException( "preparedStatementValues null" );
            closeStatement();
            doPrepareStatement( q );
            final AtomicBoolean hasErrors = new AtomicBoolean( false );
            for (int index = 0; index < preparedStatementValues.size(); index++) {
                try {
                    // Parameters are 1-based, so list item 0 goes to parameter 1. A failed bind is
                    // logged and the loop goes on with the next value.
                    preparedStatement.setObject( index + 1, preparedStatementValues.get( index ) );
                } catch ( SQLException e ) {
                    String srcExceptionMessage = e.getMessage();
                    LOG.log( Level.SEVERE, srcExceptionMessage, e );
                    if (!hasErrors.get()) {
                        hasErrors.set( true );
                    }
                }
            }
        }
        // Runs after the list binding, so when both are used, id overwrites parameter 1.
        if (updateStatement) this.handleStatementValues();
        return doRunQuery();
    }

    /**
     * Close the database connection
     */
    protected void closeConnection() {
        if(connection != null) {
            try {
                // A failure is logged, not thrown, so finish() ends normally.
                connection.close();
            } catch ( SQLException ex ) {
            LOG.log( Level.SEVERE, ": Closing database connection failed.", ex );
            }
        }
    }
}
