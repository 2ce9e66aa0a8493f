/*
 * Streams an OpenSearch scroll search as one JSON object holding "totalCount" and a "data" array,
 * with one object per hit keyed by the export header names. Each value first passes through the
 * renderer/formatter. Values of date-typed columns are then written as formatted local-time
 * strings unless UTC mode is set, in which case they stay as returned. The caller passes the first
 * scroll response; further pages are fetched with a ten-minute keep-alive until the row limit or
 * an empty page. The two flags are read when the write method starts, so set them before calling
 * it.
 */
package de.solnotor.bpc.module.monitor.resource;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.ModuleInstance;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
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

public class MonitorDataJsonExporter extends MonitorDataExporter
{
    private final static Logger LOGGER = LogManager.getLogger(MonitorDataJsonExporter.class);

    // Export settings
    // (applied after the render and format process)
    //  1) As column headers in the exported file the name of the column will be used (in the translated language (if it is set)) instead of the index name.
    //  2) The date is exported for local time (instead of ISO 8601 (UTC))
    public static final  String MONITOR_COLUMN_CONFIG_IDENTIFIER_JSON_EXPORT_FORMAT = "formatJsonExport";
    /**
     * Defaults: translated headers on, dates formatted in local time.
     */
    private  boolean useCustomColumnHeaders = true;
    private  boolean useUtcDateFormat;

    /**
     * TimeZone.getTimeZone returns GMT for an unrecognised ID rather than null, so null here only
     * results from a null timeZoneId.
     */
    private final TimeZone timeZone; // If null => the server timezone will be used
    private final  SimpleDateFormat defaultDateFormat;
    /**
     * Keyed by pattern string, so columns sharing a pattern share one formatter, which carries
     * this exporter's time zone.
     */
    private final HashMap<String, SimpleDateFormat> dateFormatsCache;


    public MonitorDataJsonExporter(ModuleInstance mi, MappingMetadata mappingMetaData, List<String> inclOnlyThisColumns,
            boolean inclHidden, String timeZoneId, Map<String, Object> translationsForBpcLanguage) throws IOException
    {
        super(mi, mappingMetaData, inclOnlyThisColumns,inclHidden, translationsForBpcLanguage);

        this.timeZone = timeZoneId != null ? TimeZone.getTimeZone(timeZoneId) : null;
        LOGGER.info("Using the time zone: {} (null = using the server time zone). Given timeZoneId: {}", this.timeZone, timeZoneId);

        this.defaultDateFormat =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (this.timeZone != null)
        {
            this.defaultDateFormat.setTimeZone(this.timeZone);
        }
        LOGGER.info("Using the time zone: {} (null = using the server time zone). Given timeZoneId: {}", this.timeZone, timeZoneId);

        this.dateFormatsCache = new HashMap<>();
    }


    public boolean isUseCustomColumnHeaders() {
        return useCustomColumnHeaders;
    }

    public void setUseCustomColumnHeaders(boolean useCustomColumnHeaders) {
        this.useCustomColumnHeaders = useCustomColumnHeaders;
    }

    public boolean isUseUtcDateFormat() {
        return useUtcDateFormat;
    }

    public void setUseUtcDateFormat(boolean useUtcDateFormat) {
        this.useUtcDateFormat = useUtcDateFormat;
    }



    /**
     * Returns null when the column has no "formatJsonExport" pattern or the pattern is rejected by
     * SimpleDateFormat. A rejected pattern is not cached, so it is retried and logged for each
     * value of that column.
     */
    private SimpleDateFormat getDateFormat(String columnName)
    {
        String customDateFormat = getMonitorColumnConfigStringSetting(columnName, MONITOR_COLUMN_CONFIG_IDENTIFIER_JSON_EXPORT_FORMAT);
        if (customDateFormat != null)
        {
            try {
                SimpleDateFormat dateFormat = this.dateFormatsCache.get(customDateFormat); // cached per pattern
                if (dateFormat == null)
                {
                    dateFormat = new SimpleDateFormat(customDateFormat);
                    if (this.timeZone != null)
                    {
                        dateFormat.setTimeZone(this.timeZone);
                    }
                    this.dateFormatsCache.put(customDateFormat, dateFormat);
                }
                return dateFormat;
            }
            catch (Exception exception)
            {
                LOGGER.error("The JSON export date pattern '{}' for the the column '{}' is invalid (must be a Java SimpleDateFormat pattern).", customDateFormat, columnName, exception);
                return null;
            }
        }
        return null;
      }

