/*
 * Fills two pairs of column settings of a monitor instance from OpenSearch index mappings, one
 * pair for the data index and one for the history index. On the first getConfiguration call, an
 * empty column-list setting receives the field properties of its index. applyUpdatedConfiguration
 * first calls getConfiguration and then builds a default grid column configuration from the
 * mapping metadata whenever the column-config setting holds no entries. Both paths lowercase the
 * index name read from a setting and skip the work when it is empty. It also declares one
 * deployment instruction that selects the stored monitor views of this instance.
 */
package de.solnotor.bpc.module.monitor;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.StorageServiceSupport;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcDataFilterBuilder;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcDataSort;
import de.solnotor.bpc.api.storage.DeploymentInstruction;
import de.solnotor.bpc.module.AbstractModuleInstance;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.cluster.metadata.MappingMetadata;

public class MonitorModuleInstance extends AbstractModuleInstance implements StorageServiceSupport {
  private final static Logger LOGGER = LogManager.getLogger(MonitorModuleInstance.class);
  public static final String SETTING_COLUMN_CONFIG = "column_config";
  public static final String SETTING_DATA_INDEX = "data_index";
  public static final String SETTING_DATA_EXCLUDED_FIELDS = "data_excludedFields";
  public static final String SETTING_DATA_HISTORY_INDEX = "data_historyIndex";
  public static final String SETTING_DATA_FILTER = "data_filter";
  public static final String SETTING_DATA_FILTER_OPERATOR = "data_filter_operator";
  public static final String SETTING_DATA_REFRESH_BUFFER = "data_refreshBuffer";
  public static final String SETTING_MAX_RESULT_WINDOW = "instance_data_view_limit";
  public static final String SETTING_MAX_DATA_COUNT = "instance_data_count_limit";
  public static final String SETTING_ID_COLUMN = "column_id";
  public static final String SETTING_HISTORY_ID = "column_historyId";
  public static final String SETTING_HISTORY_SUB_ID = "column_historySubId";
  public static final String SETTING_COLUMN_LIST = "column_list";
  public static final String SETTING_COLUMN_TIMESERIES = "column_timeseries";
  public static final String SETTING_COLUMN_FILE = "column_file";
  public static final String SETTING_COLUMN_MIMETYPE = "column_mimetype";
  public static final String SETTING_HISTORY_COLUMN_LIST = "column_historyList";
  public static final String SETTING_HISTORY_COLUMN_CONFIG = "column_historyConfig";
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

  public static final String SETTING_INUBIT_PROXY = "inubit_proxyId";
  public static final String SETTING_INUBIT_BASE_URL = "inubit_baseUrl";
  public static final String SETTING_INUBIT_TABLE_PREFIX = "inubit_dbTablePrefix";
  public static final String SETTING_INUBIT_REFERENCE_ENDPOINT = "inubit_referenceEndpoint";
  public static final String SETTING_COLUMN_CUSTOM_RENDERER = "column_customRenderer";

  /**
   * Static, so one lock is shared by every instance of this class and their first-time mapping
   * reads run one at a time.
   */
  private static final Object COLUMN_SETTINGS_LOCK = new Object();

  /**
   * Per-instance flags so each index mapping is read into its column list at most once; they are
   * set before the read, so a failed read is not retried.
   */
  private boolean initialParentIndexMappingProcessed = false;
  private boolean initialChildIndexMappingProcessed = false;

  public MonitorModuleInstance(InstantiableModule parentModule, ModuleConfiguration configuration, String instanceId) {
    super(parentModule, configuration, instanceId);
  }

  @Override
  public void destroy() {
    LOGGER.info("destroy");
    super.destroy();
  }

