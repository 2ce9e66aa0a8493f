/*
 * Rewrites each configuration document of the old index into index requests for the new index,
 * with 26 passed to the superclass as the target model version. migrateSearchHit runs the hit's
 * source map through a fixed chain of handlers and returns the result of the first one that
 * matches. The chain holds two logservice module-level renames, then one instance-level rename
 * with boolean negation, then four converters that split a map-valued instance setting into
 * separate text or json settings. A renamed or split setting is written only under its new IDs,
 * while a hit that no handler claims is copied unchanged under its own ID.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.MapUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.search.SearchHit;

/**
 * Migrates the bpc configuration from model version 25 to version 26.
 * It does the following:
 * - Rename the "es_data_view_limit", "es_data_count_limit"  module setting of the 'logservice' module into "openSearchDataViewLimit", "openSearchDataCountLimit".
 * - Rename the "maintenanceEnabled" module instance setting of the 'logservice' module into "enabled" and negate its value.
 * - Convert the "openSearch" module instance setting of the 'logservice' module into two settings "openSearchParentIndex", "openSearchChildIndex".
 * - Convert the "keys" module instance setting of the 'logservice' module into two settings "parentKeyFields", "childKeyFields".
 * - Convert the "rdms" module instance setting of the 'logservice' module into four settings "rdmsDataSourceName", "rdmsTimeZone", "rdmsParentTable", "rdmsChildTable".
 * - Convert the "fields" module instance setting of the 'logservice' module into two settings "parentFields", "childFields".
 */
public class BpcConfigurationIndexMigrationFromModelVersion25To26 extends AllSearchHitsMigration {

  private static final Logger LOGGER = LogManager.getLogger(BpcConfigurationIndexMigrationFromModelVersion25To26.class);

  public BpcConfigurationIndexMigrationFromModelVersion25To26(OpenSearchService oss) {
    // 26 is the model version this migration produces, handed to the superclass.
    super(oss, 26);
  }

  /**
   * Returns null or a list of requests addressed to the new index by name. The handlers are tried
   * in a fixed order and the first non-null result is returned at once, so each document goes
   * through at most one rename or conversion.
   */
  @Override
  List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
    Map<String, Object> sourceValues = hit.getSourceAsMap();

    // A hit whose _id differs from the id stored in its source yields null instead of a request
    // list, and only a warning is logged.
    if (!hit.getId().equals(sourceValues.get("id"))) {
      LOGGER.warn("Skipping document with ID mismatch: {} != {}", hit.getId(), sourceValues.get("id"));
      return null;
    }

    // Example: a document with moduleId logservice, instanceId noinstance and name
    // es_data_view_limit is written once, named openSearchDataViewLimit, under an id rebuilt with
    // the new name; no request carries the old name.
    RenamedSetting renamedEsDataViewLimitSetting = renameLogServiceModuleSetting(sourceValues, "es_data_view_limit", "openSearchDataViewLimit");
    if (renamedEsDataViewLimitSetting != null) {
      return createIndexRequests(newIndex, renamedEsDataViewLimitSetting);
    }

    RenamedSetting renamedEsDataCountLimitSetting = renameLogServiceModuleSetting(sourceValues, "es_data_count_limit", "openSearchDataCountLimit");
    if (renamedEsDataCountLimitSetting != null) {
      return createIndexRequests(newIndex, renamedEsDataCountLimitSetting);
    }

    // Instance-level rename, which applies to logservice documents whose instanceId is anything
    // other than noinstance.
    RenamedSetting renamedMaintenanceEnabledSetting = renameLogServiceInstanceSetting(sourceValues, "maintenanceEnabled", "enabled");
    // The negation writes into the RenamedSetting's own copy of the map, with false passed as the
    // fallback to getValueAsBoolean; so maintenanceEnabled true becomes enabled false, and a
    // fallback false becomes enabled true.
    if (renamedMaintenanceEnabledSetting != null) {
      // negate the maintenance enabled setting
      renamedMaintenanceEnabledSetting.getUpdatedSourceValues().put("value", !MapUtil.getValueAsBoolean(renamedMaintenanceEnabledSetting.getUpdatedSourceValues(), "value", false));
      return createIndexRequests(newIndex, renamedMaintenanceEnabledSetting);
    }

