/*
 * Keeps a monitor module instance's column settings in step with the Elasticsearch mapping of its
 * configured data index. Each getConfiguration call runs under one lock shared by every instance.
 * It fills an unset or empty column list, and the history column list, from the mappings of the
 * data index and the history index, using per-instance flags so the null case is tried only once.
 * applyUpdatedConfiguration reads the configuration through that same method. When no non-empty
 * column_config list exists, it builds one grid column entry per typed mapping field and stores
 * the list with updateSetting.
 */
package de.solnotor.bpc.module.monitor;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.core.utils.StringUtil;
import de.solnotor.bpc.module.AbstractModuleInstance;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.cluster.metadata.MappingMetaData;

public class MonitorModuleInstance extends AbstractModuleInstance {

    private static final Logger LOG = Logger.getLogger(MonitorModuleInstance.class.getName());

    //settings
    public static final String SETTING_COLUMN_CONFIG = "column_config";
    /**
     * Keys into the module configuration; data_index and data_historyIndex hold the Elasticsearch
     * index names whose mappings fill column_list and column_historyList.
     */
    public static final String SETTING_DATA_INDEX = "data_index";
    public static final String SETTING_DATA_HISTORY_INDEX = "data_historyIndex";

    public static final String SETTING_DATA_FILTER = "data_filter";
    public static final String SETTING_DATA_REFRESH_BUFFER = "data_refreshBuffer";
    public static final String SETTING_ID_COLUMN = "column_id";
    public static final String SETTING_HISTORY_ID = "column_historyId";
    public static final String SETTING_HISTORY_SUB_ID = "column_historySubId";

    public static final String SETTING_COLUMN_LIST = "column_list";
    public static final String SETTING_COLUMN_TIMESERIES = "column_timeseries";
    public static final String SETTING_COLUMN_FILE = "column_file";
    public static final String SETTING_COLUMN_MIMETYPE = "column_mimetype";
    public static final String SETTING_HISTORY_COLUMN_LIST = "column_historyList";

    //Data export settings
	public static final String SETTING_DATAEXPORT_ENABLE = "function_exportEnable";
	public static final String SETTING_DATAEXPORT_FORMAT_JSON = "function_exportConfigJson";
	public static final String SETTING_DATAEXPORT_FORMAT_JSON_INCL_HIDDEN = "function_exportConfigJsonInclHidden";
	public static final String SETTING_DATAEXPORT_FORMAT_JSON_USE_CUSTOM_COLUMN_HEADERS = "function_exportConfigJsonUseCustomColumnHeaders";
	public static final String SETTING_DATAEXPORT_FORMAT_JSON_USE_UTC_DATE_FORMAT = "function_exportConfigJsonUseUTCDateFormat";
	public static final String SETTING_DATAEXPORT_FORMAT_XLSX = "function_exportConfigXlsx";
    public static final String SETTING_DATAEXPORT_FORMAT_XLSX_INCL_HIDDEN = "function_exportConfigXlsxInclHidden";
    public static final String SETTING_DATAEXPORT_FORMAT_XLSX_AUTO_RESIZE_COLUMNS = "function_exportConfigXlsxAutoResizeColumns";
    public static final String SETTING_DATAEXPORT_FORMAT_XLSX_USE_CUSTOM_COLUMN_HEADERS = "function_exportConfigXlsxUseCustomColumnHeaders";
	public static final String SETTING_DATAEXPORT_FORMAT_CSV = "function_exportConfigCsv";
	public static final String SETTING_DATAEXPORT_FORMAT_CSV_SEPARATOR = "function_exportConfigCsvSeparator";
    public static final String SETTING_DATAEXPORT_FORMAT_CSV_INCL_HIDDEN = "function_exportConfigCsvInclHidden";
    public static final String SETTING_DATAEXPORT_FORMAT_CSV_USE_CUSTOM_COLUMN_HEADERS = "function_exportConfigCsvUseCustomColumnHeaders";
	
    public static final String SETTING_RESOURCE_SAVING_MODE = "resource_saving_mode";

    public static final String SETTING_FUNCTION_GRID_MULTIVIEWS_ENABLE = "function_gridMultipleViews";
    public static final String SETTING_FUNCTION_GRID_MULTIVIEWS_CONFIG = "function_gridMultipleViewsConfig";

    // settings for inubit backend - reference endpoint
    public static final String SETTING_INUBIT_PROXY = "inubit_proxyId";
    public static final String SETTING_INUBIT_BASE_URL = "inubit_baseUrl";
    public static final String SETTING_INUBIT_TABLE_PREFIX = "inubit_dbTablePrefix";
    public static final String SETTING_INUBIT_REFERENCE_ENDPOINT = "inubit_referenceEndpoint";

