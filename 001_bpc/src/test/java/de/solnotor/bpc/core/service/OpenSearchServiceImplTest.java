/*
 * Tests OpenSearchServiceImpl against a live OpenSearch cluster reached through the configured
 * hosts. Setup uses a plain RestClient to delete the bpc- and oss-test indices and to plant an
 * older notification index holding one document. It then starts the service with proxied bundle
 * context and configuration, so the service's startup must create its managed indices and migrate
 * that old index. All tests share the one static service and may run in any order, so each works
 * on its own oss-test names, which teardown deletes before shutting the service down.
 */
package de.solnotor.bpc.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchHost;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.client.Request;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestClient;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Runs against the OpenSearch of this machine (system property de.solnotor.bpc.core.opensearch.hosts,
 * default http://localhost:9200). It deletes the bpc-* indices there first.
 */
class OpenSearchServiceImplTest {

    /**
     * Reads the same system property the service reads for its hosts, so setup and service talk to
     * the same cluster; the fallback applies only when the property is unset.
     */
    private static final String HOSTS = System.getProperty(OpenSearchServiceImpl.CORE_CONFIGURATION_OPENSEARCH_HOSTS, "http://localhost:9200");
    /**
     * Set once in setup and shut down in teardown; every test uses this instance.
     */
    private static OpenSearchService oss;

    @BeforeAll
    static void startServiceOnAnOpenSearchWithAnOldNotificationIndex() throws Exception {
        // A bare client is needed here because the service must not exist yet: the old state has
        // to be in place before the service's startup looks at it.
        try (RestClient rest = RestClient.builder(HttpHost.create(HOSTS)).build()) {
            // The comma-separated wildcard list clears what earlier runs left behind, so creation
            // and migration start from nothing.
            rest.performRequest(new Request("DELETE", "/bpc-*,oss-test*"));
            Request oldIndex = new Request("PUT", "/bpc-notification_1");
            // The old index is reachable through the alias, and its _meta model_version of 3 is
            // the version startup compares against; after startup the test expects version 4.
            oldIndex.setJsonEntity("{\"aliases\":{\"bpc-notification\":{}},\"mappings\":{\"_meta\":{\"model_version\":3}}}");
            rest.performRequest(oldIndex);
            // refresh=true makes the document visible at once, so the migration that copies it
            // finds it.
            Request oldDocument = new Request("PUT", "/bpc-notification_1/_doc/n1?refresh=true");
            oldDocument.setJsonEntity("{\"type\":\"link\",\"typeSpecificData\":{\"url\":\"/x\"},\"recipients\":[\"Jane Doe\"]}");
            rest.performRequest(oldDocument);
        }
        // Construction runs the startup against the staged state; the configuration proxy answers
        // the hosts key from the map and every other key with its default.
        oss = new OpenSearchServiceImpl(bundleContext(), configuration(Map.of(
                OpenSearchServiceImpl.CORE_CONFIGURATION_OPENSEARCH_HOSTS, HOSTS)));
    }

    @AfterAll
    static void stopService() {
        oss.deleteIndex("oss-test*");
        oss.shutdownService();
    }

    @Test
    void startCreatesTheManagedIndicesAndMigratesAnOlderIndex() throws Exception {
        // The alias resolves to a concrete index name, and aliasFromBpcIndexName must turn that
        // name back into the same alias.
        String configurationIndex = oss.getBpcIndexNameForAlias("bpc-configuration");
        assertEquals("bpc-configuration", oss.aliasFromBpcIndexName(configurationIndex));
        // The managed configuration index must carry the model version given for it in
        // managed_indices.json on the test class path.
        assertEquals(39, oss.getModelVersion("bpc-configuration"));
        assertTrue(oss.existsIndex("bpc-snapshot-index-model-versions"));

        // After migration the alias points to a new index: the old concrete index is closed rather
        // than deleted, and the document is read through the alias.
        assertEquals(4, oss.getModelVersion("bpc-notification"));
        assertTrue(oss.isClosed("bpc-notification_1"));
        Map<String, Object> migrated = oss.get(new GetRequest("bpc-notification", "n1"), RequestOptions.DEFAULT).getSourceAsMap();
        // The migration rewrote the document: type link became info, and the content of
        // typeSpecificData moved to linkData.
        assertEquals("info", migrated.get("type"));
        assertEquals(Map.of("url", "/x"), migrated.get("linkData"));
        // the managed mapping makes strings exact terms
        assertEquals(1, oss.search(new SearchRequest("bpc-notification").source(new SearchSourceBuilder()
                .query(QueryBuilders.termQuery("recipients", "Jane Doe"))), RequestOptions.DEFAULT).getHits().getTotalHits().value);
    }

    @Test
    void answersDocumentCallsAndReindexesThroughItsOwnMethods() throws Exception {
        // The returned concrete name is used once; later calls address the index as oss-test.
        String index = oss.createIndex("oss-test", null, null);
        // One document is written without refresh and 24 through the bulk, so the index holds 25.
        oss.index(new IndexRequest(index).id("a").source(Map.of("n", 0)), RequestOptions.DEFAULT);
        // The refresh policy makes the bulk visible to the following get and search without a
        // separate refresh call.
        BulkRequest bulk = new BulkRequest().setRefreshPolicy("true");
        for (int n = 1; n < 25; n++) {
            bulk.add(new IndexRequest("oss-test").id("d" + n).source(Map.of("n", n)));
        }
        assertFalse(oss.bulk(bulk, RequestOptions.DEFAULT).hasFailures());
        // A get by id is realtime in OpenSearch, so it finds the document written without refresh.
        assertEquals(0, oss.get(new GetRequest("oss-test", "a"), RequestOptions.DEFAULT).getSourceAsMap().get("n"));

        // pages of 10 hits, so the scroll is continued twice
        List<String> ids = new ArrayList<>();
        // The callback form hands over each hit of every page; with 25 documents and a page size
        // of 10, the first page and two scroll continuations deliver 10, 10 and 5 hits.
        oss.search(new SearchRequest("oss-test").source(new SearchSourceBuilder().size(10)), hit -> ids.add(hit.getId()));
        assertEquals(25, ids.size());

        // Deleting a leaves d1 to d24, and the range n >= 20 selects d20 to d24, so the copy holds
        // 5 documents.
        oss.delete(new DeleteRequest("oss-test", "a").setRefreshPolicy("true"), RequestOptions.DEFAULT);
        oss.reindex("oss-test", "oss-test-copy", QueryBuilders.rangeQuery("n").gte(20));
        assertEquals(5, oss.search(new SearchRequest("oss-test-copy"), RequestOptions.DEFAULT).getHits().getTotalHits().value);

        // deleteIndex answers true when it removed the index. Afterwards the exception variant and
        // a get on the missing index both raise OpenSearchIndexNotFoundException.
        assertTrue(oss.deleteIndex("oss-test-copy"));
        assertThrows(OpenSearchIndexNotFoundException.class, () -> oss.deleteIndexWithException("oss-test-copy"));
        assertThrows(OpenSearchIndexNotFoundException.class, () -> oss.get(new GetRequest("oss-test-copy", "d1"), RequestOptions.DEFAULT));
    }

    @Test
    void aLockIsHeldUntilItIsReleasedOrItsOwnerIsGone() throws Exception {
        // A second acquire of a held lock fails even from the same service, so the lock is not
        // reentrant; releasing it makes room for the stale-lock case.
        assertTrue(oss.acquireLock("oss-test"));
        assertFalse(oss.acquireLock("oss-test"));
        oss.releaseLock("oss-test");
        // left behind by a process of this host that no longer runs
        oss.createIndex(null, "oss-test_creation_lock", null, Map.of("_meta", Map.of("lock_owner_hostname",
                InetAddress.getLocalHost().getHostName(), "lock_owner_pid", 999999999, "lock_owner_jvm_start_time", 1)));
        assertTrue(oss.acquireLock("oss-test"));
        oss.releaseLock("oss-test");
    }

    @Test
    void hostsAreCommaSeparatedUrls() {
        // Spaces after a comma are tolerated, an explicit port is kept, a missing port becomes
        // 9200, and an entry without a scheme raises IllegalArgumentException.
        List<OpenSearchHost> hosts = OpenSearchServiceImpl.OpenSearchHosts.create("https://os1:9201, http://os2");
        assertEquals("https://os1:9201", hosts.get(0).toString());
        assertEquals("http://os2:9200", hosts.get(1).toString());
        assertThrows(IllegalArgumentException.class, () -> OpenSearchServiceImpl.OpenSearchHosts.create("os1:9200"));
    }

    /**
     * Every configuration method is answered with its first argument as the key and its second as
     * the default, so each called method must take a String key and a String default.
     */
    private static CoreBundleConfiguration configuration(Map<String, String> values) {
        return (CoreBundleConfiguration) Proxy.newProxyInstance(OpenSearchServiceImplTest.class.getClassLoader(),
                new Class<?>[]{CoreBundleConfiguration.class},
                (proxy, method, args) -> values.getOrDefault((String) args[0], (String) args[1]));
    }

    /**
     * The core bundle, serving managed_indices.json from the test class path; no other bundles.
     */
    private static BundleContext bundleContext() {
        // The bundle proxy answers only the calls the service's startup makes; every other method
        // answers null.
        ClassLoader loader = OpenSearchServiceImplTest.class.getClassLoader();
        // These headers mark the bundle as a BPC bundle whose activator is the core's.
        Hashtable<String, String> headers = new Hashtable<>(Map.of("BPC-Bundle", "true", "Bundle-Activator", "de.solnotor.bpc.core.BpcActivator"));
        Bundle bundle = (Bundle) Proxy.newProxyInstance(loader, new Class<?>[]{Bundle.class}, (proxy, method, args) -> switch (method.getName()) {
            case "getHeaders" -> headers;
            case "loadClass" -> loader.loadClass((String) args[0]);
            // findEntries and getResource answer the single managed_indices.json from the test
            // class path, whatever path or pattern is asked for.
            case "findEntries" -> Collections.enumeration(List.of(loader.getResource("managed_indices.json")));
            case "getResource" -> loader.getResource("managed_indices.json");
            case "getSymbolicName" -> "de.solnotor.bpc.bpc-be-core";
            case "getState" -> Bundle.STARTING;
            case "getBundleId" -> 0L;
            default -> null;
        });
        // The context hands out only this bundle; getBundles answers an empty array, so a scan
        // over installed bundles finds none.
        return (BundleContext) Proxy.newProxyInstance(loader, new Class<?>[]{BundleContext.class}, (proxy, method, args) -> switch (method.getName()) {
            case "getBundle" -> bundle;
            case "getBundles" -> new Bundle[0];
            default -> null;
        });
    }
}
