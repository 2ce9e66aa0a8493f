/*
 * Base for exporting monitor search data. The constructor picks the export columns from the
 * module's "column_config" setting list. With an explicit list, it takes the named columns,
 * matched case-insensitively on "dataIndex". Otherwise it takes every entry with a dataIndex that
 * is not hidden, unless hidden entries are requested. For each column it records the config entry,
 * plus the OpenSearch field mapping and type from the index mapping's "properties". Subclasses
 * read these per column through the protected getters, and getMonitorDataExportColumns turns the
 * kept column order into pairs of source field name and export header.
 */
package de.solnotor.bpc.module.monitor.resource;

import de.solnotor.bpc.api.ModuleInstance;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.cluster.metadata.MappingMetadata;

public abstract class MonitorDataExporter
{
    private final static Logger LOGGER = LogManager.getLogger(MonitorDataExporter.class);

    /**
     * Keeps the order in which columns were added; a name repeated in inclOnlyThisColumns is
     * listed twice here, while the maps below just overwrite its entry.
     */
    private final ArrayList<String> columnNames;
    private final HashMap<String, String> columnTypes; // os mapping type per column name
    private final Map<String, Object> monitorColumnsConfig; // bpc (pmc) config per properties name/column name
    private final HashMap<String, Map<String, Object>> openSearchColumnsMapping; // OS field mapping (from index) per column name
    private final Map<String, Object> translationsForBpcLanguage;
    
    protected MonitorColumnRendererFormatter monitorColumnRendererFormatter;


    protected MonitorDataExporter(ModuleInstance moduleInstance, MappingMetadata openSearchMappingMetaData, List<String> inclOnlyThisColumns,
            boolean inclHidden, Map<String, Object> translationsForBpcLanguage) throws IOException
    {
        this.translationsForBpcLanguage = translationsForBpcLanguage;

        columnNames = new ArrayList<>();
        columnTypes = new HashMap<>();
        monitorColumnsConfig = new HashMap<>();
        openSearchColumnsMapping = new HashMap<>();
        
        Map<String, Object> customRenderConfig = (Map<String, Object>)moduleInstance.getConfiguration().getSetting("column_customRenderer").getValue(); // CustomRendererSettings, can be empty
        // The formatter gets the same monitorColumnsConfig map that initColumn fills afterwards,
        // while the map is still empty.
        monitorColumnRendererFormatter = new MonitorColumnRendererFormatter(customRenderConfig, translationsForBpcLanguage, monitorColumnsConfig);

        Map<String, Object> openSearchMappings;
        // Fields are looked up by the column name as given, so a column only gets a mapping if it
        // is a top-level key of "properties".
        openSearchMappings =  (Map<String, Object>)openSearchMappingMetaData.getSourceAsMap().get("properties");
        ArrayList monitorColumnConfigs = (ArrayList)moduleInstance.getConfiguration().getSetting("column_config").getValue();
        // A null or empty list means the config list's own order decides which columns are
        // exported.
        if (inclOnlyThisColumns != null && !inclOnlyThisColumns.isEmpty())
        {
            for (String columnName : inclOnlyThisColumns)
            {
                // Requested names with no matching config entry are skipped without a log; the
                // requested spelling, not the config's dataIndex case, becomes the column name.
                HashMap monitorColumnConfig = getColumnConfigMap(monitorColumnConfigs, columnName);
                if (monitorColumnConfig != null)
                {
                    initColumn(columnName, monitorColumnConfig, openSearchMappings);
                }
            }
        }
        else
        {
            for (Object obj : monitorColumnConfigs)
            {
                HashMap monitorColumnConfig = (HashMap) obj;
                String columnName = (String) monitorColumnConfig.getOrDefault("dataIndex", null);
                boolean hidden = (boolean) monitorColumnConfig.getOrDefault("hidden", false);
                // Entries without a dataIndex are never exported; hidden ones only when inclHidden
                // is true.
                if (columnName != null && (!hidden  || inclHidden))
                {
                    initColumn(columnName, monitorColumnConfig, openSearchMappings);
                }
            }
        }
    }

    /**
     * The column is registered in columnNames and monitorColumnsConfig even when the index has no
     * mapping for it. In that case getOpenSearchColumnType returns null and the scaling factor
     * falls back to its default.
     */
    private void initColumn(String columnName, HashMap monitorColumnConfig, Map<String, Object> openSearchMappings)
    {
        columnNames.add(columnName);

        monitorColumnsConfig.put(columnName, monitorColumnConfig);
        Map<String, Object> openSearchColumnMapping = (Map<String, Object>)openSearchMappings.get(columnName);
        if (openSearchColumnMapping == null)
        {
            LOGGER.warn("There is no open search mapping set for column '{}'", columnName);
        }
        else
        {
            final Object mappingTypeObject = openSearchColumnMapping.get("type");
            if (mappingTypeObject == null)
            {
                LOGGER.warn("There is no type set for column '{}'", columnName);
            }
            else
            {
                columnTypes.put(columnName, mappingTypeObject.toString());
            }
            openSearchColumnsMapping.put(columnName, openSearchColumnMapping);
        }
    }