  @Override
  public ModuleConfiguration getConfiguration() {
    // The configuration from the superclass is the object that initColumnListSetting modifies and
    // this method returns.
    ModuleConfiguration moduleConfiguration = super.getConfiguration();

    // Get the column_list from the mapping and add it to the moduleconfiguration
    synchronized (COLUMN_SETTINGS_LOCK) {
      try {
        if (!initialParentIndexMappingProcessed) {
          // Set to "true" now to prevent further calls of this method (when e.g. "addSetting" is executed again)
          initialParentIndexMappingProcessed = true;
          initColumnListSetting(moduleConfiguration, SETTING_DATA_INDEX, SETTING_COLUMN_LIST);
        }

        if (!initialChildIndexMappingProcessed) {
          // Set to "true" now to prevent further calls of this method (when e.g. "addSetting" is executed again)
          initialChildIndexMappingProcessed = true;
          initColumnListSetting(moduleConfiguration, SETTING_DATA_HISTORY_INDEX, SETTING_HISTORY_COLUMN_LIST);
        }
      } catch (Exception e) {
        // If the parent read throws, the child block is skipped for this call; its flag is still
        // false, so the next call tries it.
        LOGGER.error("{}: Error getting OpenSearch mapping.", getModuleId(), e);
      }
    }

    return moduleConfiguration;
  }

  /**
   * Fills the column list only when its value is null or an empty Map; any other non-null value is
   * kept. Example: data_index "Orders" becomes "orders", and a null column_list receives the
   * properties map of index "orders".
   */
  private void initColumnListSetting(ModuleConfiguration moduleConfiguration, String dataIndexSettingName, String columnListSettingName) throws SettingException {
    // asString gets an empty default, and an empty name skips the whole step.
    String index = moduleConfiguration.getSettingValue(dataIndexSettingName).asString("").toLowerCase();

    if (!StringUtil.isNullOrEmpty(index)) {
      Setting currentColumnListSetting = moduleConfiguration.getSetting(columnListSettingName);
      Object currentColumnListValue = currentColumnListSetting.getValue();

      if (currentColumnListValue == null || (currentColumnListValue instanceof Map && ((Map) currentColumnListValue).isEmpty())) {
        LOGGER.info("{}: add setting: {}", getModuleId(), columnListSettingName);

        OpenSearch openSearch = ((MonitorModule)getParentModule()).getOpenSearch();
        // getIndexMapping returns null for a missing index, a mapping without properties or a
        // failed read, and then the setting stays unchanged.
        Map indexMapping = openSearch.getIndexMapping(index);

        if (indexMapping != null) {
          ((SimpleSettingImpl)currentColumnListSetting).setValue(indexMapping);
          moduleConfiguration.addSetting(currentColumnListSetting, true);
        }
      }
    }
  }

  @Override
  protected void applyUpdatedConfiguration() {
    LOGGER.info("{}: applyUpdatedConfiguration", getModuleId());

    ModuleConfiguration moduleConfiguration = getConfiguration();

    indexToDefaultColumnConfiguration(moduleConfiguration, SETTING_DATA_INDEX, SETTING_COLUMN_CONFIG);
    indexToDefaultColumnConfiguration(moduleConfiguration, SETTING_DATA_HISTORY_INDEX, SETTING_HISTORY_COLUMN_CONFIG);
  }