    /**
     * A null limit exports every hit. Closing the writer at the end of the try block also closes
     * outputStream.
     */
    public void writeSearchResponseToOutputStream(RestHighLevelClient osClient, SearchResponse scrollResp, Integer limit,
            OutputStream outputStream) throws IOException
    {
        LOGGER.info("writeSearchResponseToOutputStream");

        final ArrayList<MonitorDataExportColumn> monitorDataExportColumns = getMonitorDataExportColumns(useCustomColumnHeaders);

        final ObjectMapper mapper = new ObjectMapper();

        // Taken from the first response only and used both as the written count and to decide
        // where separating commas go.
        final long totalCount = scrollResp.getHits().getTotalHits().value;
        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)))
        {
            bw.write("{");
            bw.newLine();
            bw.write("\"totalCount\":");
            bw.write("" + totalCount);
            bw.write(",");
            bw.newLine();
            bw.write("\"data\":");
            bw.write("[");
            bw.newLine();
            // Counts rows across all scroll pages, not per page.
            int rowIdx = 0;
            boolean done = false;
            while (!done)
            {
                for (SearchHit hit : scrollResp.getHits().getHits())
                {
                    Map<String, Object> sourceValues = hit.getSourceAsMap();

                    Map<String, Object> jsonValues = new HashMap<>(); // Object values so numbers and dates keep their data types
                    // Two columns with the same export header write the same key, so the later
                    // column's value wins.
                    for (MonitorDataExportColumn monitorDataExportColumn : monitorDataExportColumns)
                    {
                        String columnName = monitorDataExportColumn.columnName();
                        String columnNameForExport = monitorDataExportColumn.columnNameForExport();
                        Object columnValue = sourceValues.get(columnName);
                        if (monitorColumnRendererFormatter.shouldApplyRendererOrFormatter(columnName, columnValue))
                        {
                            columnValue = monitorColumnRendererFormatter.applyRendererOrFormatter(columnName, columnValue);
                        }
                        // Only columns whose mapping type is "date" (any case) are reformatted;
                        // columns without a mapped type keep their value.
                        if (!useUtcDateFormat &&  columnValue != null && "date".equalsIgnoreCase(getOpenSearchColumnType(columnName)))
                        {
                            // export as local date
                            Date date = getDateFromValue(columnValue);
                            if (date != null)
                            {
                                SimpleDateFormat dateFormat = getDateFormat(columnName);
                                // A column without its own valid pattern uses "yyyy-MM-dd
                                // HH:mm:ss" in the exporter's zone.
                                String formattedDate = dateFormat != null ? dateFormat.format(date) : this.defaultDateFormat.format(date) ;
                                jsonValues.put(columnNameForExport, formattedDate);
                            }
                            else
                            {
                                // A value that cannot be read as a date is written unchanged.
                                jsonValues.put(columnNameForExport, columnValue);
                            }
                        }
                        else
                        {
                            jsonValues.put(columnNameForExport, columnValue);
                        }
                    }
                    bw.write(mapper.writeValueAsString(jsonValues));
                    rowIdx ++;
                    // Checked before the comma is written, so the last row gets none; with limit 3
                    // the loop stops right after the third object.
                    if (limit != null && rowIdx >= limit)
                    {
                        LOGGER.info("Stop .... export limit of {} rows reached ({})", limit, rowIdx);
                        done = true;
                        break;
                    }
                    // With totalCount 2, a comma follows row 1 but not row 2.
                    if (rowIdx < totalCount)
                    {
                        bw.write(",");
                        bw.newLine();
                    }

                    // Flushes the buffered output every 5000 rows so a long export reaches the
                    // stream in chunks.
                    if (rowIdx % 5000 == 0)
                    {
                        bw.flush();
                    }
                }

                if (!done)
                {
                    // next scroll chunk
                    SearchScrollRequest scrollRequest = new SearchScrollRequest(scrollResp.getScrollId());
                    scrollRequest.scroll(TimeValue.timeValueMinutes(10));
                    scrollResp = osClient.scroll(scrollRequest, RequestOptions.DEFAULT);
                    // The break leaves the while loop directly, so an empty page ends the export.
                    if (scrollResp.getHits().getHits().length == 0)
                    {
                        LOGGER.info("Stop ... no more hits");
                        done = true;
                        break;
                    }
                }
            }
            // Closes the data array and the outer object after the loop ends for either reason.
            bw.newLine();
            bw.write("]");
            bw.newLine();
            bw.write("}");
        }
    }
}