    /**
     * Static, so getConfiguration calls on all instances of this class run one at a time, while
     * the two flags below belong to each instance.
     */
    private static final Object COLUMN_SETTINGS_LOCK = new Object();
    /**
     * Set once the first lookup for column_list has been attempted; after that a null column list
     * is left alone and only an empty Map triggers another lookup.
     */
    private boolean initialEsIndexMappingProcessed = false;
    /**
     * Same role as the flag above, but for column_historyList and the history index.
     */
    private boolean initialEsChildIndexMappingProcessed = false;

    public MonitorModuleInstance(InstantiableModule module, ModuleConfiguration configuration, String instanceId) {
        super(module, configuration, instanceId);
    }

    @Override
    public void destroy() {
        LOG.info("destroy");

        super.destroy();
    }

    @Override
    public ModuleConfiguration getConfiguration() {
        LOG.info(getModuleId() + ": getConfiguration");
        ModuleConfiguration m = super.getConfiguration();

        synchronized(COLUMN_SETTINGS_LOCK) {
            //Fill the column list settings from the index mappings if they are not set yet
            try {
                // The index name is lowercased before the lookup; an empty or missing data_index
                // skips the column list step entirely.
                String esIndex = m.getSettingValue(MonitorModuleInstance.SETTING_DATA_INDEX).asString("").toLowerCase();
                if (!StringUtil.isNullOrEmpty(esIndex)) {
                    Setting currentColumnListSetting = m.getSetting(MonitorModuleInstance.SETTING_COLUMN_LIST);
                    Object currentColumnListValue = currentColumnListSetting.getValue();

                    // Example: first call with column_list null runs the lookup; a later call with
                    // it still null (because the mapping was null) is skipped; any call with an
                    // empty map runs the lookup again.
                    if ((!initialEsIndexMappingProcessed && currentColumnListValue == null)
                            || (currentColumnListValue instanceof Map && ((Map) currentColumnListValue).isEmpty())
                    ) {
                        // The flag is set before the lookup, so a null mapping or an exception
                        // does not cause a retry while the value stays null.
                        initialEsIndexMappingProcessed = true;

                        LOG.info(getModuleId() + ": add setting: " + MonitorModuleInstance.SETTING_COLUMN_LIST);
                        Elasticsearch es = ((MonitorModule) getParentModule()).getElasticsearch();
                        Map esIndexMapping = es.getIndexMapping(esIndex);
                        // A null mapping leaves the setting untouched.
                        if (esIndexMapping!=null) {
                            ((SimpleSettingImpl) currentColumnListSetting).setValue(esIndexMapping);
                            m.addSetting(currentColumnListSetting, true);
                        }
                    }
                }

                // Same steps for the history index; both steps share one try block, so an
                // exception in the column list step skips this one.
                String esChildIndex = m.getSettingValue(MonitorModuleInstance.SETTING_DATA_HISTORY_INDEX).asString("").toLowerCase();
                if (!StringUtil.isNullOrEmpty(esChildIndex)) {
                    Setting currentHistoryColumnListSetting = m.getSetting(MonitorModuleInstance.SETTING_HISTORY_COLUMN_LIST);
                    Object currentHistoryColumnListValue = currentHistoryColumnListSetting.getValue();

                    if ((!initialEsChildIndexMappingProcessed && currentHistoryColumnListValue == null)
                            || (currentHistoryColumnListValue instanceof Map && ((Map) currentHistoryColumnListValue).isEmpty())
                    ) {
                        initialEsChildIndexMappingProcessed = true;

                        LOG.info(getModuleId() + ": add setting: " + MonitorModuleInstance.SETTING_HISTORY_COLUMN_LIST);
                        Elasticsearch es = ((MonitorModule) getParentModule()).getElasticsearch();
                        Map esChildIndexMapping = es.getIndexMapping(esChildIndex);
                        if (esChildIndexMapping!=null) {
                            ((SimpleSettingImpl) currentHistoryColumnListSetting).setValue(esChildIndexMapping);
                            m.addSetting(currentHistoryColumnListSetting, true);
                        }
                    }
                }
            } catch(Exception e) {
                // Errors are only logged, and the configuration is returned as far as it was
                // filled.
                LOG.log(Level.SEVERE, getModuleId() + ": Error getting Elasticsearch mapping.", e);
            }
        }

        return m;
    }

