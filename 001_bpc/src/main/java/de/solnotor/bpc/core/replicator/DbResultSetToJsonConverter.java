/*
 * Turns the current row of a JDBC ResultSet into one finished OpenSearch JSON object.
 * resultToJsonObject walks the columns in metadata order. For each column it maps the name to a
 * field name, picks a calendar for date and time reads, and writes the value under a rule chosen
 * by the column's JDBC type code. For most types it then calls appendLookupData, which adds the
 * fields of the lookup join keyed on that column, if there is one. When a VAM XML processor is
 * present, some XML columns are expanded by it instead, and the flat attribute columns are left
 * out.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;
import de.solnotor.bpc.util.StreamUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import javax.xml.transform.dom.DOMSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * Holds no per-row state, so one instance can convert any number of rows one after another; every
 * call builds a fresh builder.
 */
public class DbResultSetToJsonConverter {
    private static final Logger LOGGER = LogManager.getLogger(DbResultSetToJsonConverter.class);
    /**
     * Passed on to date formatting, lookup joins and the XML processor.
     */
    private final OpenSearchService oss;
    /**
     * Maps database column names, including the keys of lookup data, to OpenSearch field names.
     */
    private final DbColumnNamesToOpenSearchFieldNamesConverter dbColumnNamesToOpenSearchFieldNamesConverter;
    private final LookupJoins lookupJoins;
    /**
     * May be null; when it is, the XML column rules are skipped and such columns go through the
     * type switch like any other.
     */
    private final VamSpecificXmlTypeProcessor vamSpecificXmlTypeProcessor;

    public DbResultSetToJsonConverter(OpenSearchService oss, DbColumnNamesToOpenSearchFieldNamesConverter dbColumnNamesToOpenSearchFieldNamesConverter, LookupJoins lookupJoins, VamSpecificXmlTypeProcessor vamSpecificXmlTypeProcessor) {
        this.oss = oss;
        this.dbColumnNamesToOpenSearchFieldNamesConverter = dbColumnNamesToOpenSearchFieldNamesConverter;
        this.lookupJoins = lookupJoins;
        this.vamSpecificXmlTypeProcessor = vamSpecificXmlTypeProcessor;
    }

    /**
     * Picks the last-update calendar only when the column name matches lastUpdateColumnName
     * ignoring case and that calendar is not null, else the date-field calendar, which may itself
     * be null. For example, column "LAST_UPD" with lastUpdateColumnName "last_upd" and a null
     * last-update calendar falls back to the date-field calendar. A null lastUpdateColumnName
     * never matches, because equalsIgnoreCase(null) is false.
     */
    private Calendar evaluateTimeZoneCalendarToUse(String dbColumnName, Calendar dateFieldColumnsTimeZoneCalendar,
                                                   String lastUpdateColumnName, Calendar lastUpdateColumnTimeZoneCalendar) {
        Calendar result = null;
        if (dbColumnName.equalsIgnoreCase(lastUpdateColumnName)) {
            result = lastUpdateColumnTimeZoneCalendar;
        }
        if (result == null) {
            result = dateFieldColumnsTimeZoneCalendar;
        }

        return result;
    }

