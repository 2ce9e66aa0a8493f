/*
 * Turns OpenSearch scroll results into a single-sheet XLSX workbook and writes it to a stream.
 * writeSearchResponseToOutputStream writes a bold grey header row from the export columns, then
 * one row per hit, and fetches further pages by scrolling until a page is empty or the row limit
 * is reached. For each non-null value, setValueToCell chooses the Excel cell type from the
 * column's mapped OpenSearch type. Number and date styles come from the column's
 * "formatXlsxExport" setting and are cached by format string. Set the two flags before exporting;
 * a second export on the same instance fails, because POI rejects a second sheet with the same
 * name.
 */
package de.solnotor.bpc.module.monitor.resource;

import de.solnotor.bpc.api.ModuleInstance;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchScrollRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.cluster.metadata.MappingMetadata;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.search.SearchHit;

public class MonitorDataXlsxExporter extends MonitorDataExporter {

    private final static Logger LOGGER = LogManager.getLogger(MonitorDataXlsxExporter.class);

    /**
     * Column config key holding an Excel data format string that is used for both number and date
     * columns.
     */
    public final static String MONITOR_COLUMN_CONFIG_IDENTIFIER_XLSX_EXPORT_FORMAT = "formatXlsxExport";

    /**
     * Passed to getMonitorDataExportColumns, so it only has an effect if it is set before the
     * export starts.
     */
    private boolean useCustomColumnHeaders = true;
    /**
     * Off by default. When on, each column is sized after all rows are written, and that time
     * grows with the row count.
     */
    private boolean autoResizeColumns;

    /**
     * Every sheet and style belongs to this workbook. POI styles can't be moved to another
     * workbook, which is why the style fields live alongside it.
     */
    private final XSSFWorkbook wb = new XSSFWorkbook();
    /**
     * Field initializers run in declaration order, so wb already exists when this style is
     * created.
     */
    private final XSSFCellStyle defaultDateCellStyle = wb.createCellStyle();
    /**
     * Keyed by the format string rather than the column name, so all columns with the same format
     * share one style instead of getting one style per cell.
     */
    private final HashMap<String, XSSFCellStyle> cellStylesCache;