    /**
     * Regenerates column_config from the data index mapping unless a non-empty ArrayList is
     * already stored; an empty list or a value of any other type is replaced.
     */
    protected void applyUpdatedConfiguration() {
        LOG.info(getModuleId() + ": applyUpdatedConfiguration");
        // Reading through getConfiguration also fills empty column lists before column_config is
        // built.
        ModuleConfiguration m = getConfiguration();

        try {
            boolean configureColumnConfig = true;
            Setting existingColumnConfigSetting = m.getSetting("column_config");
            //prüfen, ob eine column_config vorhanden ist
            if (existingColumnConfigSetting!=null) {
                Object monitorColumnConfigs = existingColumnConfigSetting.getValue();

                //wenn column_config vorhanden und nicht leer, dann NICHT ändern
                if (monitorColumnConfigs instanceof ArrayList && ((ArrayList) monitorColumnConfigs).size()>0) {
                    configureColumnConfig = false;
                }
            }

            if (configureColumnConfig) {
                LOG.info(getModuleId() + ": generate setting column_config");
                String esIndex = m.getSettingValue("data_index").asString("").toLowerCase();
                MappingMetaData mmd = null;
                // Without data_index, mmd stays null and only the warning below is logged.
                if (!StringUtil.isNullOrEmpty(esIndex)) {
                    EsIndexMapping esIndexMapping = new EsIndexMapping(((MonitorModule) getParentModule()).getElasticsearch(), esIndex);
                    mmd = esIndexMapping.getMappingInformation();
                }
                if (mmd != null) {
                    // Only the top-level properties of the mapping are read.
                    Map<String, Object> fieldMap = (Map<String, Object>) mmd.getSourceAsMap().get("properties");

                    List<Map<String, Object>> columnConfig = new ArrayList();
                    for (String fieldName : fieldMap.keySet()) {
                        if (fieldName.equals("_percolator_query")) continue; //exclude percolator field

                        Map<String, Object> fieldConfig = (Map<String, Object>) fieldMap.get(fieldName);
                        // Fields whose type entry is not a String get no column.
                        if (fieldConfig.get("type") instanceof String) {
                            Map<String, Object> column = new HashMap<>();

                            column.put("dataIndex", fieldName);
                            column.put("text", fieldName);
                            column.put("hidden", false);
                            column.put("hideable", true);
                            column.put("width", 200);
                            column.put("minWidth", 64);
                            column.put("customRenderer", false);

                            // Filter type defaults to text; e.g. a 'created' field of type date
                            // gets xtype datecolumn and filter daterange, an 'amount' of type long
                            // gets filter number, and an attachment field keeps the text filter
                            // but uses attachmentcolumn.
                            String filterType = "text";
                            String fieldType = fieldConfig.get("type").toString();
                            if (fieldType.equals("date")) {
                                column.put("xtype", "datecolumn");
                                filterType = "daterange";
                            } else if (fieldType.equals("long") || fieldType.equals("double")) {
                                filterType = "number";
                            } else if (fieldType.equals("boolean")) {
                                filterType = "check";
                            } else if (fieldType.equals("attachment")) {
                                column.put("xtype", "attachmentcolumn");
                            }

                            Map<String, Object> filterDefaultMap = new HashMap<>();
                            filterDefaultMap.put("type", filterType);
                            // Matched case-insensitively, so 'Status' or 'STATUS' also gets the
                            // lowercase source.
                            if (fieldName.equalsIgnoreCase("status")) {
                                filterDefaultMap.put("source", "lowercase"); //with regard to insensitive search
                            } else {
                                filterDefaultMap.put("source", "raw");
                            }
                            column.put("filter", filterDefaultMap);

                            columnConfig.add(column);
                        }
                    }

                    //save generated column config into the setting
                    Setting columnConfigSetting = m.getSetting("column_config");
                    // The new setting is built from the existing one (if any) with only its value replaced.
                    SimpleSettingImpl newColumnConfigSetting = (columnConfigSetting != null) ? new SimpleSettingImpl(columnConfigSetting) : new SimpleSettingImpl(columnConfig, "column_config", "json", getParentModule().getModuleId(), getModuleId(), getInstanceType());
                    // Replacing only the value on the copy keeps the other properties of an
                    // existing setting; a new setting is typed json and bound to the parent
                    // module, this instance and its type.
                    newColumnConfigSetting.setValue(columnConfig);
                    m.updateSetting(newColumnConfigSetting, true);
                } else {
                    LOG.warning(getModuleId() + ": Can't read metadata from data source. Check setting 'data_index'.");
                }
            }
        } catch (Exception e) {
            // Any failure, including a ClassCastException from an unexpected mapping shape, is
            // only logged, and column_config keeps its previous value.
            LOG.log(Level.SEVERE, getModuleId() + ": Error: " + e.getMessage(), e);
        }
    }
}
