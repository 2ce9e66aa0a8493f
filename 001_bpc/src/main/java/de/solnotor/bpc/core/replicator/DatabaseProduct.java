/*
 * Maps a JDBC connection, its metadata or a raw product name to one of six database identifiers.
 * Each overload unwraps its input and delegates to the next, ending in a case-insensitive
 * substring match on the product name. Null input, an SQLException or an unrecognised name never
 * throws: each logs a warning where relevant and returns null.
 */
package de.solnotor.bpc.core.replicator;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DatabaseProduct {

  public enum Identifier {
    ORACLE,
    MSSQL,
    MYSQL,
    POSTGRESQL,
    MARIADB,
    DB2
  }

  private static final Logger LOGGER = LogManager.getLogger(DatabaseProduct.class);

  /**
   * Returns null for a null connection, and also when getMetaData fails, after logging the
   * SQLException.
   */
  public static Identifier getIdentifier(Connection connection) {
    if (connection == null) {
      return null;
    }

    try {
      return getIdentifier(connection.getMetaData());
    } catch (SQLException ex) {
      LOGGER.warn("Failed to get the database metadata from the provided JDBC connection.", ex);
    }
    return null;
  }

  public static Identifier getIdentifier(DatabaseMetaData databaseMetaData) {
    if (databaseMetaData == null) {
      return null;
    }

    try {
      return getIdentifier(databaseMetaData.getDatabaseProductName());
    } catch (SQLException ex) {
      LOGGER.warn("Failed to get the database product name from the provided database metadata.", ex);
    }
    return null;
  }

  public static Identifier getIdentifier(String databaseProductName) {
    if (databaseProductName == null) {
      return null;
    }

    // The checks run in a fixed order and the first hit wins, so a name containing both "mysql"
    // and "mariadb" yields MYSQL. For example, "PostgreSQL" lowercases to "postgresql" and yields
    // POSTGRESQL.
    String lowerCaseDatabaseProductName = databaseProductName.toLowerCase();
    if (lowerCaseDatabaseProductName.contains("oracle")) {
      return Identifier.ORACLE;
    }
    // This check matches on the vendor word rather than the product, so "Microsoft SQL Server"
    // yields MSSQL.
    if (lowerCaseDatabaseProductName.contains("microsoft")) {
      return Identifier.MSSQL;
    }
    if (lowerCaseDatabaseProductName.contains("mysql")) {
      return Identifier.MYSQL;
    }
    if (lowerCaseDatabaseProductName.contains("postgresql")) {
      return Identifier.POSTGRESQL;
    }
    if (lowerCaseDatabaseProductName.contains("mariadb")) {
      return Identifier.MARIADB;
    }
    if (lowerCaseDatabaseProductName.contains("db2")) {
      return Identifier.DB2;
    }

    LOGGER.warn("Did not recognized the used database. Please let the BPC developer know that you use a database with the product name: '{}' .", databaseProductName);

    return null;
  }

}