    /**
     * Reads only the row the cursor is on, so the caller must already have moved it there, for
     * example with next(). Values are fetched by column name, except for the extra text check in
     * the NUMERIC branch, which uses the index. SQL and IO failures from the driver or the builder
     * propagate, and the half-built object is dropped.
     */
    public XContentBuilder resultToJsonObject(ResultSet rs, boolean syncFiles, boolean unzipSyncedFiles,
                                              Calendar dateFieldColumnsTimeZoneCalendar,
                                              String lastUpdateColumnName, Calendar lastUpdateColumnTimeZoneCalendar) throws IOException, SQLException, OpenSearchRelatedException {
        // The object opened here is closed by the endObject call after the loop; every field is
        // written between the two.
        XContentBuilder jsonObject = XContentFactory
                .jsonBuilder()
                .startObject();

        ResultSetMetaData rsmd = rs.getMetaData();
        final int colCount = rsmd.getColumnCount();

        // JDBC column indexes start at 1, so the loop runs from 1 to colCount inclusive.
        for (int i = 1; i <= colCount; i++) {
            String dbColumnName = rsmd.getColumnName(i);
            // Chosen per column, so only the last-update column can be read in its own time zone
            // while all other date columns share the other calendar.
            Calendar calToUse = evaluateTimeZoneCalendarToUse(dbColumnName,
                    dateFieldColumnsTimeZoneCalendar, lastUpdateColumnName, lastUpdateColumnTimeZoneCalendar);
            int dbColumnType = rsmd.getColumnType(i);
            String openSearchFieldName = this.dbColumnNamesToOpenSearchFieldNamesConverter.convert(dbColumnName);

            if (vamSpecificXmlTypeProcessor != null) {  // transform VAM-specific XML structures
                // Order matters: a column such as "VERSIONEDATTRIBUTES_PROPERTIES" ends with
                // "_PROPERTIES" and is expanded here, before the prefix rule below could skip it.
                // A null XML value adds nothing.
                if (dbColumnName.equals("VERSIONEDATTRIBUTES") || dbColumnName.endsWith("_PROPERTIES")) {
                    SQLXML xml = rs.getSQLXML(dbColumnName);
                    if (xml != null) {
                        DOMSource columnValue = xml.getSource(DOMSource.class);
                        vamSpecificXmlTypeProcessor.appendVAMAttributes(oss, jsonObject, lookupJoins, columnValue);
                    }
                    // Skips the type switch, so the expanded column never also appears as a raw
                    // field.
                    continue;
                } else if (dbColumnName.startsWith("VERSIONEDATTRIBUTES") || dbColumnName.equals("UNVERSIONEDATTRIBUTES")) {
                    // skip the XML flat attribute columns
                    continue;
                }
            }

            // Negative codes are vendor-specific types; the standard codes follow.
            switch (dbColumnType) { // see java.sql.Types for additional information
                case -102: // Oracle TIMESTAMP WITH LOCAL TIME ZONE
                case -101: // Oracle TIMESTAMP WITH TIME ZONE
                // All three codes share this branch. A value is written only when its runtime
                // class is one of the three listed names; a SQL NULL writes no field at all, and
                // another class is only logged.
                case -100: {
                    Object object = rs.getObject(dbColumnName);
                    // The class is compared by name as a string, so this compiles without the
                    // driver's classes on the classpath.
                    if (object != null && Arrays.asList("oracle.sql.TIMESTAMPNS", "oracle.sql.TIMESTAMPTZ", "oracle.sql.TIMESTAMPLTZ").contains(object.getClass().getName())) { // Oracle-specific types only
                        // With a calendar, the driver builds the Timestamp in that calendar's
                        // zone; without one, it uses its default.
                        Timestamp timestampValue = calToUse != null ? rs.getTimestamp(dbColumnName, calToUse) : rs.getTimestamp(dbColumnName);
                        jsonObject.timeField(openSearchFieldName, oss.formatForOpenSearch(timestampValue));
                        appendLookupData(oss, jsonObject, lookupJoins, dbColumnName, timestampValue, dbColumnNamesToOpenSearchFieldNamesConverter);
                    } else {
                        if (object != null) {
                            LOGGER.error("Unhandled JDBC type class found for column '{}' with the type '{}': {}",
                                    dbColumnName, dbColumnType, object.getClass().getName());
                        }
                    }
                    break;
                }
                // Same rules as the branch above, for a single driver class name.
                case -155: { // Microsoft SQL Server DATETIMEOFFSET
                    Object object = rs.getObject(dbColumnName);
                    if (object != null && Arrays.asList("microsoft.sql.DateTimeOffset").contains(object.getClass().getName())) { // Microsoft SQL Server-specific type only
                        Timestamp timestampValue = calToUse != null ? rs.getTimestamp(dbColumnName, calToUse) : rs.getTimestamp(dbColumnName);
                        jsonObject.timeField(openSearchFieldName, oss.formatForOpenSearch(timestampValue));
                        appendLookupData(oss, jsonObject, lookupJoins, dbColumnName, timestampValue, dbColumnNamesToOpenSearchFieldNamesConverter);
                    } else {
                        if (object != null) {
                            LOGGER.error("Unhandled JDBC type class found for column '{}' with the type '{}': {}",
                                    dbColumnName, dbColumnType, object.getClass().getName());
                        }
                    }
                    break;
                }
                // The date is read with the chosen calendar, formatted by the service and written
                // as a time field.
                case Types.DATE: {
                    Date dateValue = calToUse != null ? rs.getDate(dbColumnName, calToUse) : rs.getDate(dbColumnName);
                    jsonObject.timeField(openSearchFieldName, oss.formatForOpenSearch(dateValue));
                    appendLookupData(oss, jsonObject, lookupJoins, dbColumnName, dateValue, dbColumnNamesToOpenSearchFieldNamesConverter);
                    break;
                }
                case Types.TIMESTAMP: {
                    Timestamp timestampValue = calToUse != null ? rs.getTimestamp(dbColumnName, calToUse) : rs.getTimestamp(dbColumnName);
                    jsonObject.timeField(openSearchFieldName, oss.formatForOpenSearch(timestampValue));
                    appendLookupData(oss, jsonObject, lookupJoins, dbColumnName, timestampValue, dbColumnNamesToOpenSearchFieldNamesConverter);
                    break;
                }
                case Types.BINARY:
                case Types.VARBINARY: {
                    // Binary content is written only when file syncing is on; a null or
                    // zero-length array writes no field.
                    if (syncFiles) {
                        byte[] binaryData = rs.getBytes(dbColumnName);
                        if (binaryData != null && binaryData.length > 0) {
                            jsonObject.field(openSearchFieldName, binaryData);
                        }
                    }
                    break;
                }
                case Types.LONGVARBINARY: {
                    if (syncFiles) {
                        // The column is read once, and both the gzip check and the unzipping
                        // work on that same data.
                        byte[] binaryData = rs.getBytes(dbColumnName);
                        // Each call gets its own stream over the same array, so any bytes read by
                        // the gzip check cannot shift where unzip starts. If unzipping is off or
                        // the data is not gzipped, the raw bytes are written, provided they are
                        // not empty.
                        if (unzipSyncedFiles && binaryData != null && StreamUtil.isGZipped(new ByteArrayInputStream(binaryData))) {
                            jsonObject.field(openSearchFieldName, StreamUtil.unzip(new ByteArrayInputStream(binaryData)));
                        } else {
                            if (binaryData != null && binaryData.length > 0) {
                                jsonObject.field(openSearchFieldName, binaryData);
                            }
                        }
                    }
                    break;
                }
                case Types.BLOB: {
                    if (syncFiles) {
                        Blob blob = rs.getBlob(dbColumnName);
                        if (blob != null) {
                            byte[] binaryData;

                            // Unzipped and plain content are both handed over as raw bytes.
                            // Blob.getBytes positions start at 1, not 0.
                            if (unzipSyncedFiles && StreamUtil.isGZipped(blob.getBinaryStream())) {
                                // A second binary stream is requested so that unzipping starts
                                // from the beginning of the blob.
                                binaryData = StreamUtil.unzip(blob.getBinaryStream());
                            } else {
                                binaryData = blob.getBytes(1, (int) blob.length());
                            }
                            // Unlike the BINARY branch, a non-null blob is written even when it is
                            // empty.
                            jsonObject.field(openSearchFieldName, binaryData);
                        }
                    }
                    break;
                }
                case Types.CLOB: {
                    Clob clob = rs.getClob(dbColumnName);
                    if (clob != null) {
                        // The whole CLOB is read into memory as one string.
                        String clobValue = StreamUtil.characterStreamAsString(clob.getCharacterStream());
                        jsonObject.field(openSearchFieldName, clobValue);
                        appendLookupData(oss, jsonObject, lookupJoins, dbColumnName, clobValue, dbColumnNamesToOpenSearchFieldNamesConverter);
                    }
                    break;
                }
                case Types.SQLXML: {
                    SQLXML sqlXml = rs.getSQLXML(dbColumnName);
                    if (sqlXml != null) {
                        // The XML is written as its serialized text; only the VAM rule above
                        // expands XML into fields.
                        String xmlValue = sqlXml.getString();
                        jsonObject.field(openSearchFieldName, xmlValue);
                        appendLookupData(oss, jsonObject, lookupJoins, dbColumnName, xmlValue, dbColumnNamesToOpenSearchFieldNamesConverter);
                    }
                    break;
                }
                // Array contents are passed on as they are, and no lookup data is appended for them.
                case Types.ARRAY: {
                    Array arrayValue = rs.getArray(dbColumnName);
                    // A SQL NULL array is written as an explicit null field.
                    jsonObject.field(openSearchFieldName, arrayValue == null ? null : arrayValue.getArray());
                    break;
                }
                case Types.CHAR:
                case Types.LONGVARCHAR:
                case Types.VARCHAR: {
                    String charValue = rs.getString(dbColumnName);
                    // An empty string is turned into null, so "" and NULL both give a null field,
                    // and neither adds lookup data.
                    charValue = StringUtil.isNullOrEmpty(charValue) ? null : charValue;
                    jsonObject.field(openSearchFieldName, charValue);
                    appendLookupData(oss, jsonObject, lookupJoins, dbColumnName, charValue, dbColumnNamesToOpenSearchFieldNamesConverter);
                    break;
                }
                case Types.NCHAR:
                case Types.LONGNVARCHAR:
                case Types.NVARCHAR: {
                    String ncharValue = rs.getNString(dbColumnName);
                    ncharValue = StringUtil.isNullOrEmpty(ncharValue) ? null : ncharValue;
                    jsonObject.field(openSearchFieldName, ncharValue);
                    appendLookupData(oss, jsonObject, lookupJoins, dbColumnName, ncharValue, dbColumnNamesToOpenSearchFieldNamesConverter);
                    break;
                }
                case Types.NUMERIC:
                case Types.DECIMAL: {
                    BigDecimal bd = rs.getBigDecimal(dbColumnName);
                    // Scale 0 or above covers both whole and fractional values: 123 becomes a
                    // long, while 42.5 makes longValueExact throw and is written as the double
                    // 42.5. Values beyond the long range also throw and become doubles. A null
                    // value or a negative scale, such as 1E+3, skips this block.
                    if (bd != null && bd.scale() >= 0) {    // Integer or Long
                        long longValue;
                        try {
                            longValue = bd.longValueExact();
                            // The driver's own text must match exactly. For 42.00, longValueExact
                            // gives 42, but if the driver's text is "42.00" the strings differ and
                            // the double 42.0 is written.
                            if (Long.toString(longValue).equals(rs.getString(i))) { // Long
                                jsonObject.field(openSearchFieldName, longValue);
                                appendLookupData(oss, jsonObject, lookupJoins, dbColumnName, longValue, dbColumnNamesToOpenSearchFieldNamesConverter);
                                break;
                            } else { // e.g., 42.00000000001
                                double doubleValue = bd.doubleValue();
                                jsonObject.field(openSearchFieldName, doubleValue);
                                appendLookupData(oss, jsonObject, lookupJoins, dbColumnName, doubleValue, dbColumnNamesToOpenSearchFieldNamesConverter);
                                break;
                            }
                        } catch (ArithmeticException e) {
                            double doubleValue = bd.doubleValue();
                            jsonObject.field(openSearchFieldName, doubleValue);
                            appendLookupData(oss, jsonObject, lookupJoins, dbColumnName, doubleValue, dbColumnNamesToOpenSearchFieldNamesConverter);
                            break;
                        }
                    }

                    // Reached only for a null value or a negative scale; the raw object is written
                    // and no lookup data is appended.
                    Object objectValue = rs.getObject(dbColumnName);
                    jsonObject.field(openSearchFieldName, objectValue); // Double or regular type
                    break;
                }
                case Types.TINYINT:
                case Types.SMALLINT:
                case Types.INTEGER: {
                    // getInt returns 0 for SQL NULL, so wasNull is what tells a real 0 from a
                    // missing value. The cast picks the boxed overload so that an explicit null is
                    // written.
                    int intValue = rs.getInt(dbColumnName);
                    if (rs.wasNull()) {
                        jsonObject.field(openSearchFieldName, (Integer) null);
                        break;
                    }
                    jsonObject.field(openSearchFieldName, intValue);
                    appendLookupData(oss, jsonObject, lookupJoins, dbColumnName, intValue, dbColumnNamesToOpenSearchFieldNamesConverter);
                    break;
                }
                case Types.BIGINT: {
                    // Same NULL handling as the integer branch, using getLong.
                    long bigintValue = rs.getLong(dbColumnName);
                    if (rs.wasNull()) {
                        jsonObject.field(openSearchFieldName, (Long) null);
                        break;
                    }
                    jsonObject.field(openSearchFieldName, bigintValue);
                    appendLookupData(oss, jsonObject, lookupJoins, dbColumnName, bigintValue, dbColumnNamesToOpenSearchFieldNamesConverter);
                    break;
                }
                case Types.FLOAT: // real numbers
                case Types.DOUBLE: { // real numbers
                    // getDouble returns 0.0 for SQL NULL, hence the wasNull check before writing.
                    double doubleValue = rs.getDouble(dbColumnName);
                    if (rs.wasNull()) {
                        jsonObject.field(openSearchFieldName, (Double) null);
                        break;
                    }
                    jsonObject.field(openSearchFieldName, doubleValue);
                    appendLookupData(oss, jsonObject, lookupJoins, dbColumnName, doubleValue, dbColumnNamesToOpenSearchFieldNamesConverter);
                    break;
                }
                case Types.REAL: {
                    // REAL is kept as a float rather than widened to a double.
                    float realValue = rs.getFloat(dbColumnName);
                    if (rs.wasNull()) {
                        jsonObject.field(openSearchFieldName, (Float) null);
                        break;
                    }
                    jsonObject.field(openSearchFieldName, realValue);
                    appendLookupData(oss, jsonObject, lookupJoins, dbColumnName, realValue, dbColumnNamesToOpenSearchFieldNamesConverter);
                    break;
                }
                case Types.TIME: {
                    Time timeObject = rs.getTime(dbColumnName);
                    // The time is written as its toString text and read without a calendar, unlike
                    // the DATE and TIMESTAMP branches.
                    String timeValue = timeObject == null ? null : timeObject.toString();
                    jsonObject.field(openSearchFieldName, timeValue);
                    appendLookupData(oss, jsonObject, lookupJoins, dbColumnName, timeValue, dbColumnNamesToOpenSearchFieldNamesConverter);
                    break;
                }
                case Types.ROWID: { // String value. For example: AAAEUkAAEAAAAEZAAC
                    Object object = rs.getObject(dbColumnName);
                    // Only the listed class name is written, as its string form; a NULL writes no
                    // field.
                    if (object != null && Arrays.asList("oracle.sql.ROWID").contains(object.getClass().getName())) { // Oracle-specific type only
                        String rowidValue = object.toString(); // oracle.sql.ROWID
                        jsonObject.field(openSearchFieldName, rowidValue);
                        appendLookupData(oss, jsonObject, lookupJoins, dbColumnName, rowidValue, dbColumnNamesToOpenSearchFieldNamesConverter);
                    } else {
                        if (object != null) {
                            LOGGER.error("Unhandled JDBC type class found for column '{}' with the type '{}': {}",
                                    dbColumnName, dbColumnType, object.getClass().getName());
                        }
                    }
                    break;
                }
                case Types.BOOLEAN:
                case Types.BIT: {
                    // getBoolean returns false for SQL NULL, so wasNull decides between false and
                    // null.
                    boolean booleanValue = rs.getBoolean(dbColumnName);
                    if (rs.wasNull()) {
                        jsonObject.field(openSearchFieldName, (Boolean) null);
                        break;
                    }
                    jsonObject.field(openSearchFieldName, booleanValue);
                    appendLookupData(oss, jsonObject, lookupJoins, dbColumnName, booleanValue, dbColumnNamesToOpenSearchFieldNamesConverter);
                    break;
                }
                case Types.NULL:
                case Types.OTHER:
                case Types.JAVA_OBJECT:
                case Types.DATALINK:
                case Types.NCLOB:
                // Catches the listed codes and any code not handled above; the driver's object is
                // written as the builder accepts it, and lookup data is still appended.
                default: {
                    Object defaultValue = rs.getObject(dbColumnName);
                    jsonObject.field(openSearchFieldName, defaultValue);
                    appendLookupData(oss, jsonObject, lookupJoins, dbColumnName, defaultValue, dbColumnNamesToOpenSearchFieldNamesConverter);
                    break;
                }
            }
        }

        jsonObject.endObject(); // done
        return jsonObject;
    }