    /**
     * Returns the first entry whose dataIndex equals the name ignoring case, or null if none does.
     */
    private HashMap getColumnConfigMap(ArrayList monitorColumnConfigs, String columnName)
    {
        for (Object obj : monitorColumnConfigs)
        {
            HashMap monitorColumnConfig = (HashMap)obj;
            String configColumnName = (String) monitorColumnConfig.getOrDefault("dataIndex", null);
            if(configColumnName != null && configColumnName.equalsIgnoreCase(columnName)) 
            {
                return monitorColumnConfig;
            }
        }
        return null;
    }

    /**
     * Null for an unknown column, a null name, a config entry that is not a Map, or a missing
     * setting.
     */
    protected Object getMonitorColumnConfigSetting(String columnName, String settingName)
    {
        if (monitorColumnsConfig != null && columnName != null)
        {
            Object o = monitorColumnsConfig.get(columnName);
            if (o instanceof Map)
            {
                Map monitorColumnConfig = (Map)o;
                return  monitorColumnConfig.get(settingName);
            }
        }
        return null;
    }

    @SuppressWarnings("all")
    protected String getMonitorColumnConfigStringSetting(String columnName, String settingName)
    {
        Object o = getMonitorColumnConfigSetting(columnName, settingName);
        return o instanceof String ? (String)o : null;
    }

    @SuppressWarnings("all")
    protected Boolean getMonitorColumnConfigBooleanSetting(String columnName, String settingName)
    {
        Object o = getMonitorColumnConfigSetting(columnName, settingName);
        return o instanceof Boolean ? (Boolean)o : false;
    }

    protected Map getMonitorColumnConfigMapSetting(String columnName, String settingName)
    {
        Object o = getMonitorColumnConfigSetting(columnName, settingName);
        return o instanceof Map ? (Map)o : null;
    }

    /**
     * ZonedDateTime.parse expects an ISO date-time with an offset or zone. A local date-time
     * string or a number such as epoch milliseconds fails to parse, is logged, and gives null.
     */
    protected Date getDateFromValue(Object value)
    {
        if (value == null)
        {
            return null;
        }
        // Non-Date values are parsed from their string form via ZonedDateTime to get an exportable Date obj
        if (value instanceof Date)
        {
            return (Date)value;
        }
        try
        {
            return Date.from(ZonedDateTime.parse(value.toString()).toInstant());
        }
        catch (Exception ex)
        {
            LOGGER.error("Could not parse the date: {}", value, ex);
        }
        return null;
    }

    protected Map<String, Object> getOpenSearchMappingFieldConfig(String columnName)
    {
        return openSearchColumnsMapping.get(columnName);
    }

    /**
     * Returns the mapping's "scaling_factor" via toString, or "1.0" when the column has no mapping
     * or no such entry; a mapped value of 100 gives "100".
     */
    protected String getOpenSearchMappingScalingFactorConfig(String columnName)
    {
        final String DEFAULT = "1.0";
        Map<String, Object> osMappingFieldConfig = getOpenSearchMappingFieldConfig(columnName);
        if (osMappingFieldConfig == null)
        {
            return DEFAULT;
        }
        Object scalingFactorObj = osMappingFieldConfig.get("scaling_factor");
        if (scalingFactorObj == null)
        {
            return DEFAULT;
        }
        return scalingFactorObj.toString();
    }

    protected String getOpenSearchColumnType(String columnName)
    {
        return columnTypes.get(columnName);
    }


    /**
     * The header is chosen in three steps. When translations are present and the config has a
     * "localized" map with "text", that key is translated, or used as-is if the translation lacks
     * it. Failing that, the config's plain "text" setting is used. Either is applied only when
     * useCustomColumnHeaders is true; otherwise the header is the column name. For example,
     * localized text "col.status" with no translation gives header "col.status".
     */
    protected ArrayList<MonitorDataExportColumn> getMonitorDataExportColumns(boolean useCustomColumnHeaders)
    {
        ArrayList<MonitorDataExportColumn> result = new ArrayList<>();
        for (String columnName : columnNames)
        {
            String customColumnName = null;
            if (translationsForBpcLanguage != null)
            {
                Map localized = getMonitorColumnConfigMapSetting(columnName, "localized");
                if (localized != null && localized.containsKey("text"))
                {
                    String columnLanguageKey = (String) localized.get("text");
                    if (columnLanguageKey != null)
                    {
                        String translatedColumnName = (String) translationsForBpcLanguage.get(columnLanguageKey);
                        customColumnName = translatedColumnName != null ? translatedColumnName : columnLanguageKey;
                    }
                }
            }
            if (customColumnName == null)
            {
                customColumnName = getMonitorColumnConfigStringSetting(columnName, "text");
            }

            if (useCustomColumnHeaders && customColumnName != null)
            {
                result.add(new MonitorDataExportColumn(columnName, customColumnName));
            }
            else
            {
                result.add(new MonitorDataExportColumn(columnName, columnName));
            }
        }
        return result;
    }

    /**
     * Pairs the source field name read from each hit with the key written to the export.
     */
    protected static record MonitorDataExportColumn(String columnName, String columnNameForExport)
    {
    }

}
