/*
 * Streams the hits of an Elasticsearch scroll search as CSV text to an output stream.
 * writeSearchResponseToOutputStream writes a header row from the export columns, then pages
 * through the scroll. Dates and numbers are formatted per column with patterns read from the
 * column config, and each cell is escaped by the chosen convention. Date and number formats are
 * built on first use and cached in this exporter, so one instance serves one export at a time. The
 * scroll context is cleared and the writer closed even when writing fails.
 */
package de.solnotor.bpc.module.monitor.resource;

import de.solnotor.bpc.api.ModuleInstance;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.search.SearchHit;

public class MonitorDataCsvExporter extends MonitorDataExporter {

    private static final Logger LOG = Logger.getLogger(MonitorDataCsvExporter.class.getName());

    /**
     * Values for formattingConvention: Excel style wraps fields in quotes and doubles embedded
     * quotes, Unix style backslash-escapes separators and line feeds.
     */
    public static final int EXCEL_STYLE_ESCAPING = 0;
    public static final int UNIX_STYLE_ESCAPING = 1;

    /**
     * Keys in a column's config: the date or number pattern, and, for numbers, the language tag of
     * the locale.
     */
    public static final String MONITOR_COLUMN_CONFIG_IDENTIFIER_CSV_EXPORT_FORMAT = "formatCsvExport";
    public static final String MONITOR_COLUMN_CONFIG_IDENTIFIER_CSV_EXPORT_LANGUAGE_TAG = "languageTagCsvExport";

    //default settings
    private boolean useCustomColumnHeaders = true;
    private int formattingConvention = EXCEL_STYLE_ESCAPING;
    private String columnSeparator = ";";
    /**
     * Null means the formats keep the JVM default time zone.
     */
    private TimeZone timeZone;

    // Cached date and number formats
    private SimpleDateFormat defaultDateFormat;
    /**
     * Keyed by pattern string (number formats also by language tag), so columns with the same
     * settings share one instance. These formats
     * are not thread-safe, so one exporter must not serve parallel exports.
     */
    private HashMap<String, SimpleDateFormat> dateFormatsCache;
    private HashMap<String, NumberFormat> numberFormatsCache;

    public MonitorDataCsvExporter(ModuleInstance moduleInstance, MappingMetaData mappingMetaData, List<String> inclOnlyThisColumns, boolean inclHidden, String timeZoneId, Map<String, Object> translationsForBpcLanguage) throws IOException {
        super(moduleInstance, mappingMetaData, inclOnlyThisColumns, inclHidden, translationsForBpcLanguage);
        // TimeZone.getTimeZone maps an unknown id to GMT, so only a null id falls back to the
        // server zone.
        this.timeZone = (timeZoneId!=null) ? TimeZone.getTimeZone(timeZoneId) : null;

        LOG.info("Using the time zone: " + timeZone + " (null = using the server time zone). Given timeZoneId: " + timeZoneId);

        // Used for date columns that have no valid custom pattern.
        this.defaultDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (this.timeZone!=null) this.defaultDateFormat.setTimeZone(this.timeZone);
        this.dateFormatsCache = new HashMap<String, SimpleDateFormat>();
        this.numberFormatsCache = new HashMap<String, NumberFormat>();
    }

    public boolean isUseCustomColumnHeaders() {
        return useCustomColumnHeaders;
    }

    public void setUseCustomColumnHeaders(boolean useCustomColumnHeaders) {
        this.useCustomColumnHeaders = useCustomColumnHeaders;
    }

    public int getFormattingConvention() {
        return formattingConvention;
    }

    public void setFormattingConvention(int formattingConvention) {
        this.formattingConvention = formattingConvention;
    }

    public String getColumnSeparator() {
        return columnSeparator;
    }

    public void setColumnSeparator(String columnSeparator) {
        this.columnSeparator = columnSeparator;
    }

    /**
     * Returns the cached format for the column's pattern, or null when there is no pattern or it
     * is invalid, so the caller uses the default format. An invalid pattern is never cached, so it
     * is parsed and logged again on each call.
     */
    private SimpleDateFormat getDateFormat(String columnName) {
        String customDateFormat = getMonitorColumnConfigStringSetting(columnName, MONITOR_COLUMN_CONFIG_IDENTIFIER_CSV_EXPORT_FORMAT);
        if (customDateFormat!=null) {
            try {
                SimpleDateFormat dateFormat = dateFormatsCache.get(customDateFormat);
                if (dateFormat==null) {
                    dateFormat = new SimpleDateFormat(customDateFormat);
                    if (timeZone!=null) {
                        dateFormat.setTimeZone(timeZone);
                    }
                    dateFormatsCache.put(customDateFormat, dateFormat);
                }
                return dateFormat;
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "The CSV export date pattern '" + customDateFormat + "' for the the column '" + columnName + "' is invalid (must be a Java SimpleDateFormat pattern).", ex);
                return null;
            }
        }

