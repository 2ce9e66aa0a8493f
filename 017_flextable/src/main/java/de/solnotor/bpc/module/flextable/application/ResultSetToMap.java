/*
 * Turns a JDBC result set into a list of row maps keyed by column name, plus a map of per-column
 * metadata. A caller constructs it with the result set and a naming mode. It then calls
 * transform() once to walk all rows and reads getResultList() and getMetaColumnMap(); cleanup()
 * closes the result set. Each value is read by column index and converted according to its
 * reported SQL type code. Date and time columns also gain a key ending in _STRING that holds the
 * driver's text form. Read errors are caught per column and stored as a text marker instead of
 * aborting the row.
 */
package de.solnotor.bpc.module.flextable.application;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ResultSetToMap
{
	private static final Logger LOG = Logger.getLogger( ResultSetToMap.class.getName() );
	/**
	 * Prefix of the text stored in place of a value that could not be read; the column's type name
	 * is appended, so that entry holds a String rather than the converted type.
	 */
	private static final String LOG_CONVERT_PREFIX = "Error converting: ";

	private final ResultSet rs;
	private final String lowerUpperAsIsProps;
	/**
	 * Filled by transform() with one map per row, in result set order; getResultList() returns
	 * this same list, not a copy.
	 */
	private final List<Map<String,Object>> resultList = new ArrayList<>();
	/**
	 * Column key to a map of descriptive properties, filled while the first row is read; it stays
	 * empty when the result set has no rows.
	 */
	private final Map<String, Object> metaColumnMap = new HashMap<>();

	/**
	 * Class for Processing the ResultSet
	 * @param rs the DB results
	 * @param lowerUpperAsIsProps if colum names should be lowercase, upper or as they are
	 */
	public ResultSetToMap( ResultSet rs, String lowerUpperAsIsProps ) {
		this.rs = rs;
		this.lowerUpperAsIsProps = lowerUpperAsIsProps;
	}

	/**
	 * The strings "lower" and "upper", in any case, convert the name; null or any other value
	 * keeps it. Example: with "Upper", "order_id" becomes "ORDER_ID".
	 */
	private String getTargetColumnName( String column_name ) {
		if (lowerUpperAsIsProps == null) {
			return column_name;
		}
		if (lowerUpperAsIsProps.equalsIgnoreCase( "lower" )) {
			return column_name.toLowerCase();
		}
		if (lowerUpperAsIsProps.equalsIgnoreCase( "upper" )) {
			return column_name.toUpperCase();
		}
		return column_name;
	}

	/**
	 * Process the results
	 * @throws SQLException standard sql exceptions
	 */
	public void transform() throws SQLException
	{
		// Rows are consumed with next(), so on a forward-only result set a second transform() call
		// finds no rows and adds nothing.
		final ResultSetMetaData rsmd = rs.getMetaData();
		final int colCount = rsmd.getColumnCount();

		// Set only after the first row is complete, so metadata for every column comes from that
		// row and later rows skip it.
		boolean metaExtracted = false;
		while (rs.next()) {
			Map<String, Object> m = new HashMap<>();
			for ( int i = 1; i <= colCount; i++ ) {
				// Values are read by column index, while the converted name is only
				// the map key. If two columns convert to the same key, such as "ID" and "id" with
				// "lower", the later column overwrites the earlier.
				String columnName = rsmd.getColumnName( i );
				String finalColumnName = getTargetColumnName( columnName );
				// Metadata is keyed by the converted name too, so colliding columns share one
				// entry and the later column wins.
				if (!metaExtracted) addColumnMeta( finalColumnName, rsmd, i );

				try {
					final int columnType = rsmd.getColumnType(i);
					// Date, time and timestamp columns store the typed object and a second entry
					// under key plus this suffix from getString; for example, column "CREATED"
					// yields "CREATED" and "CREATED_STRING".
					final String dateColumnAsStringSuffix = "_STRING";
					// Cases match the numeric code from the metadata; any code without a case goes
					// to the default branch.
					switch (columnType) {
						// These codes are stored as plain strings read with getString.
						case 12:
						case 1:
						case -16:
						case -1:
						case 2005:
							m.put( finalColumnName, rs.getString( i ) );
							break;

						case 91:
							try {
								// Date
								final Date dateObj = rs.getDate( i );
								m.put( finalColumnName, dateObj );
								m.put( finalColumnName + dateColumnAsStringSuffix, rs.getString( i ) );
							} catch (Exception e) {
								// Overwrites any typed value already stored, so a failure in
								// either read leaves only the marker and no _STRING key.
								m.put( finalColumnName, LOG_CONVERT_PREFIX + rsmd.getColumnTypeName( i ));
							}
							break;

						case 2014:
						case 93:
							try {
								// Timestamp / Timestamp with time zone
								final Timestamp dateObj = rs.getTimestamp( i );
								m.put( finalColumnName, dateObj );
								m.put( finalColumnName + dateColumnAsStringSuffix, rs.getString( i ) );
							} catch (Exception e) {
								m.put( finalColumnName, LOG_CONVERT_PREFIX + rsmd.getColumnTypeName( i ));
							}
							break;

						case 92:
							try {
								// Time
								final Time dateObj = rs.getTime( i );
								m.put( finalColumnName, dateObj );
								m.put( finalColumnName + dateColumnAsStringSuffix, rs.getString( i ) );
							} catch (Exception e) {
								m.put( finalColumnName, LOG_CONVERT_PREFIX + rsmd.getColumnTypeName( i ));
							}
							break;

						/*
							Numeric Stuff
						 */
						case 2:
						// getBigDecimal keeps full precision and gives null for SQL NULL, so no
						// wasNull() check is needed.
						case 3:
							// Decimal
							m.put( finalColumnName, rs.getBigDecimal( i ) );
							break;

						case 4:
							// Integer
							final int intVal = rs.getInt( i );
							// Primitive getters return 0 or false for SQL NULL, so wasNull() is
							// checked right after the read to store null instead; otherwise the
							// value is boxed.
							m.put( finalColumnName, rs.wasNull() ? null : intVal );
							break;

						// Read with getDouble, so this code is stored as Double, not Float.
						case 6:
							// FLOAT
							final double floatVal = rs.getDouble( i );
							m.put( finalColumnName, rs.wasNull() ? null : floatVal );
							break;

						case 7:
							// Real
							final float realVal = rs.getFloat( i );
							m.put( finalColumnName, rs.wasNull() ? null : realVal );
							break;

						case 8:
							// Double
							final double doubleVal = rs.getDouble( i );
							m.put( finalColumnName, rs.wasNull() ? null : doubleVal );
							break;

						case -6:
							// TinyInt
							final short shortVal = rs.getShort( i );
							m.put( finalColumnName, rs.wasNull() ? null : shortVal );
							break;

						case -5:
							// BigInt
							final long longVal = rs.getLong( i );
							m.put( finalColumnName, rs.wasNull() ? null : longVal );
							break;


						case -7:
							// Bit, which drivers use for boolean columns
							final boolean booleanVal = rs.getBoolean( i );
							m.put( finalColumnName, rs.wasNull() ? null : booleanVal );
							break;

						/*
							Other
						 */
						case -3:
						// Binary content is never read; the map gets the fixed text " (FILE) "
						// instead.
						case -2:
						case -4:
						case 2004:
							// binary types
							m.put( finalColumnName, " (FILE) " );
							break;

						// Unknown codes are stored as strings under the key and again under key
						// plus _UNMATCHED, and a warning with the code and raw name is logged for
						// every row.
						default:
							m.put( finalColumnName, rs.getString( i ) );
							m.put( finalColumnName+"_UNMATCHED", rs.getString( i ) );
							LOG.log( Level.WARNING, () -> "UNMATCHED COLUMN TYPE: " + columnType + " - " + columnName );
					}
				}
				catch ( Exception e ) {
					// Logged and replaced by the marker; the loop goes on with the next column, so
					// one failing column does not drop the row.
					LOG.log( Level.SEVERE, "Fetching db fields", e );
					m.put( finalColumnName, LOG_CONVERT_PREFIX + rsmd.getColumnTypeName( i ));
				}
			}
			metaExtracted = true;
			resultList.add(m);
		}

	}

	public void cleanup()
	{
		// Closes only the result set, not the statement or connection that produced it. Errors are
		// logged, not thrown.
		if (rs != null) {
			try {
				rs.close();
			} catch ( SQLException ex ) {
				LOG.log( Level.SEVERE, ": Closing ResultSet failed.", ex );
			} catch (Exception e) {
				LOG.log( Level.SEVERE, ": Something else....", e );
			}
		}
	}

	private void addColumnMeta( String columnName, ResultSetMetaData rsmd, int i )
	{
		// If any getter throws, the map keeps the entries put before the failure and is still
		// stored under the column key.
		final Map<String, Object> columnMeta = new HashMap<>();
		try {
			columnMeta.put( "type", rsmd.getColumnType( i ) );
			columnMeta.put( "typeName", rsmd.getColumnTypeName( i ) );
			columnMeta.put( "label", rsmd.getColumnLabel( i ) );
			columnMeta.put( "catalogName", rsmd.getCatalogName( i ) );
			columnMeta.put( "displaySize",rsmd.getColumnDisplaySize( i ) );
			columnMeta.put( "precision", rsmd.getPrecision( i ) );
			columnMeta.put( "schemaName", rsmd.getSchemaName( i ) );
			columnMeta.put( "autoIncrement", rsmd.isAutoIncrement( i ) );
			columnMeta.put( "caseSensitive", rsmd.isCaseSensitive( i ) );
			columnMeta.put( "currency", rsmd.isCurrency( i ) );
			columnMeta.put( "searchable", rsmd.isSearchable( i ) );
			columnMeta.put( "nullable", rsmd.isNullable( i ) );
			columnMeta.put( "readOnly", rsmd.isReadOnly( i ) );
		} catch (Exception e) {
			LOG.log( Level.SEVERE, e, () -> "Column Meta Extraction failed : " + columnName );
		}
		metaColumnMap.put( columnName, columnMeta );
	}

	public List<Map<String, Object>> getResultList() { return resultList; }
	public Map<String, Object> getMetaColumnMap() { return metaColumnMap; }
}