    public MonitorDataXlsxExporter(ModuleInstance mi, MappingMetadata mappingMetaData, List<String> inclOnlyThisColumns, boolean inclHidden, Map<String, Object> translationsForBpcLanguage) throws IOException {
        super(mi, mappingMetaData, inclOnlyThisColumns, inclHidden, translationsForBpcLanguage);
        // date format used for date columns without a custom export format
        defaultDateCellStyle.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("dd.mm.yyyy hh:mm:ss"));
        cellStylesCache = new HashMap<>();
    }

    public boolean isUseCustomColumnHeaders() {
        return useCustomColumnHeaders;
    }

    public void setUseCustomColumnHeaders(boolean useCustomColumnHeaders) {
        this.useCustomColumnHeaders = useCustomColumnHeaders;
    }

    public boolean isAutoResizeColumns() {
        return autoResizeColumns;
    }

    public void setAutoResizeColumns(boolean autoResizeColumns) {
        this.autoResizeColumns = autoResizeColumns;
    }

    /**
     * scrollResp must be the first page of a scroll search. limit counts data rows only; null
     * means no limit. For example, with limit 100 and pages of 30 hits, rows 1 to 100 are written
     * and the loop stops after the 10th hit of the fourth page. The stream is left open.
     */
    public void writeSearchResponseToOutputStream(RestHighLevelClient osClient, SearchResponse scrollResp, Integer limit, OutputStream outputStream) throws IOException {

        LOGGER.info("writeSearchResponseToOutputStream");

        List<MonitorDataExportColumn> monitorDataExportColumns = getMonitorDataExportColumns(useCustomColumnHeaders);
        XSSFSheet sheet = wb.createSheet("Monitor Export");

        XSSFFont headerCellFont = wb.createFont();
        headerCellFont.setBold(true);
        headerCellFont.setColor(new XSSFColor(Color.BLACK, null));
        XSSFCellStyle headerCellStyle = wb.createCellStyle();
        headerCellStyle.setAlignment(HorizontalAlignment.CENTER);
        headerCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        headerCellStyle.setFillForegroundColor(new XSSFColor(Color.LIGHT_GRAY, null));
        headerCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headerCellStyle.setFont(headerCellFont);

        // Row 0 is the header, so after each data row rowIdx equals the number of data rows
        // written.
        int rowIdx = 0;
        XSSFRow row = sheet.createRow(rowIdx);
        int headerCellIdx = 0;
        for (MonitorDataExportColumn monitorDataExportColumn : monitorDataExportColumns) {
            Cell cell = row.createCell(headerCellIdx);
            cell.setCellValue(monitorDataExportColumn.columnNameForExport());
            cell.setCellStyle(headerCellStyle);
            headerCellIdx++;
        }

        boolean done = false;
        while (!done) {
            // The first pass uses the hits already in the initial response; later passes use the
            // pages fetched below.
            for (SearchHit hit : scrollResp.getHits().getHits()) {

                rowIdx++;
                XSSFRow dataRow = sheet.createRow(rowIdx);

                Map<String, Object> sourceValues = hit.getSourceAsMap();
                int innerCellIdx = 0;
                for (MonitorDataExportColumn monitorDataExportColumn : monitorDataExportColumns) {

                    String columnName = monitorDataExportColumn.columnName();
                    // Missing keys and null values leave an empty cell. The cell is still created
                    // so that column positions stay aligned.
                    Object columnValue = sourceValues.get(columnName);

                    XSSFCell cell = dataRow.createCell(innerCellIdx);
                    if (columnValue != null) {
                        String columnType = getOpenSearchColumnType(columnName);
                        setValueToCell(cell, columnName, columnValue, columnType);
                    }

                    innerCellIdx++;
                }

                // The check runs after the row is written, so exactly limit rows are produced. A
                // limit of 0 or less still writes the first hit.
                if (limit != null && rowIdx >= limit) {
                    LOGGER.info("Stop .... export limit of {} rows reached ({})", limit, rowIdx);
                    done = true;
                    break;
                }
            }

            // Break condition: No hits are returned
            if (!done) {
                // Each call renews the scroll context for 600000 ms (10 minutes), using the id
                // from the latest page. Even an initial response with no hits leads to one scroll
                // call.
                scrollResp = osClient.scroll(new SearchScrollRequest(scrollResp.getScrollId()).scroll(new TimeValue(600000)), RequestOptions.DEFAULT);
                // An empty page ends the export. The break leaves the while loop directly.
                if (scrollResp.getHits().getHits().length == 0) {
                    LOGGER.info("Stop ... no more hits");
                    done = true;
                    break;
                }
            }
        }

        // This runs after all rows exist, because autoSizeColumn measures the content that is
        // already in the column.
        if (autoResizeColumns) {
            for (int colIdx = 0; colIdx < monitorDataExportColumns.size(); colIdx++) {
                sheet.autoSizeColumn(colIdx);
            }
        }

        // write the workbook to the output stream
        wb.write(outputStream);
    }

    /**
     * Called only for non-null values. The renderer or formatter may replace the value, but the
     * branch is still chosen by the mapped columnType. So a number rendered to a String ends up in
     * the text fallback with a warning.
     */
    private void setValueToCell(final XSSFCell cell, final String columnName, Object columnValue, final String columnType) {

        if (monitorColumnRendererFormatter.shouldApplyRendererOrFormatter(columnName, columnValue)) {
            columnValue = monitorColumnRendererFormatter.applyRendererOrFormatter(columnName, columnValue);
        }

        // Excel cells have various internal data types/cell types
        // 1. CellType NUMERIC supports
        // - Date: based on cell style "Number Format"
        // - Numbers: different types are supported with internal data type "double"
        // 2. CellType STRING supports
        // - Strings: with a value up to 32767 characters
        // 3. CellType BOOLEAN supports
        // - Booleans: internal data type "boolean"
        // 4. CellType FORMULA supports
        // - Formula
        // 5. CellType BLANK supports
        // - Missing cells
        // 6. CellType ERROR supports
        // - Special numeric cells

        // XLSX: max. string length per cell is (1 << 15) - 1, 32767 characters --> maybe the user has to wrap strings and add new lines

        if ("date".equalsIgnoreCase(columnType)) {
            // If getDateFromValue yields null, the raw text is written without any date style.
            Date date = getDateFromValue(columnValue);
            if (date != null) {
                cell.setCellValue(date);
                cell.setCellStyle(getDateCellStyle(columnName));
            } else {
                cell.setCellValue(columnValue.toString());
            }
        } else if ("boolean".equalsIgnoreCase(columnType)) {
            if (columnValue instanceof Boolean) {
                cell.setCellValue(((Boolean) columnValue));
            } else {
                cell.setCellValue(columnValue.toString());
            }
        } else if (Arrays.asList("long", "integer", "short", "byte", "double", "float", "half_float").contains(columnType)) {
            // Becomes false for value classes not listed below, such as a String. Those values are
            // written as text and get no number style.
            boolean formattableNumberObject = true;
            if (columnValue instanceof Double) {
                cell.setCellValue((Double) columnValue);
            } else if (columnValue instanceof Float) {
                // The float is widened to double, so 0.1f is stored as 0.10000000149011612.
                cell.setCellValue((Float) columnValue);
            } else if (columnValue instanceof Integer) {
                cell.setCellValue((Integer) columnValue);
            } else if (columnValue instanceof Long) {
                cell.setCellValue((Long) columnValue);
            } else {
                LOGGER.warn("Formatting of column '{}' of type '{}' and value class '{}' is not yet implemented.", columnName, columnType, columnValue.getClass().getName());
                formattableNumberObject = false;
                cell.setCellValue(columnValue.toString());
            }

            if (formattableNumberObject) {
                XSSFCellStyle numberCellStyle = getNumberCellStyle(columnName);
                // Null means no custom format, so the cell keeps the workbook default style.
                if (numberCellStyle != null) {
                    cell.setCellStyle(numberCellStyle);
                }
            }
        } else if ("scaled_float".equalsIgnoreCase(columnType)) {
            // The result is not used. The value is written as text.
            getOpenSearchMappingScalingFactorConfig(columnName);
            LOGGER.warn("Formatting column '{}' of type '{}' and value class '{}' is not yet implemented.", columnName, columnType, columnValue.getClass().getName());
            cell.setCellValue(columnValue.toString());
        } else {
            // Some other type were the column value will be written as a string
            String columnValueToSet = columnValue.toString();
            // (1 << 15) - 1 is 32767. A 40000-character value keeps its first 32767 characters.
            if (columnValueToSet.length() > (1 << 15) - 1) {
                LOGGER.warn("A value in the column '{}' exceeded the max string length limit of {} characters and has been truncated. This is a limitation of the Microsoft Excel specification.", columnName, (1 << 15) - 1);
                cell.setCellValue(columnValueToSet.substring(0, 32767));
            } else {
                cell.setCellValue(columnValueToSet);
            }
        }
    }

    /**
     * Returns null when the column has no format setting. Otherwise it creates a style for the
     * format string once and reuses it from cellStylesCache.
     */
    private XSSFCellStyle getNumberCellStyle(final String columnName) {
        String customNumberFormat = getMonitorColumnConfigStringSetting(columnName, MONITOR_COLUMN_CONFIG_IDENTIFIER_XLSX_EXPORT_FORMAT);
        if (customNumberFormat != null) {
            // The cache is shared with getDateCellStyle, so the same format string returns the
            // same style object for both number and date columns.
            XSSFCellStyle numberCellStyle = cellStylesCache.get(customNumberFormat);
            if (numberCellStyle == null) {
                numberCellStyle = wb.createCellStyle();
                numberCellStyle.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat(customNumberFormat));
                cellStylesCache.put(customNumberFormat, numberCellStyle);
            }
            return numberCellStyle;
        }
        return null;
    }

    /**
     * Same lookup as getNumberCellStyle, but it falls back to the "dd.mm.yyyy hh:mm:ss" style
     * instead of returning null.
     */
    private XSSFCellStyle getDateCellStyle(final String columnName) {
        String customDateFormat = getMonitorColumnConfigStringSetting(columnName, MONITOR_COLUMN_CONFIG_IDENTIFIER_XLSX_EXPORT_FORMAT);
        if (customDateFormat != null) {
            XSSFCellStyle dateCellStyle = cellStylesCache.get(customDateFormat);
            if (dateCellStyle == null) {
                dateCellStyle = wb.createCellStyle();
                dateCellStyle.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat(customDateFormat));
                cellStylesCache.put(customDateFormat, dateCellStyle);
            }
            return dateCellStyle;
        } else {
            return defaultDateCellStyle;
        }
    }
}