        return null;
    }

    private NumberFormat getNumberFormat(String columnName) {
        String customNumberFormat = getMonitorColumnConfigStringSetting(columnName, MONITOR_COLUMN_CONFIG_IDENTIFIER_CSV_EXPORT_FORMAT);
        if (customNumberFormat!=null) {
            try {
                String languageTag = getMonitorColumnConfigStringSetting(columnName, MONITOR_COLUMN_CONFIG_IDENTIFIER_CSV_EXPORT_LANGUAGE_TAG);
                // Key example: tag de-DE and pattern #,##0.00 give 'de-DE|#,##0.00'; without a tag
                // the key starts with 'null|'.
                String cacheKey = languageTag + "|" + customNumberFormat;
                NumberFormat numberFormat = numberFormatsCache.get(cacheKey);
                if (numberFormat==null) {
                    if (languageTag!=null) {
                        numberFormat = NumberFormat.getNumberInstance(Locale.forLanguageTag(languageTag));
                    } else {
                        numberFormat = NumberFormat.getNumberInstance();
                    }
                    ((DecimalFormat)numberFormat).applyPattern(customNumberFormat);
                    numberFormatsCache.put(cacheKey, numberFormat);
                }
                return numberFormat;
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "The CSV export number pattern '" + customNumberFormat + "' for the the column '" + columnName + "' is invalid (must be a Java NumberFormat pattern).", ex);
                return null;
            }
        }

        return null;
    }

    /**
     * Writes the header, then one line per hit, starting with the hits already in scrollResp. It
     * stops when limit rows are written or a scroll page comes back empty; a null limit exports
     * all hits. Closing the writer also closes outputStream.
     */
    public void writeSearchResponseToOutputStream(RestHighLevelClient esClient, SearchResponse scrollResp, Integer limit, OutputStream outputStream) throws IOException {
        LOG.info("writeSearchResponseToOutputStream");

        ArrayList<MonitorDataExportColumn> monitorDataExportColumns = getMonitorDataExportColumns(useCustomColumnHeaders);
        // Without a charset argument, the writer encodes with the platform default charset.
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outputStream));

        try {
            //add header row (in the order of the export columns)
            int maxColumns = monitorDataExportColumns.size();

            int colIdx = 0;
            for (MonitorDataExportColumn monitorDataExportColumn : monitorDataExportColumns) {
                String outValue = monitorDataExportColumn.getColumnNameForExport();
                // A null header leaves the cell empty, but the separator is still written so the
                // columns stay aligned.
                if (outValue!=null) {
                    bw.write(this.escapeEmbeddedCharacters(outValue));
                }

                // No separator follows the last column, e.g. three columns give a;b;c.
                if (colIdx<(maxColumns-1)) {
                    bw.write(this.columnSeparator);
                }
                colIdx++;
            }
            bw.newLine();

            int rowIdx = 0;
            boolean done = false;
            while (! done) {
                for (SearchHit hit : scrollResp.getHits().getHits()) {
                    Map<String, Object> sourceValues = hit.getSourceAsMap();

                    colIdx = 0;
                    for (MonitorDataExportColumn monitorDataExportColumn : monitorDataExportColumns) {
                        String columnName = monitorDataExportColumn.getColumnName();

                        // A missing or null source value gives an empty cell.
                        Object columnValue = sourceValues.get(columnName);
                        String outValue = null;
                        if (columnValue!=null) {
                            String columnType = getElasticsearchColumnType(columnName);
                            if ("date".equalsIgnoreCase(columnType)) {
                                // A value that cannot be read as a date is written as is.
                                Date date = getDateFromValue(columnValue);
                                if (date!=null) {
                                    SimpleDateFormat dateFormat = getDateFormat(columnName);
                                    outValue = (dateFormat!=null) ? dateFormat.format(date) : defaultDateFormat.format(date);
                                } else {
                                    outValue = columnValue.toString();
                                }
                            } else if (Arrays.asList("long", "integer", "short", "byte", "double", "float", "half_float").contains(columnType)) {
                                NumberFormat numberFormat = getNumberFormat(columnName);
                                if (numberFormat!=null) {
                                    try {
                                        outValue = numberFormat.format(columnValue);
                                    } catch (IllegalArgumentException ex) {
                                        LOG.log(Level.SEVERE, "Could not format the value '" + columnValue + "' with the number pattern '" + numberFormat + "'.", ex);
                                        outValue = columnValue.toString();
                                    }
                                } else {
                                    outValue = columnValue.toString();
                                }
                            } else if (("scaled_float".equalsIgnoreCase(columnType))) {
                                // The scaling factor is read, but the value is written raw and a
                                // warning is logged for each such value.
                                String scalingFactor = getElasticsearchMappingFieldConfig(columnName).get("scaling_factor").toString();
                                //WITH CONSIDERING OF SCALING FACTOR
                                LOG.warning("Formatting column '" + columnName + "' of type '" + columnType + "' and value class '" + columnValue.getClass().getName() + "' is not yet implemented.");
                                outValue = columnValue.toString();
                            } else {
                                outValue = columnValue.toString();
                            }
                        }

                        if (outValue!=null) {
                            bw.write(escapeEmbeddedCharacters(outValue));
                        }

                        if (colIdx<(maxColumns-1)) {
                            bw.write(this.columnSeparator);
                        }
                        colIdx++;
                    }
                    bw.newLine();
                    // The limit is checked after the row is written, so the export stops right
                    // after the row numbered limit.
                    rowIdx++;

                    //check if limit is reached
                    if (limit!=null && rowIdx>=limit) {
                        LOG.info("Stop .... export limit of " + limit + " rows reached (" + rowIdx + ")");
                        done = true;
                        break;
                    }

                    // Flushing every 5000 rows passes data on to the stream during long exports.
                    if ((rowIdx%5000)==0) {
                        bw.flush(); //auto flush of the buffered writer
                    }
                }

                if (! done) {
                    // Each fetch keeps the scroll context alive for another 600000 ms, that is ten
                    // minutes.
                    scrollResp = esClient.scroll(new SearchScrollRequest(scrollResp.getScrollId()).scroll(new TimeValue(600000)), RequestOptions.DEFAULT);
                    if (scrollResp.getHits().getHits().length == 0) {
                        LOG.info("Stop ... no more hits");
                        done = true;
                        break;
                    }
                }
            }
        } finally {
            try {
                // Runs even after an error; a failure to clear the scroll is only logged, so the
                // writer is still closed.
                ClearScrollRequest clearScrollRequest = new ClearScrollRequest();
                clearScrollRequest.addScrollId(scrollResp.getScrollId());
                esClient.clearScroll(clearScrollRequest, RequestOptions.DEFAULT);
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Could not clear the scroll context.", ex);
            }
            bw.close();
        }
    }

    /**
     * Escapes the column separator, line breaks and quotes according to the formatting convention, e.g.
     * field7 "with different" quotes => "field7 ""with different"" quotes"
     * @param field
     * @return field value with escaped characters
     */
    private String escapeEmbeddedCharacters(String field) {
        //TODO: include sort of paranoid mode where everything is included in quotes if formattingConvention is EXCEL_STYLE_ESCAPING

        if (this.formattingConvention == EXCEL_STYLE_ESCAPING) {
            // Excel style: a field with a quote is always wrapped in quotes; otherwise it is
            // wrapped only if it holds the separator or a line feed, e.g. a;b becomes "a;b" while
            // ab stays as is.
            StringBuffer buffer;
            if (field.contains("\"")) {
                // In the regex replacement the escaped quotes stand for literal quotes, so each
                // quote becomes two quotes.
                buffer = new StringBuffer(field.replaceAll("\"", "\\\"\\\""));
                buffer.insert(0, "\"");
                buffer.append("\"");
            } else {
                buffer = new StringBuffer(field);
                if (buffer.indexOf(this.columnSeparator) > -1 || buffer.indexOf("\n") > - 1) {
                    buffer.insert(0, "\"");
                    buffer.append("\"");
                }
            }
            return buffer.toString();
        } else {
            // Unix style never adds quotes; with separator ';' the field a;b becomes a\;b.
            if (field.contains(this.columnSeparator)) {
                field = field.replace(this.columnSeparator, "\\" + this.columnSeparator);
            }
            if (field.contains("\n")) {
                // A line feed becomes a backslash followed by that line feed.
                field = field.replaceAll("\n", "\\\\\n"); //"four backslash" are internally converted to "two backslash"
            }
            return field;
        }
    }
}
