package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * Migrates the bpc configuration from model version 26 to version 27.
 * It does the following:
 * - Migrate the "function_changeStateConfig" module setting of the 'monitor' module by moving "childStatus" into "metadata".
 * - Build the "actionEndpointProcessor", "changeStateEndpointProcessor" and "vpsEndpointProcessor" module instance settings of the 'monitor' module from "inubit_proxyId", "inubit_baseUrl" and "inubit_actionEndpoint", "inubit_changeStateEndpoint", "inubit_VpsEndpoint".
 * - Remove settings from the 'monitor' module that aren't needed anymore.
 * - Remove 'guiModules' setting of the '_core' module.
 */
public class BpcConfigurationIndexMigrationFromModelVersion26To27 extends AllSearchHitsMigration {

  private static final Logger LOGGER = LogManager.getLogger(BpcConfigurationIndexMigrationFromModelVersion26To27.class);
  /**
   * The three inubit endpoint names listed here are read from the old index while the processor
   * settings are built, so omitting them from the new index does not lose their values.
   * inubit_proxyId and inubit_baseUrl are not listed, so they are copied.
   */
  private static final Set<String> UNUSED_SETTINGS =
      Set.of("inubit_actionEndpoint", "inubit_changeStateEndpoint", "inubit_VpsEndpoint",
          "inubit_aperakEndPoint", "inubit_dbGridId", "inubit_pmMandant");

  public BpcConfigurationIndexMigrationFromModelVersion26To27(OpenSearchService oss) {
    super(oss, 27);
  }

  @Override
  List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
    Map<String, Object> sourceValues = hit.getSourceAsMap();

    if (!hit.getId().equals(sourceValues.get("id"))) {
      LOGGER.warn("Skipping document with ID mismatch: {} != {}", hit.getId(), sourceValues.get("id"));
      return null;
    }

    // name and moduleId are cast to String, so a non-String value in either throws
    // ClassCastException out of this method.
    final String settingName = (String) sourceValues.get("name");
    final String moduleId = (String) sourceValues.get("moduleId");
    // Every non-monitor document leaves through this branch; guiModules is dropped only when its
    // module is _core.
    if (!"monitor".equals(moduleId)) {
      if ("_core".equals(moduleId) && "guiModules".equals(settingName)) {
        return null;
      }
      return Collections.singletonList(new IndexRequest(newIndex.getName()).id(hit.getId()).source(sourceValues, XContentType.JSON));
    }

    // A processor setting is rebuilt only when a document with the processor's name already exists
    // in the old index. An instance that has the inubit values but no such document gets no
    // processor setting from this code.
    if ("function_changeStateConfig".equals(settingName)) {
      return migrateChangeStateConfig(hit.getId(), sourceValues, newIndex.getName());
    } else if ("actionEndpointProcessor".equals(settingName)) {
      return migrateProcessorSetting(osClient, oldIndex, newIndex, hit.getId(), sourceValues, "inubit_actionEndpoint", "actionEndpointProcessor");
    } else if ("vpsEndpointProcessor".equals(settingName)) {
      return migrateProcessorSetting(osClient, oldIndex, newIndex, hit.getId(), sourceValues, "inubit_VpsEndpoint", "vpsEndpointProcessor");
    } else if ("changeStateEndpointProcessor".equals(settingName)) {
      return migrateProcessorSetting(osClient, oldIndex, newIndex, hit.getId(), sourceValues, "inubit_changeStateEndpoint", "changeStateEndpointProcessor");
    } else if (UNUSED_SETTINGS.contains(settingName)) {
      return null;
    }