    /**
     * Does nothing when the value is null or the column is not a lookup join key. Otherwise it
     * asks that join for its data, which maps already-prefixed names to values. Each name goes
     * through the same name converter as ordinary columns, so lookup fields follow the same naming
     * as the row's own fields.
     */
    public static void appendLookupData(OpenSearchService oss, XContentBuilder jsonObject, LookupJoins lookupJoins, String columnName,
                                        Object columnValue,
                                        DbColumnNamesToOpenSearchFieldNamesConverter dbColumnNamesToOpenSearchFieldNamesConverter) throws IOException, OpenSearchRelatedException {
        // The join is looked up by the raw database column name, not by the converted field name.
        if (columnValue != null && lookupJoins.isLookupJoinKeyField(columnName)) {
            Map<String, Object> alreadyPrefixedLookupData = lookupJoins.getLookupJoinByKeyField(columnName).getAlreadyPrefixedLookupData(oss, columnValue);
            for (Map.Entry<String, Object> alreadyPrefixedLookupDataEntry : alreadyPrefixedLookupData.entrySet()) {
                String fieldName = dbColumnNamesToOpenSearchFieldNamesConverter.convert(alreadyPrefixedLookupDataEntry.getKey());
                Object fieldValue = alreadyPrefixedLookupDataEntry.getValue();
                // java.sql.Date and Timestamp are checked before java.util.Date because both
                // extend it, so the more specific formatting overload is chosen for them.
                if (fieldValue instanceof Date) {
                    jsonObject.timeField(fieldName, oss.formatForOpenSearch((Date) fieldValue));
                } else if (fieldValue instanceof Timestamp) {
                    jsonObject.timeField(fieldName, oss.formatForOpenSearch((Timestamp) fieldValue));
                } else if (fieldValue instanceof java.util.Date) {
                    jsonObject.timeField(fieldName, oss.formatForOpenSearch((java.util.Date) fieldValue));
                } else {
                    // Any other value, including null or nested data, is written as is.
                    jsonObject.field(fieldName, fieldValue);
                }
            }
        }
    }
}
