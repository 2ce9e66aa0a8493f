/*
 * Streams an OpenSearch scrolled search result to an output stream as CSV text: a header row of
 * export column names, then one row per hit with the columns in the same order. Each non-null
 * value first passes through the inherited renderer/formatter. It is then formatted by its mapped
 * OpenSearch type: dates and numbers use an optional per-column pattern from the column config,
 * and everything else uses plain toString. The exporter follows scroll IDs until a page comes back
 * empty or the row limit is reached. Separator, escaping convention and header choice are read at
 * write time, so set them before calling writeSearchResponseToOutputStream.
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchScrollRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.cluster.metadata.MappingMetadata;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.search.SearchHit;

public class MonitorDataCsvExporter extends MonitorDataExporter {

    private final static Logger LOGGER = LogManager.getLogger(MonitorDataCsvExporter.class);

    /**
     * Values for formattingConvention. Any value other than EXCEL_STYLE_ESCAPING selects the Unix
     * branch in escapeEmbeddedCharacters.
     */
    public final static int EXCEL_STYLE_ESCAPING = 0;
    public final static int UNIX_STYLE_ESCAPING = 1;

    /**
     * Column config setting holding the export pattern. The same setting is read as a
     * SimpleDateFormat pattern for date columns and as a DecimalFormat pattern for numeric
     * columns.
     */
    public static final String MONITOR_COLUMN_CONFIG_IDENTIFIER_CSV_EXPORT_FORMAT = "formatCsvExport";
    /**
     * Optional BCP 47 language tag, for example de-DE, choosing the locale whose symbols the
     * number pattern uses.
     */
    public static final String MONITOR_COLUMN_CONFIG_IDENTIFIER_CSV_EXPORT_LANGUAGE_TAG = "languageTagCsvExport";

    private boolean useCustomColumnHeaders = true;
    private int formattingConvention = EXCEL_STYLE_ESCAPING;
    private String columnSeparator = ";";
    /**
     * Null means every format keeps the JVM default time zone.
     */
    private TimeZone timeZone;
    private SimpleDateFormat defaultDateFormat;
    /**
     * Keyed by pattern string (plus language tag for numbers), not by column. SimpleDateFormat and NumberFormat are not
     * thread-safe, so one exporter must not write from several threads at once.
     */
    private HashMap<String, SimpleDateFormat> dateFormatsCache;
    private HashMap<String, NumberFormat> numberFormatsCache;

    public MonitorDataCsvExporter(ModuleInstance mi, MappingMetadata mappingMetaData, List<String> inclOnlyThisColumns, boolean inclHidden, String timeZoneId, Map<String, Object> translationsForBpcLanguage) throws IOException  {
        super(mi, mappingMetaData, inclOnlyThisColumns, inclHidden, translationsForBpcLanguage);

        // TimeZone.getTimeZone returns GMT for an ID it does not recognize, so an unrecognized ID
        // exports in GMT rather than failing.
        timeZone = timeZoneId != null ? TimeZone.getTimeZone(timeZoneId) : null;
        LOGGER.info("Using the time zone: {} (null = using the server time zone). Given timeZoneId: {}", timeZone, timeZoneId);

        // Used for date columns that have no pattern or an invalid one.
        defaultDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (timeZone != null) {
            defaultDateFormat.setTimeZone(timeZone);
        }
        dateFormatsCache = new HashMap<>();
        numberFormatsCache = new HashMap<>();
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
     * Returns null when the column has no pattern or the pattern is invalid, letting the caller
     * fall back to defaultDateFormat.
     */
    private SimpleDateFormat getDateFormat(String columnName) {
        String customDateFormat = getMonitorColumnConfigStringSetting(columnName, MONITOR_COLUMN_CONFIG_IDENTIFIER_CSV_EXPORT_FORMAT);
        if (customDateFormat != null) {
            try {
                // Formats are cached per pattern, so columns sharing a pattern share one instance.
                // An invalid pattern throws from the constructor before it is cached, so it is
                // retried and logged again for each row.
                SimpleDateFormat dateFormat = dateFormatsCache.get(customDateFormat);
                if (dateFormat == null) {
                    dateFormat = new SimpleDateFormat(customDateFormat);
                    if (timeZone != null) {
                        dateFormat.setTimeZone(timeZone);
                    }
                    dateFormatsCache.put(customDateFormat, dateFormat);
                }
                return dateFormat;
            } catch (Exception ex) {
                LOGGER.error("The CSV export date pattern '{}' for the the column '{}' is invalid (must be a Java SimpleDateFormat pattern).", customDateFormat, columnName, ex);
            }
        }
        return null;
    }

    /**
     * Returns null when no pattern is set or it cannot be applied. The caller then writes the
     * value's toString.
     */
    private NumberFormat getNumberFormat(String columnName) {
        String customNumberFormat = getMonitorColumnConfigStringSetting(columnName, MONITOR_COLUMN_CONFIG_IDENTIFIER_CSV_EXPORT_FORMAT);
        if (customNumberFormat != null) {
            try {
                String languageTag = getMonitorColumnConfigStringSetting(columnName, MONITOR_COLUMN_CONFIG_IDENTIFIER_CSV_EXPORT_LANGUAGE_TAG);
                // The newline joins pattern and tag into one key. For example "#,##0.00" with
                // "de-DE" gives "#,##0.00\nde-DE", so the same pattern under different locales
                // gets separate formats.
                String cacheKey = languageTag != null ? customNumberFormat + "\n" + languageTag : customNumberFormat;
                NumberFormat numberFormat = numberFormatsCache.get(cacheKey);
                if (numberFormat == null) {
                    if (languageTag != null) {
                        numberFormat = NumberFormat.getNumberInstance(Locale.forLanguageTag(languageTag));
                    } else {
                        numberFormat = NumberFormat.getNumberInstance();
                    }
                    // Set the custom number pattern:
                    ((DecimalFormat) numberFormat).applyPattern(customNumberFormat);

                    numberFormatsCache.put(cacheKey, numberFormat);
                }
                return numberFormat;
            } catch (Exception ex) {
                LOGGER.error("The CSV export number pattern '{}' for the the column '{}' is invalid (must be a Java NumberFormat pattern).", customNumberFormat, columnName, ex);
            }
        }
        return null;
    }

    public void writeSearchResponseToOutputStream(RestHighLevelClient osClient, SearchResponse scrollResp, Integer limit, OutputStream outputStream) throws IOException {
        LOGGER.info("writeSearchResponseToOutputStream");

        // Fixes the column list and order used for both the header and every row.
        ArrayList<MonitorDataExportColumn> monitorDataExportColumns = getMonitorDataExportColumns(useCustomColumnHeaders);

        // Closing the writer also closes outputStream. The OutputStreamWriter uses the platform
        // default charset.
        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outputStream))) {
            int maxColumns = monitorDataExportColumns.size();
            int colIdx = 0;
            for(MonitorDataExportColumn monitorDataExportColumn : monitorDataExportColumns) {
                String outValue = monitorDataExportColumn.columnNameForExport();
                if (outValue != null) {
                    bw.write(escapeEmbeddedCharacters(outValue));
                }
                // A separator goes only between columns, so three columns yield two separators and
                // no trailing one. A null header still leaves its empty slot.
                if (colIdx < maxColumns - 1) {
                    bw.write(columnSeparator);
                }
                colIdx++;
            }
            bw.newLine();
            int rowIdx = 0;
            boolean done = false;
            while(!done){
                // The first page comes from the caller's response. Later pages come from the
                // scroll call at the end of each pass.
                for (SearchHit hit : scrollResp.getHits().getHits()) {
                    Map<String, Object> sourceValues = hit.getSourceAsMap();
                    colIdx = 0;
                    for(MonitorDataExportColumn monitorDataExportColumn : monitorDataExportColumns) {

                        String columnName = monitorDataExportColumn.columnName();
                        Object columnValue = sourceValues.get(columnName);
                        String outValue = null;

                        // A missing or null value writes an empty field, keeping the column
                        // positions aligned.
                        if (columnValue != null) {
                            String columnType = getOpenSearchColumnType(columnName);

                            // Rendering runs before type formatting, so a date or number column
                            // with a renderer may reach the type branches as a String.
                            if (monitorColumnRendererFormatter.shouldApplyRendererOrFormatter(columnName, columnValue)) {
                                columnValue = monitorColumnRendererFormatter.applyRendererOrFormatter(columnName, columnValue);
                            }

                            if ("date".equalsIgnoreCase(columnType)) {
                                // When getDateFromValue gives null, the value is written as its
                                // string form unchanged.
                                Date date = getDateFromValue(columnValue);
                                if (date != null) {
                                    SimpleDateFormat dateFormat = getDateFormat(columnName);
                                    outValue = dateFormat != null ? dateFormat.format(date) : defaultDateFormat.format(date);
                                } else {
                                    outValue = columnValue.toString();
                                }
                            } else if (Arrays.asList("long", "integer", "short", "byte", "double", "float", "half_float").contains(columnType)) {
                                NumberFormat numberFormat = getNumberFormat(columnName);
                                if (numberFormat != null) {
                                    try {
                                        // NumberFormat.format(Object) throws
                                        // IllegalArgumentException for a non-Number, for example a
                                        // value the renderer turned into a String. That case falls
                                        // back to toString.
                                        outValue = numberFormat.format(columnValue);
                                    } catch (IllegalArgumentException ex) {
                                        LOGGER.error("Could not format the value '{}' with the number pattern '{}'.", columnValue, numberFormat, ex);
                                        outValue = columnValue.toString();
                                    }
                                } else {
                                    outValue = columnValue.toString();
                                }

                            } else if ("scaled_float".equalsIgnoreCase(columnType)) {
                                getOpenSearchMappingScalingFactorConfig(columnName);
                                // Scaled floats get no pattern formatting. The value is written as
                                // its string form, with a warning logged for every such value.
                                LOGGER.warn("Formatting column '{}' of type '{}' and value class '{}' is not yet implemented.", columnName, columnType, columnValue.getClass().getName());
                                outValue = columnValue.toString();
                            } else {
                                // Use the default toString() from Java:
                                outValue = columnValue.toString();
                            }
                        }

                        if (outValue != null) {
                            bw.write(escapeEmbeddedCharacters(outValue));
                        }
                        if (colIdx < maxColumns - 1) {
                            bw.write(columnSeparator);
                        }
                        colIdx++;
                    }
                    bw.newLine();

                    rowIdx++;
                    // The limit is checked after the row is written, so a limit of 0 or less still
                    // exports one row. A null limit means no limit.
                    if(limit != null && rowIdx >= limit) {
                        LOGGER.info("Stop .... export limit of {} rows reached ({})", limit, rowIdx);
                        done = true;
                        break;
                    }

                    // Flushing every 5000 rows pushes output to the stream during long exports,
                    // not only when the buffer fills or the writer closes.
                    if (rowIdx % 5000 == 0) {
                        bw.flush();
                    }
                }
                if (!done) {
                    // The scroll context is kept alive for 600000 ms, ten minutes, between page
                    // requests. If the first page had no hits, one scroll request is still made
                    // before stopping.
                    scrollResp = osClient.scroll(new SearchScrollRequest(scrollResp.getScrollId()).scroll(new TimeValue(600000)), RequestOptions.DEFAULT);
                    //Break condition: No hits are returned
                    if (scrollResp.getHits().getHits().length == 0) {
                        LOGGER.info("Stop ... no more hits");
                        done = true;
                        break;
                    }
                }
            }
        }
    }

    /**
     * In Excel style, a field containing a quote has every quote doubled and is wrapped in quotes,
     * e.g. a"b becomes "a""b". A field with the separator or \n is only wrapped, e.g. a;b becomes
     * "a;b".
     */
    private String escapeEmbeddedCharacters(String field) {
        // Any other convention value uses Unix style, which prefixes each separator and each
        // newline with a backslash and never quotes, for example a;b becomes a\;b.
        if(formattingConvention == EXCEL_STYLE_ESCAPING) {
            StringBuffer buffer;
            //
            // Excel style escaping
            //

            // if there is a " anywhere in the field, we must escape the entire field
            if (field.contains("\"")) {
                // In the regex replacement string each \" is a literal quote, so every quote
                // becomes two.
                buffer = new StringBuffer(field.replaceAll("\"", "\\\"\\\""));

                // then escape the entire field with double quotes
                buffer.insert(0, "\"");
                buffer.append("\"");
            } else {
                // if there is a columnSeparator or a newline, wrap the field in double quotes
                buffer = new StringBuffer(field);

                // indexOf also works for multi-character separators. Fields containing a quote
                // were already wrapped above, so this branch only sees fields without quotes.
                if (buffer.indexOf(columnSeparator) > -1 || buffer.indexOf("\n") > -1) {
                    buffer.insert(0, "\"");
                    buffer.append("\"");
                }
            }

            return buffer.toString();
        } else {
            //
            //Unix style escaping
            //

            // look for columnSeparator and just escape the field (but not with a double quote)
            if (field.contains(columnSeparator))
                field = field.replace(columnSeparator, "\\" + columnSeparator);

            // look for a newline character and just escape the field (but not with a double quote)
            if (field.contains("\n"))
                field = field.replaceAll("\n", "\\\\\n");
            // Carriage returns get no special handling in either style; only the separator,
            // newline and, in Excel style, the quote are treated.
            return field;
        }
    }
}
