/*
 * Tells which of three database products a JDBC connection belongs to by matching the product name
 * from its metadata, ignoring case. A null connection, a null or unknown product name, and a
 * metadata failure all yield null instead of an exception, so callers must handle null.
 */
package de.solnotor.bpc.core.replicator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DatabaseProduct {

    private static final Logger LOG = Logger.getLogger(DatabaseProduct.class.getName());

    public enum Identifier {
        ORACLE, MSSQL, MYSQL
    }
    
    public static Identifier getIdentifierFromConnection(Connection connection) {
        if (connection == null) {
            return null;
        }

        try {
            String databaseProductName = connection.getMetaData().getDatabaseProductName();
            LOG.info("databaseProductName = " + databaseProductName);

            if (databaseProductName == null) {
                return null;
            }

            // The checks run in this order, so a name containing both 'oracle' and 'mysql' gives
            // ORACLE; 'Microsoft SQL Server' gives MSSQL.
            String lowerCaseDatabaseProductName = databaseProductName.toLowerCase();
            if (lowerCaseDatabaseProductName.contains("oracle")) {
                return Identifier.ORACLE;

            } else if (lowerCaseDatabaseProductName.contains("microsoft")) {
                return Identifier.MSSQL;

            } else if (lowerCaseDatabaseProductName.contains("mysql")) {
                return Identifier.MYSQL;

            } else {
                return null;
            }

        } catch (SQLException ex) {
            LOG.log(Level.WARNING, "Failed to get the database product name from the JDBC connection.", ex);
            return null;
        }
    }
}