    // Each converter returns null unless it produced at least one request. A matching document
    // whose value lacks all expected sub-keys therefore falls through to the later converters and
    // finally to the unchanged copy.
    List<IndexRequest> convertedOpenSearchIndexSetting = convertOpenSearchIndexSetting(newIndex, sourceValues);
    if (convertedOpenSearchIndexSetting != null) {
      return convertedOpenSearchIndexSetting;
    }

    List<IndexRequest> convertedKeysSetting = convertKeysSetting(newIndex, sourceValues);
    if (convertedKeysSetting != null) {
      return convertedKeysSetting;
    }

    List<IndexRequest> convertedRdmsSetting = convertRdmsSetting(newIndex, sourceValues);
    if (convertedRdmsSetting != null) {
      return convertedRdmsSetting;
    }

    List<IndexRequest> convertedFieldsSetting = convertFieldsSetting(newIndex, sourceValues);
    if (convertedFieldsSetting != null) {
      return convertedFieldsSetting;
    }

    // Fallback for every document no handler claimed, including all non-logservice documents:
    // re-indexed as is under the hit's own ID.
    return Collections.singletonList(new IndexRequest(newIndex.getName())
        .id(hit.getId())
        .source(sourceValues, XContentType.JSON));
  }

  /**
   * Matches only the module-wide form of a logservice setting, marked by the instanceId
   * noinstance. It returns null on a null map or any mismatch so the caller moves on to the next
   * handler.
   */
  private RenamedSetting renameLogServiceModuleSetting(Map<String, Object> sourceValues, String oldSettingName, String newSettingName) {
    if (sourceValues == null) {
      return null;
    }
    if (!"logservice".equals(sourceValues.get("moduleId"))) {
      return null;
    }
    if (!"noinstance".equals(sourceValues.get("instanceId"))) {
      return null;
    }
    if (!oldSettingName.equals(sourceValues.get("name"))) {
      return null;
    }

    return new RenamedSetting(newSettingName, sourceValues);
  }

  /**
   * Same checks as renameLogServiceModuleSetting with the noinstance test inverted, so it matches
   * any other instanceId, including a missing one.
   */
  private RenamedSetting renameLogServiceInstanceSetting(Map<String, Object> sourceValues, String oldSettingName, String newSettingName) {
    if (sourceValues == null) {
      return null;
    }
    if (!"logservice".equals(sourceValues.get("moduleId"))) {
      return null;
    }
    if ("noinstance".equals(sourceValues.get("instanceId"))) {
      return null;
    }
    if (!oldSettingName.equals(sourceValues.get("name"))) {
      return null;
    }

    return new RenamedSetting(newSettingName, sourceValues);
  }

  /**
   * The request is keyed by the regenerated id, not the hit's, so the renamed document lands under
   * its new key.
   */
  private List<IndexRequest> createIndexRequests(IndexToMigrate newIndex, RenamedSetting renamedSetting) {
    return Collections.singletonList(new IndexRequest(newIndex.getName())
        .id(renamedSetting.getNewId())
        .source(renamedSetting.getUpdatedSourceValues(), XContentType.JSON));
  }


  /**
   * Holds a shallow copy of one setting document with id and name replaced; the original map's
   * top-level entries stay unchanged, but nested values are shared with it.
   */
  private class RenamedSetting {

    private final Map<String, Object> updatedSourceValues;

    public RenamedSetting(String newSettingName, Map<String, Object> sourceValues) {
      this.updatedSourceValues = new HashMap<>(sourceValues);
      // The new id is derived from the unchanged moduleId and instanceId together with the new
      // setting name.
      this.updatedSourceValues.put("id", createV1SettingId(
          (String) sourceValues.get("moduleId"),
          (String) sourceValues.get("instanceId"),
          newSettingName
      ));
      this.updatedSourceValues.put("name", newSettingName);
    }

    public String getNewId() {
      return (String) this.updatedSourceValues.get("id");
    }

    public Map<String, Object> getUpdatedSourceValues() {
      return this.updatedSourceValues;
    }
  }


  /**
   * Splits the map-valued openSearch setting into text settings. A side is used only when it is a
   * map holding a String index; for example, parent {index p} with an empty child map yields a
   * single request, openSearchParentIndex = p.
   */
  private List<IndexRequest> convertOpenSearchIndexSetting(IndexToMigrate newIndex, Map<String, Object> sourceValues) {
    if (sourceValues == null) {
      return null;
    }
    if (!"logservice".equals(sourceValues.get("moduleId"))) {
      return null;
    }
    if ("noinstance".equals(sourceValues.get("instanceId"))) {
      return null;
    }
    if (!"openSearch".equals(sourceValues.get("name"))) {
      return null;
    }
    if (!(sourceValues.get("value") instanceof Map)) {
      return null;
    }

    Map valueMap = (Map) sourceValues.get("value");
    List<IndexRequest> requests = new ArrayList<>();
    if (valueMap.get("parent") instanceof Map parentIndexMap && parentIndexMap.get("index") instanceof String parentIndexName) {
      Map<String, Object> parentIndexSettingMap = createTextSettingMap(sourceValues, "openSearchParentIndex", parentIndexName);
      requests.add(new IndexRequest(newIndex.getName()).id((String) parentIndexSettingMap.get("id")).source(parentIndexSettingMap, XContentType.JSON));
    }
    if (valueMap.get("child") instanceof Map childIndexMap && childIndexMap.get("index") instanceof String childIndexName) {
      Map<String, Object> childIndexSettingMap = createTextSettingMap(sourceValues, "openSearchChildIndex", childIndexName);
      requests.add(new IndexRequest(newIndex.getName()).id((String) childIndexSettingMap.get("id")).source(childIndexSettingMap, XContentType.JSON));
    }
    return requests.isEmpty() ? null : requests;
  }

  /**
   * Same pattern for keys: a String idColumns on parent or child becomes parentKeyFields or
   * childKeyFields, and a side whose idColumns is not a String is skipped.
   */
  private List<IndexRequest> convertKeysSetting(IndexToMigrate newIndex, Map<String, Object> sourceValues) {
    if (sourceValues == null) {
      return null;
    }
    if (!"logservice".equals(sourceValues.get("moduleId"))) {
      return null;
    }
    if ("noinstance".equals(sourceValues.get("instanceId"))) {
      return null;
    }
    if (!"keys".equals(sourceValues.get("name"))) {
      return null;
    }
    if (!(sourceValues.get("value") instanceof Map)) {
      return null;
    }

    Map valueMap = (Map) sourceValues.get("value");
    List<IndexRequest> requests = new ArrayList<>();
    if (valueMap.get("parent") instanceof Map parentMap && parentMap.get("idColumns") instanceof String parentKeyFields) {
      Map<String, Object> parentKeyFieldsSettingMap = createTextSettingMap(sourceValues, "parentKeyFields", parentKeyFields);
      requests.add(new IndexRequest(newIndex.getName()).id((String) parentKeyFieldsSettingMap.get("id")).source(parentKeyFieldsSettingMap, XContentType.JSON));
    }
    if (valueMap.get("child") instanceof Map childMap && childMap.get("idColumns") instanceof String childKeyFields) {
      Map<String, Object> childKeyFieldsSettingMap = createTextSettingMap(sourceValues, "childKeyFields", childKeyFields);
      requests.add(new IndexRequest(newIndex.getName()).id((String) childKeyFieldsSettingMap.get("id")).source(childKeyFieldsSettingMap, XContentType.JSON));
    }
    return requests.isEmpty() ? null : requests;
  }

  /**
   * rdmsDataSourceName and rdmsTimeZone are read from the top level of the value map, while the
   * tables come from parent.table and child.table. Each String found gives its own text setting,
   * so one rdms document can produce from one to four requests.
   */
  private List<IndexRequest> convertRdmsSetting(IndexToMigrate newIndex, Map<String, Object> sourceValues) {
    if (sourceValues == null) {
      return null;
    }
    if (!"logservice".equals(sourceValues.get("moduleId"))) {
      return null;
    }
    if ("noinstance".equals(sourceValues.get("instanceId"))) {
      return null;
    }
    if (!"rdms".equals(sourceValues.get("name"))) {
      return null;
    }
    if (!(sourceValues.get("value") instanceof Map)) {
      return null;
    }

    Map valueMap = (Map) sourceValues.get("value");
    List<IndexRequest> requests = new ArrayList<>();
    if (valueMap.get("rdmsDataSourceName") instanceof String rdmsDataSourceName) {
      Map<String, Object> rdmsDataSourceNameSettingMap = createTextSettingMap(sourceValues, "rdmsDataSourceName", rdmsDataSourceName);
      requests.add(new IndexRequest(newIndex.getName()).id((String) rdmsDataSourceNameSettingMap.get("id")).source(rdmsDataSourceNameSettingMap, XContentType.JSON));
    }
    if (valueMap.get("rdmsTimeZone") instanceof String rdmsTimeZone) {
      Map<String, Object> rdmsTimeZoneSettingMap = createTextSettingMap(sourceValues, "rdmsTimeZone", rdmsTimeZone);
      requests.add(new IndexRequest(newIndex.getName()).id((String) rdmsTimeZoneSettingMap.get("id")).source(rdmsTimeZoneSettingMap, XContentType.JSON));
    }
    if (valueMap.get("parent") instanceof Map parentMap && parentMap.get("table") instanceof String rdmsParentTable) {
      Map<String, Object> rdmsParentTableSettingMap = createTextSettingMap(sourceValues, "rdmsParentTable", rdmsParentTable);
      requests.add(new IndexRequest(newIndex.getName()).id((String) rdmsParentTableSettingMap.get("id")).source(rdmsParentTableSettingMap, XContentType.JSON));
    }
    if (valueMap.get("child") instanceof Map childMap && childMap.get("table") instanceof String rdmsChildTable) {
      Map<String, Object> rdmsChildTableSettingMap = createTextSettingMap(sourceValues, "rdmsChildTable", rdmsChildTable);
      requests.add(new IndexRequest(newIndex.getName()).id((String) rdmsChildTableSettingMap.get("id")).source(rdmsChildTableSettingMap, XContentType.JSON));
    }
    return requests.isEmpty() ? null : requests;
  }

  /**
   * Unlike the other converters, parent and child maps are carried over whole as json settings
   * with no inner key required, so even an empty parent map yields a parentFields setting.
   */
  private List<IndexRequest> convertFieldsSetting(IndexToMigrate newIndex, Map<String, Object> sourceValues) {
    if (sourceValues == null) {
      return null;
    }
    if (!"logservice".equals(sourceValues.get("moduleId"))) {
      return null;
    }
    if ("noinstance".equals(sourceValues.get("instanceId"))) {
      return null;
    }
    if (!"fields".equals(sourceValues.get("name"))) {
      return null;
    }
    if (!(sourceValues.get("value") instanceof Map)) {
      return null;
    }

    Map valueMap = (Map) sourceValues.get("value");
    List<IndexRequest> requests = new ArrayList<>();
    if (valueMap.get("parent") instanceof Map parentMap) {
      Map<String, Object> parentFieldsSettingMap = createJsonSettingMap(sourceValues, "parentFields", parentMap);
      requests.add(new IndexRequest(newIndex.getName()).id((String) parentFieldsSettingMap.get("id")).source(parentFieldsSettingMap, XContentType.JSON));
    }
    if (valueMap.get("child") instanceof Map childMap) {
      Map<String, Object> childFieldsSettingMap = createJsonSettingMap(sourceValues, "childFields", childMap);
      requests.add(new IndexRequest(newIndex.getName()).id((String) childFieldsSettingMap.get("id")).source(childFieldsSettingMap, XContentType.JSON));
    }
    return requests.isEmpty() ? null : requests;
  }

  private Map<String, Object> createTextSettingMap(Map<String, Object> baseSettingValues, String settingName, String textValue) {
    return createSettingMap(baseSettingValues, settingName, "text", textValue);
  }

  private Map<String, Object> createJsonSettingMap(Map<String, Object> baseSettingValues, String settingName, Map mapValue) {
    return createSettingMap(baseSettingValues, settingName, "json", mapValue);
  }

  /**
   * Shared builder for the split settings. The module and instance fields are the String.valueOf
   * of the source values, and the fixed string none fills the position where
   * migrateProcessorSetting passes the source's instanceType.
   */
  private Map<String, Object> createSettingMap(Map<String, Object> baseSettingValues, String settingName, String valueType, Object value) {
    return createV1SettingMap(
        createV1SettingId(
            (String) baseSettingValues.get("moduleId"),
            (String) baseSettingValues.get("instanceId"),
            settingName
        ),
        String.valueOf(baseSettingValues.get("moduleId")),
        String.valueOf(baseSettingValues.get("instanceId")),
        "none",
        settingName,
        valueType,
        value
    );
  }
}