  /**
   * Builds one column map per typed field of the index mapping and stores the list as the
   * column-config setting. A stored value that is an ArrayList with at least one entry is kept. A
   * missing setting, a null value, an empty list or a value of another type is regenerated.
   */
  private void indexToDefaultColumnConfiguration(ModuleConfiguration moduleConfiguration, String dataIndexSettingName, String columnConfigSettingName) {
    try {
      boolean configureColumnConfig = true;

      Setting existingColumnConfigSetting = moduleConfiguration.getSetting(columnConfigSettingName);
      if (existingColumnConfigSetting != null) {
        Object monitorColumnConfigs = existingColumnConfigSetting.getValue();

        // Only ArrayList is checked, so a non-empty List of another class is also regenerated.
        if (monitorColumnConfigs instanceof ArrayList && ((ArrayList)monitorColumnConfigs).size() > 0) {
          configureColumnConfig = false;
        }
      }

      if (configureColumnConfig) {
        LOGGER.info("{}: generate setting {}", getModuleId(), columnConfigSettingName);

        String index = moduleConfiguration.getSettingValue(dataIndexSettingName).asString("").toLowerCase();
        MappingMetadata mappingMetadata = null;

        if (!StringUtil.isNullOrEmpty(index)) {
          // This reads the raw mapping metadata, not OpenSearch.getIndexMapping, so the percolator
          // field is still present and is skipped in the loop below.
          mappingMetadata = ((MonitorModule)getParentModule()).getOpenSearch().getOpenSearchService().getMappingMetaData(index);
        }

        if (mappingMetadata != null) {
          Map<String, Object> fieldMap = (Map<String, Object>)mappingMetadata.getSourceAsMap().get("properties");
          List<Map<String, Object>> columnConfig = new ArrayList<>();

          for (String fieldName : fieldMap.keySet()) {
            if (fieldName.equals("_percolator_query")) {
              continue;
            }

            Map<String, Object> fieldConfig = (Map<String, Object>)fieldMap.get(fieldName);

            // Only fields with a string "type" get a column; in an OpenSearch mapping, an object
            // declared only through sub-properties has no type key and is skipped.
            if (fieldConfig.get("type") instanceof String) {
              // Default config
              Map<String, Object> column = new HashMap<>();
              // attribute 'dataIndex' must always be present
              column.put("dataIndex", fieldName);
              column.put("text", fieldName);
              column.put("hidden", false);
              column.put("hideable", true);
              // The default minWidth of 64 is positive, so generated columns pass the minWidth
              // check of MonitorModuleInstanceSettingValidator.
              column.put("width", 200);
              column.put("minWidth", 64);
              column.put("customRenderer", false);
              String filterType = "text";

              // Example: "date" gives a datecolumn with a daterange filter; "long" or "double" a
              // number filter; "boolean" a check filter; "attachment" an attachmentcolumn;
              // "object" or "flat_object" the jsonStringify formatter; any other type, such as
              // "keyword" or "integer", keeps the text filter.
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
              } else if (fieldType.equals("object") || fieldType.equals("flat_object")) {
                column.put("formatter", "jsonStringify");
              }

              Map<String, Object> filterDefaultMap = new HashMap<>();
              filterDefaultMap.put("type", filterType);

              // A field named "status" in any letter case filters on the "lowercase" source; every
              // other field filters on "raw".
              if (fieldName.equalsIgnoreCase("status")) {
                filterDefaultMap.put("source", "lowercase");
              } else {
                filterDefaultMap.put("source", "raw");
              }

              column.put("filter", filterDefaultMap);

              columnConfig.add(column);
            }
          }

          Setting columnConfigSetting = moduleConfiguration.getSetting(columnConfigSettingName);
          // A copy (or, if the setting is missing, a new setting) carries the new value and replaces the stored setting.
          SimpleSettingImpl newColumnConfigSetting = (columnConfigSetting != null) ? new SimpleSettingImpl(columnConfigSetting) : new SimpleSettingImpl(columnConfig, columnConfigSettingName, "json", getParentModule().getModuleId(), getModuleId(), getInstanceType());
          // Needed for the copied setting, which still holds its old value; for a new setting it
          // repeats the value given to the constructor.
          newColumnConfigSetting.setValue(columnConfig);
          moduleConfiguration.updateSetting(newColumnConfigSetting, true);
        } else {
          // Reached when the index name is empty or no metadata was returned; the setting is left
          // unchanged.
          LOGGER.warn("{}: Can't read metadata from data source. Check setting '{}'.", getModuleId(), dataIndexSettingName);
        }
      }
    } catch (Exception e) {
      // Each index is handled in its own call and its own try, so a failure on the data index
      // still lets the history index be processed.
      LOGGER.error("{}: Error: {}", getModuleId(), e.getMessage(), e);
    }
  }

  @Override
  public List<DeploymentInstruction> getDeploymentInstructionsOfStorageServiceData() {
    // One instruction named "monitor-views" selects stored entries where moduleId is "monitor" and
    // moduleInstanceId equals this instance's getModuleId(), sorted by id in ascending order.
    return List.of(
      new DeploymentInstruction(
        "monitor-views",
        List.of(
          BpcDataFilterBuilder.newInstance().withProperty("moduleId").withOperator("=").withValue("monitor").build(),
          BpcDataFilterBuilder.newInstance().withProperty("moduleInstanceId").withOperator("=").withValue(getModuleId()).build()
        ),
        BpcDataSort.fromCompactFormat("id|ASC")
      )
    );
  }
}
