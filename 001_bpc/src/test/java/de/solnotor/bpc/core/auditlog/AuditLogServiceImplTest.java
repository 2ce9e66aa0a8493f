/*
 * Wires AuditLogServiceImpl to an OpenSearchAuditLogger, using the bundle context and
 * configuration from CoreServicesForTests. The test logs one DEBUG and one INFO entry under a
 * unique action name, then polls the audit index until an entry appears. It then checks that only
 * the INFO entry was written, together with its level, originator and new value.
 */
package de.solnotor.bpc.core.auditlog;

import static de.solnotor.bpc.core.CoreServicesForTests.bundleContext;
import static de.solnotor.bpc.core.CoreServicesForTests.openSearchService;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.auditlog.AuditLogLevel;
import de.solnotor.bpc.core.CoreServicesForTests;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.osgi.framework.BundleContext;

@ExtendWith(CoreServicesForTests.class)
class AuditLogServiceImplTest {

    /**
     * Refreshes the audit index before each search so recent writes are visible; matches on the
     * action field.
     */
    private static SearchHit[] entries(String action) throws Exception {
        openSearchService().refreshIndices(OpenSearchAuditLogger.INDEX_NAME);
        return openSearchService().getClient().search(new SearchRequest(OpenSearchAuditLogger.INDEX_NAME).source(
                new SearchSourceBuilder().query(QueryBuilders.matchQuery("action", action))), RequestOptions.DEFAULT).getHits().getHits();
    }

    @Test
    void writesEntriesFromTheLoggersLevelOnIntoTheAuditLogIndex() throws Exception {
        BundleContext bundleContext = bundleContext();
        // Fetches the configuration proxy that CoreServicesForTests registered, so the audit
        // service sees the same defaults as the other services.
        CoreBundleConfiguration configuration = bundleContext.getService(bundleContext.getServiceReference(CoreBundleConfiguration.class));
        AuditLogServiceImpl auditLogService = new AuditLogServiceImpl(bundleContext, configuration);
        auditLogService.setAuditLogger(new OpenSearchAuditLogger(bundleContext, configuration));
        // The nanoTime suffix makes the action unique, so entries left in the index by earlier
        // runs do not match.
        String action = "SettingUpdated" + System.nanoTime();

        try {
            // The OpenSearch audit logger starts at INFO, so the DEBUG entry is not written.
            auditLogService.log(AuditLogLevel.DEBUG, "admin", action, "Setting 'x' read", null, null);
            auditLogService.log(AuditLogLevel.INFO, "admin", action, "Setting 'x' updated", "5", "10");
            // Polls up to 50 times with 200 ms pauses, about 10 seconds, and stops at the first
            // hit.
            for (int i = 0; i < 50 && entries(action).length == 0; i++) {
                Thread.sleep(200);
            }
        } finally {
            // Shuts the service down in finally, so it is closed even if logging throws.
            auditLogService.shutdownService();
        }

        SearchHit[] entries = entries(action);
        assertEquals(1, entries.length);
        Map<String, Object> entry = entries[0].getSourceAsMap();
        assertEquals("INFO", entry.get("level"));
        assertEquals("admin", entry.get("originator"));
        // The last argument of log(), "10", is stored under the field "new".
        assertEquals("10", entry.get("new"));
    }
}
