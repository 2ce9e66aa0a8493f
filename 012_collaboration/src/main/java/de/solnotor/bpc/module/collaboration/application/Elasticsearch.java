/*
 * Wraps an injected ElasticsearchService to expose its RestHighLevelClient, create the managed
 * indices described by a JSON file in this OSGi bundle, and run single-document get and index
 * calls. Index requests built here use refresh policy IMMEDIATE, and getIndexResponse also
 * refreshes the target index explicitly after writing, so a search issued next can see the
 * document. The client and service accessors and index creation are synchronized on the instance;
 * the document methods are not.
 */
package de.solnotor.bpc.module.collaboration.application;

import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.module.JsonDefaultsUtil;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Logger;

import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * This class handles the Elasticsearch access
 */
public class Elasticsearch {
    private final static Logger LOG = Logger.getLogger(Elasticsearch.class.getName());

    /**
     * Set once by the constructor. Only getElasticsearchService checks it for null; getClient and
     * createCollabIndices call it directly.
     */
    private ElasticsearchService elasticsearchService;


    public Elasticsearch(ElasticsearchService elasticsearchService){
        LOG.info("Elasticsearch");
        this.elasticsearchService = elasticsearchService;
    }

    public synchronized RestHighLevelClient getClient() {
        LOG.info("getClient");
        return elasticsearchService.getClient();
    }

    public synchronized ElasticsearchService getElasticsearchService() {
        LOG.info("getElasticsearchService");
        if(elasticsearchService == null) throw new IllegalStateException("Elasticsearch service is not available at the moment.");
        return elasticsearchService;
    }

    /**
     * @throws ElasticsearchRelatedException - if the managed indices cannot created
     */
    public synchronized void createCollabIndices() throws ElasticsearchRelatedException {
        LOG.info("createCollabIndices");
        // The bundle is resolved from this class, so managed_indices.json is read from the bundle
        // that contains this code, and the resulting map is passed on unchanged.
        Bundle bundle = FrameworkUtil.getBundle(getClass());
        Map<String, Object> managedIndicesConfigMap = JsonDefaultsUtil.loadJsonFileAsMap(bundle, "managed_indices.json");

        // create indices if not existing
        elasticsearchService.prepareManagedIndices(managedIndicesConfigMap);

    }

    /**
     * Returns the raw GetResponse, so the caller must check whether the document exists.
     */
    public GetResponse getItem(String index, String itemId) throws IOException {
        GetResponse fetch = getClient().get(new GetRequest(index, itemId), RequestOptions.DEFAULT);

        return fetch;
    }

    public Map<String, Object> getItemSourceAsMap(String index, String itemId) throws IOException {
        GetResponse fetch = getClient().get(new GetRequest(index, itemId), RequestOptions.DEFAULT);
        return fetch.getSourceAsMap();
    }
    /**
     * No id is set, so Elasticsearch assigns one; the overload below fixes the id, and a write
     * with an existing id replaces that document.
     */
    public IndexRequest getIndexRequest(String index, Map<String, Object> source){
        return new IndexRequest().index(index).source(source).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
    }


    public IndexRequest getIndexRequest(String index, String docId, Map<String, Object> source){
        return new IndexRequest().index(index).id(docId).source(source).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
    }

    public IndexResponse getIndexResponse(IndexRequest request) throws IOException {
        // The index name is read before the request is sent, so the refresh below targets the same
        // index the document went to.
        String index = request.index();
        IndexResponse ir = getClient().index(request, RequestOptions.DEFAULT);
        forcedElasticsearchIndicesRefresh(index);
        return ir;
    }

    /**
     * Force a refresh of the specified index (or multiple indices at once)
     * @param indexNames - Names of the indices to be refreshed
     */
    public void forcedElasticsearchIndicesRefresh(String... indexNames) throws IOException {
        getClient().indices().refresh(new RefreshRequest(indexNames), RequestOptions.DEFAULT);
    }
}
