/*
 * Copies each document of a settings index into a new index, changing two kinds of settings on the
 * way. A hit is first checked for a matching document ID and source "id", and then routed by its
 * name, module, instance and type fields. The JSON API-key setting has its value rebuilt from a
 * map keyed by API key into a list of entries that each carry their key. The forms renderer URL
 * setting gets a fixed value. Every other document is written unchanged under the same ID.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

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
 * 1. Converts API keys into a list of keys<br>
 * 2. Sets the forms renderer URL to 'bpc-forms-renderer/index.html'
 */
public class BpcConfigurationIndexMigrationFromModelVersion33To34 extends AllSearchHitsMigration {

  private static final Logger LOGGER = LogManager.getLogger(BpcConfigurationIndexMigrationFromModelVersion33To34.class);

  /**
   * The four constants together identify the API-key setting, and a document is converted only
   * when all four match.
   */
  private static final String SETTING_NAME = "apiKeys";
  private static final String MODULE_ID = "_core";
  private static final String INSTANCE_ID = "noinstance";
  private static final String VALUE_TYPE = "json";

  /**
   * The renderer URL setting is matched on name, module and instance only, so its value is
   * replaced whatever its type.
   */
  private static final String FORMS_RENDERER_URL_SETTING_NAME = "rendererUrl";
  private static final String FORMS_MODULE_ID = "forms";
  private static final String FORMS_INSTANCE_ID = "noinstance";

  public BpcConfigurationIndexMigrationFromModelVersion33To34(OpenSearchService oss) {
    super(oss, 34);
  }

  @Override
  List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
    Map<String, Object> sourceValues = hit.getSourceAsMap();

    // CHECK
    if (!hit.getId().equals(sourceValues.get("id"))) {
      LOGGER.warn("Skipping document with ID mismatch: {} != {}", hit.getId(), sourceValues.get("id"));
      return null;
    }

    String settingId = (String)sourceValues.get("id");
    String settingName = (String)sourceValues.get("name");
    String moduleId = (String)sourceValues.get("moduleId");
    String instanceId = (String)sourceValues.get("instanceId");
    String valueType = (String)sourceValues.get("type");

    // Each comparison calls equals on the constant, so a missing field gives false instead of a
    // NullPointerException.
    if (SETTING_NAME.equals(settingName) && INSTANCE_ID.equals(instanceId) && MODULE_ID.equals(moduleId) && VALUE_TYPE.equals(valueType)) {
      return migrateApiKeysToList(newIndex, settingId, sourceValues);
    }

    if (FORMS_RENDERER_URL_SETTING_NAME.equals(settingName) && FORMS_INSTANCE_ID.equals(instanceId) && FORMS_MODULE_ID.equals(moduleId)) {
      // ADAPT VALUE
      sourceValues.put("value", "bpc-forms-renderer/index.html");
    }

    return Collections.singletonList(new IndexRequest(newIndex.getName()).id(hit.getId()).source(sourceValues, XContentType.JSON));
  }

  /**
   * Builds the request for the API-key setting; the identifying fields are read again from the
   * source to rebuild the document.
   */
  private List<IndexRequest> migrateApiKeysToList(IndexToMigrate newIndex, String settingId, Map<String, Object> sourceValues) {
    // MIGRATE
    final String moduleId = (String)sourceValues.get("moduleId");
    final String instanceId = (String)sourceValues.get("instanceId");
    final String instanceType = (String)sourceValues.get("instanceType");
    final String settingName = (String)sourceValues.get("name");

    final Object value = sourceValues.get("value");
    if (value instanceof Map) {
      // UPDATE VALUE TO BE A LIST OF API KEYS INSTEAD OF A MAP OF API KEYS
      final List<Map<String, Object>> apiKeyList = new ArrayList<>();
      final Map<String, Object> valueMap = (Map<String, Object>)value;
      // Example: {"k1": {"name": "a"}, "k2": "x"} becomes [{"name": "a", "apiKey": "k1"}]; entries
      // whose value is not a map are dropped.
      for (String key : valueMap.keySet()) {
        final Object apiKeyObj = valueMap.get(key);
        if (apiKeyObj instanceof Map<?, ?>) {
          final Map<String, Object> apiKeyValueMap = (Map<String, Object>)apiKeyObj;
          // ADD THE KEY AS 'apiKey' FIELD TO THE API KEY MAP AND FLATTEN THE MAP OF API KEYS TO BE A LIST
          final HashMap<String, Object> newApiKeyValueMap = new HashMap<>(apiKeyValueMap);
          // An "apiKey" field already present in the entry is replaced by the map key.
          newApiKeyValueMap.put("apiKey", key);
          apiKeyList.add(newApiKeyValueMap);
        }
      }

      // The new document is built from the identifying fields and the list, not from sourceValues,
      // so other source fields are not passed along here.
      final Map<String, Object> newSettingMap = createV1SettingMap(settingId, moduleId, instanceId, instanceType, settingName, VALUE_TYPE, apiKeyList);


      return Collections.singletonList(new IndexRequest(newIndex.getName()).id(settingId).source(newSettingMap, XContentType.JSON));
    } else {
      // A value that is not a map, for example one that is already a list, is written unchanged.
      return Collections.singletonList(new IndexRequest(newIndex.getName()).id(settingId).source(sourceValues, XContentType.JSON));
    }
  }

}