    return Collections.singletonList(new IndexRequest(newIndex.getName()).id(hit.getId()).source(sourceValues, XContentType.JSON));
  }

  /**
   * Nests each childStatus under a fresh metadata map, replacing any existing metadata entry on
   * that item; for example, {state A, childStatus DONE} becomes {state A, metadata {childStatus
   * DONE}}. Items are changed in place inside sourceValues, which is why that same map is written
   * afterwards.
   */
  private List<IndexRequest> migrateChangeStateConfig(String settingId, Map<String, Object> sourceValues, String newIndexName) {
    final Object value = sourceValues.get("value");

    // The value should be a List<Map<String, Object>>. Check and cast defensively.
    if (!(value instanceof List)) {
      LOGGER.warn("Skipping 'function_changeStateConfig' migration for setting '{}' because its value is not a list.", settingId);
      return Collections.singletonList(new IndexRequest(newIndexName).id(settingId).source(sourceValues, XContentType.JSON));
    }

    // The unchecked cast cannot fail by itself. A ClassCastException comes from the loop meeting
    // an element that is not a Map, and items handled before it keep their change in the map
    // written below.
    try {
      @SuppressWarnings("unchecked")
      final List<Map<String, Object>> configList = (List<Map<String, Object>>) value;

      boolean modified = false;

      for (Map<String, Object> item : configList) {
        if (item.containsKey("childStatus")) {
          final Object childStatusValue = item.remove("childStatus");
          final Map<String, Object> metadata = new HashMap<>();
          metadata.put("childStatus", childStatusValue);
          item.put("metadata", metadata);
          modified = true;
        }
      }

      if (modified) {
        LOGGER.info("Migrated 'function_changeStateConfig' for setting ID '{}': moved 'childStatus' to metadata.", settingId);
      }
    } catch (ClassCastException e) {
      LOGGER.error("Failed to process 'function_changeStateConfig' with ID '{}' due to unexpected data structure. Copying original.", settingId, e);
    }

    return Collections.singletonList(new IndexRequest(newIndexName).id(settingId).source(sourceValues, XContentType.JSON));
  }

  /**
   * Needs a non-blank inubit_proxyId for the same monitor instance, otherwise the existing
   * document is copied unchanged. A missing backendconnection instance only logs a warning, and
   * the setting is still written.
   */
  private List<IndexRequest> migrateProcessorSetting(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, String settingId, Map<String, Object> sourceValues, String oldEndpointName, String newProcessorName) {
    final String instanceId = (String) sourceValues.get("instanceId");

    final String proxyId = queryMonitorSettingValueFromIndex(osClient, oldIndex.getName(), instanceId, "inubit_proxyId");
    if (proxyId != null && !proxyId.isBlank()) {
      final boolean proxyInstanceExists = doesModuleInstanceExistInIndex(osClient, oldIndex.getName(), "backendconnection", proxyId);
      if (!proxyInstanceExists) {
        LOGGER.warn("'{}' for instanceId '{}' was migrated successfully but 'Backend Connections' Module instance with ID '{}' was not found in the index.", newProcessorName, instanceId, proxyId);
      }

      final String baseUrl = queryMonitorSettingValueFromIndex(osClient, oldIndex.getName(), instanceId, "inubit_baseUrl");
      final String endpoint = queryMonitorSettingValueFromIndex(osClient, oldIndex.getName(), instanceId, oldEndpointName);

      final String bpcUrl = "bpc://backendconnection/%s%s%s".formatted(proxyId, Objects.toString(baseUrl, ""), Objects.toString(endpoint, ""));

      final String moduleId = (String) sourceValues.get("moduleId");
      final String instanceType = (String) sourceValues.get("instanceType");
      // The rebuilt setting keeps the source's moduleId, instanceId and instanceType and is stored
      // as text under an ID derived from the processor name.
      final String newSettingId = createV1SettingId(moduleId, instanceId, newProcessorName);
      final Map<String, Object> newSettingMap = createV1SettingMap(newSettingId, moduleId, instanceId, instanceType, newProcessorName, "text", bpcUrl);

      return Collections.singletonList(new IndexRequest(newIndex.getName()).id(newSettingId).source(newSettingMap, XContentType.JSON));
    }

    LOGGER.warn("No inubit_proxyId found for instanceId {}. Skipping migration.", instanceId);
    return Collections.singletonList(new IndexRequest(newIndex.getName()).id(settingId).source(sourceValues, XContentType.JSON));
  }

  /**
   * Looks up a monitor instance setting by its ID and returns the first hit's value, or null when
   * nothing is found. Any failure, including a value that is not a String, throws.
   */
  private String queryMonitorSettingValueFromIndex(RestHighLevelClient osClient, String indexName, String instanceId, String settingName) {
    try {
      // A term query matches the exact stored id; if several documents share it, only the first
      // hit's value is used.
      final String identityProviderSettingId = createV1SettingId("monitor", instanceId, settingName);
      final SearchRequest request = new SearchRequest()
          .indices(indexName)
          .source(new SearchSourceBuilder().query(QueryBuilders.termQuery("id", identityProviderSettingId)));
      final SearchResponse response = osClient.search(request, RequestOptions.DEFAULT);
      final SearchHit[] hits = response.getHits().getHits();
      return hits == null || hits.length == 0 ? null : (String) hits[0].getSourceAsMap().get("value");
    } catch (Exception ex) {
      throw new IllegalStateException("Failed to read setting " + settingName + " of instance " + instanceId, ex);
    }
  }

  /**
   * Counts the documents carrying both the module and instance ID. A null or blank instance ID and
   * an IOException both give false, which the caller handles like a missing instance.
   */
  private boolean doesModuleInstanceExistInIndex(RestHighLevelClient osClient, String indexName, String moduleId, String instanceId) {
    if (instanceId == null || instanceId.isBlank()) {
      return false;
    }
    try {
      // Build query
      final SearchRequest request = new SearchRequest(indexName);
      final SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
      sourceBuilder.query(QueryBuilders.boolQuery()
          .must(QueryBuilders.termQuery("moduleId", moduleId))
          .must(QueryBuilders.termQuery("instanceId", instanceId)));

      // Optimization: we only want the count, not the documents.
      sourceBuilder.size(0);
      sourceBuilder.fetchSource(false);
      request.source(sourceBuilder);

      // Execute request
      final SearchResponse response = osClient.search(request, RequestOptions.DEFAULT);
      // requireNonNull throws NullPointerException when the response carries no total-hits
      // information, and that exception is not caught here.
      return Objects.requireNonNull(response.getHits().getTotalHits()).value > 0;
    } catch (IOException e) {
      LOGGER.error("Error while checking for existence of module instance '{}' (module '{}') in index '{}'", instanceId, moduleId, indexName, e);
      return false;
    }
  }

}
