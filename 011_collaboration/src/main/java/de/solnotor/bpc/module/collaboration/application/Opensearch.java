/*
 * Wraps the OpenSearch service obtained from the collaboration module and offers create, update,
 * get, delete and bulk operations against its high-level REST client. The service is looked up
 * once in the constructor and kept in a field, so later calls go through that same client. Index,
 * update and bulk requests set the refresh policy to IMMEDIATE, and single-document indexing also
 * triggers an explicit refresh, so written documents are searchable as soon as the call returns.
 * Further helpers raise a cluster setting and list cluster settings as plain maps.
 */
package de.solnotor.bpc.module.collaboration.application;

import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.module.JsonDefaultsUtil;
import de.solnotor.bpc.module.collaboration.CollaborationModule;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.opensearch.action.delete.DeleteResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.core.rest.RestStatus;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class Opensearch {

  private static final Logger LOG = Logger.getLogger(Opensearch.class.getName());

  /**
   * Null until the constructor runs getOpenSearchService; the synchronized methods read it and
   * fill it.
   */
  private OpenSearchService openSearchService = null;

  public Opensearch() {
    this.openSearchService = getOpenSearchService();
  }

  public synchronized RestHighLevelClient getClient() {
    return openSearchService.getClient();
  }

  /**
   * Lazily fetches the service from the module and caches it. If the module reports
   * ServiceNotFoundException, an IllegalStateException is thrown instead and the field stays null,
   * so the next call tries the lookup again.
   */
  public synchronized OpenSearchService getOpenSearchService() {
    if (openSearchService == null) {
      try {
        CollaborationModule collabModule = CollaborationModule.getInstance();
        openSearchService = collabModule.getOpenSearchService();

      } catch (ServiceNotFoundException e) {
        throw new IllegalStateException(
            "Elasticsearch service is not available at the moment.");
      }
    }
    return openSearchService;
  }

  /**
   * Reads managed_indices.json from this class's OSGi bundle and hands the parsed map to the
   * service, which prepares the indices it describes.
   */
  public synchronized void createCollabIndices() throws Exception {

    final Bundle bundle = FrameworkUtil.getBundle(this.getClass());
    final Map<String, Object> managedIndicesConfigMap = JsonDefaultsUtil
        .loadJsonFileAsMap(bundle, "managed_indices.json");

    openSearchService.prepareManagedIndices(managedIndicesConfigMap);
  }

  public org.opensearch.action.bulk.BulkResponse doBulkRequest(org.opensearch.action.bulk.BulkRequest bulk)
      throws IOException {

    // Modifies the caller's request so shards refresh right after the bulk write and the results
    // are searchable immediately.
    bulk.setRefreshPolicy(org.opensearch.action.support.WriteRequest.RefreshPolicy.IMMEDIATE);
    return getClient().bulk(bulk, org.opensearch.client.RequestOptions.DEFAULT);
  }

  public org.opensearch.action.index.IndexResponse createItem(final String index,
      final Map<String, Object> item) throws IOException {
    org.opensearch.action.index.IndexRequest ir = getIndexRequest(index, item);
    return getIndexResponse(ir);
  }

  /**
   * Builds a partial-document update: only the keys present in data are changed on the stored
   * document.
   */
  public org.opensearch.action.update.UpdateRequest getUpdateRequest(final String indexName, final String id,
      Map<String, Object> data) {
    return new org.opensearch.action.update.UpdateRequest().index(indexName).id(id)
        .setRefreshPolicy(org.opensearch.action.support.WriteRequest.RefreshPolicy.IMMEDIATE).doc(data);
  }

  public org.opensearch.action.update.UpdateResponse fromUpdateRequest(org.opensearch.action.update.UpdateRequest ur)
      throws IOException {
    return getClient().update(ur, org.opensearch.client.RequestOptions.DEFAULT);
  }

  public Map<String, Object> getItemSourceAsMap(String index, String itemId) throws IOException {
    final org.opensearch.action.get.GetResponse fetch = getClient().get(new org.opensearch.action.get.GetRequest(index, itemId),
            org.opensearch.client.RequestOptions.DEFAULT);

    return fetch.getSourceAsMap();
  }

  /**
   * A null id leaves the id unset so OpenSearch generates one; the IndexResponse then reports the
   * generated id.
   */
  public org.opensearch.action.index.IndexRequest getIndexRequest(String index, Map<String, Object> source, String id) {
    org.opensearch.action.index.IndexRequest ir = new org.opensearch.action.index.IndexRequest().index(index).source(source)
        .setRefreshPolicy(org.opensearch.action.support.WriteRequest.RefreshPolicy.IMMEDIATE);
    if (id != null) {
      ir.id(id);
    }
    return ir;
  }

  public org.opensearch.action.index.IndexRequest getIndexRequest(String index, Map<String, Object> source) {
    return getIndexRequest(index, source, null);
  }

  /**
   * Same as the three-argument form but with the id before the source map; check the argument
   * order when picking an overload.
   */
  public org.opensearch.action.index.IndexRequest getIndexRequest(String index, String docId, Map<String, Object> source) {
    return getIndexRequest(index, source, docId);
  }

  /**
   * Sends the request and then refreshes only its target index, on top of the IMMEDIATE policy set
   * by getIndexRequest.
   */
  public org.opensearch.action.index.IndexResponse getIndexResponse(org.opensearch.action.index.IndexRequest request)
      throws IOException {
    String index = request.index();
    org.opensearch.action.index.IndexResponse ir = getClient().index(request,
            org.opensearch.client.RequestOptions.DEFAULT);
    forceIndicesRefresh(index);
    return ir;

  }

  /**
   * An empty varargs array targets all indices, as the OpenSearch refresh API does for an empty
   * index list.
   */
  public void forceIndicesRefresh(final String... indexNames) throws IOException {
    getClient().indices().refresh(new org.opensearch.action.admin.indices.refresh.RefreshRequest(indexNames),
            org.opensearch.client.RequestOptions.DEFAULT);
  }

  /**
   * Returns the id echoed by the update response, which is the id passed in.
   */
  public String doUpdate(final String indexName, final String id, final Map<String, Object> data)
      throws IOException {
    final org.opensearch.action.update.UpdateResponse r = fromUpdateRequest(getUpdateRequest(indexName, id, data));
    return r.getId();
  }

  public String doCreate(final String indexName, final Map<String, Object> data) throws IOException {
    // Lets OpenSearch assign the id and returns it to the caller.
    org.opensearch.action.index.IndexResponse response = getIndexResponse(getIndexRequest(indexName, data,null));
    return response.getId();
  }

  public String doCreate(final String indexName, final Map<String, Object> data, final String id) throws IOException {
    org.opensearch.action.index.IndexResponse response = getIndexResponse(getIndexRequest(indexName, data, id));
    return response.getId();
  }

  /**
   * Any status other than NOT_FOUND counts as success, so deleting an id that does not exist
   * returns false.
   */
  public boolean doDeleteSuccess(final String indexName, final String id) throws IOException {
    final DeleteResponse deleteResponse = getClient().delete(new org.opensearch.action.delete.DeleteRequest(indexName, id),
        RequestOptions.DEFAULT);
    return deleteResponse.status() != RestStatus.NOT_FOUND;
  }

  public boolean doBulkSuccess(org.opensearch.action.bulk.BulkRequest br) throws IOException {
    final org.opensearch.action.bulk.BulkResponse response = doBulkRequest(br);
    // hasFailures is true when at least one item failed, so a partly applied bulk reports false
    // even though its other items were written.
    return !response.hasFailures();
  }

  /**
   * Only action "delete" adds requests, one DeleteRequest per id; any other action adds nothing.
   * action must be non-null whenever ids is non-empty, since equals is called on it.
   */
  public boolean doBulkSuccess(String indexName, String action, List<String> ids) throws IOException {
    org.opensearch.action.bulk.BulkRequest bulkDeleteRequests = new org.opensearch.action.bulk.BulkRequest();
    //TODO implement somehow insert (raw opensearch json) and update (partial)
    ids.forEach(id -> {
      if (action.equals("delete"))
        bulkDeleteRequests.add(new org.opensearch.action.delete.DeleteRequest(indexName, id));
    });

    return doBulkSuccess(bulkDeleteRequests);

  }

  /*
      Cluster settings helper
   */
  public Map<String, Object> changeClusterSettings() throws IOException {
    // Sets indices.query.bool.max_clause_count to 4096 as a persistent setting, which survives a
    // full cluster restart, unlike a transient one.
    org.opensearch.action.admin.cluster.settings.ClusterUpdateSettingsRequest request = new org.opensearch.action.admin.cluster.settings.ClusterUpdateSettingsRequest();

    String persistentSettingKey = "indices.query.bool.max_clause_count";
    String persistentSettingValue = "4096";

    org.opensearch.common.settings.Settings persistentSettings =
            org.opensearch.common.settings.Settings.builder()
                    .put(persistentSettingKey, persistentSettingValue).build();
    request.persistentSettings(persistentSettings);

    // Reaches the client through the module's Opensearch instance rather than through this
    // object's service field.
    final RestHighLevelClient client = CollaborationModule.getInstance().getOpenSearch().getClient();
    org.opensearch.action.admin.cluster.settings.ClusterUpdateSettingsResponse response =
            client.cluster().putSettings(request, org.opensearch.client.RequestOptions.DEFAULT);

    // The map reports only whether the cluster acknowledged the change.
    return Map.of("success",response.isAcknowledged());
  }

  /** Helper for listing all cluster settings **/
  public Map<String, Object> listClusterSettings() throws IOException {
    org.opensearch.action.admin.cluster.settings.ClusterGetSettingsRequest request = new org.opensearch.action.admin.cluster.settings.ClusterGetSettingsRequest();
    // Including defaults makes the response also carry every setting the cluster has not
    // overridden.
    request.includeDefaults(true);
    // Waits up to one minute for the cluster manager node to answer.
    request.masterNodeTimeout(org.opensearch.common.unit.TimeValue.timeValueMinutes(1));

    final RestHighLevelClient client = CollaborationModule.getInstance().getOpenSearch().getClient();
    org.opensearch.action.admin.cluster.settings.ClusterGetSettingsResponse response = client.cluster().getSettings(request, org.opensearch.client.RequestOptions.DEFAULT);
    org.opensearch.common.settings.Settings defaults = response.getDefaultSettings();
    org.opensearch.common.settings.Settings persistent = response.getPersistentSettings();
    org.opensearch.common.settings.Settings transients = response.getTransientSettings();
    Set<String> dNames = defaults.keySet();
    Set<String> pNames = persistent.keySet();
    Set<String> tNames = transients.keySet();

    Map<String,Object> dResults = new HashMap<>();
    // Default and persistent values are resolved through response.getSetting, while transient
    // values are read straight from the transient Settings.
    for (String settingName : dNames) {
      dResults.put(settingName, response.getSetting(settingName));
    }
    Map<String,Object> pResults = new HashMap<>();
    for (String settingName : pNames) {
      pResults.put(settingName, response.getSetting(settingName));
    }
    Map<String,Object> tResults = new HashMap<>();
    for (String settingName : tNames) {
      tResults.put(settingName, transients.get(settingName));
    }

    // Result shape: {"defaults": {...}, "persistent": {...}, "transient": {...}}, each inner map
    // keyed by setting name.
    Map<String,Object> r = new HashMap<>();
    r.put("defaults",dResults);
    r.put("persistent",pResults);
    r.put("transient",tResults);

    return r;
  }

}
