/*
 * Reads and writes a single document in the "documentation-data" index, keyed by the id passed at
 * construction. Each instance takes the OpenSearch service from the DocumentationModule singleton.
 * Construction first asks that service to prepare the indices described in the bundle's
 * managed_indices.json, and logs rather than throws if that fails. After that, getIndexResponse
 * writes the document and getDocumentSourceMap reads it back.
 */
package de.solnotor.bpc.module.documentation;

import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.module.JsonDefaultsUtil;

import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.index.IndexResponse;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Stores and reads a documentation document, identified by its id, in the "documentation-data" OpenSearch index.
 */
public class DocumentationCache {
    /**
     * Resolved from the module singleton before the constructor body runs, so a missing OpenSearch
     * service surfaces as the ServiceNotFoundException the constructor declares.
     */
    OpenSearchService openSearchService = DocumentationModule.getInstance().getOpenSearchService();
    final String id;

    public DocumentationCache(String id) throws ServiceNotFoundException {
        this.id = id;
        try {
            // Runs on every construction, so each new cache repeats the index preparation request.
            createIndices();
        } catch (OpenSearchRelatedException e) {
            // failures while preparing the managed indices are logged; construction continues
            Logger.getLogger(DocumentationCache.class.getName())
                    .log(Level.WARNING, "Preparing the managed indices failed for documentation cache " + id, e);
        }
    }

    private void createIndices() throws OpenSearchRelatedException {
        Bundle bundle = FrameworkUtil.getBundle(getClass());
        // The configuration file is loaded from this class's own OSGi bundle, not from the
        // filesystem.
        Map<String, Object> managedIndicesConfigMap = JsonDefaultsUtil.loadJsonFileAsMap(bundle, "managed_indices.json");
        openSearchService.prepareManagedIndices(managedIndicesConfigMap);
    }

    /**
     * Indexes source as the whole document under this cache's id, replacing any earlier document
     * with that id. The IMMEDIATE refresh policy makes the write visible to the next get without
     * waiting for a periodic refresh.
     */
    public IndexResponse getIndexResponse(Map<String, Object> source) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        IndexRequest indexRequest = new IndexRequest()
                .index("documentation-data")
                .source(source)
                .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE)
                .id(id);
        return openSearchService.index(indexRequest, RequestOptions.DEFAULT);
    }


    public Map<String, Object> getDocumentSourceMap() throws OpenSearchIndexNotFoundException, OpenSearchRelatedException {
        GetResponse fetch = openSearchService.get(new GetRequest("documentation-data", this.id), RequestOptions.DEFAULT);
        if (fetch.isExists()) {
            return fetch.getSourceAsMap();
        }
        // A missing document yields an empty immutable map instead of null. Callers therefore
        // cannot tell an absent document from a stored empty one, and must not modify the result.
        return Collections.emptyMap();
    }
}
