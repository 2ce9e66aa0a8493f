/*
 * Drives the Decanter appender against the real OpenSearch service from CoreServicesForTests, with
 * mocks for the percolators manager and the index cleanup service. A hand-written marshaller turns
 * each event's properties into JSON. The test activates the appender with component properties,
 * sends one ordinary and one self-initiated log event, deactivates it, checks the cleanup
 * scheduling, then polls bpc-logs until the ordinary entry shows up and checks how its fields were
 * stored.
 */
package de.solnotor.bpc.core;

import static de.solnotor.bpc.core.CoreServicesForTests.openSearchService;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.core.service.IndexCleanupService;
import de.solnotor.bpc.util.DictionaryUtil;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.karaf.decanter.api.marshaller.Marshaller;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;

/**
 * Log events collected by Decanter are stored in bpc-logs of the OpenSearch of this machine, except
 * the entries logged while storing.
 */
@ExtendWith(CoreServicesForTests.class)
class OpenSearchDecanterAppenderTest {

    /**
     * Refreshes bpc-logs, then runs an exact term query on the message field; the random UUID in
     * the message keeps entries from earlier runs out of the hits.
     */
    private static SearchHit[] logEntries(String message) throws Exception {
        openSearchService().refreshIndices("bpc-logs");
        return openSearchService().getClient().search(new SearchRequest("bpc-logs").source(new SearchSourceBuilder()
                .query(QueryBuilders.termQuery("message", message))), RequestOptions.DEFAULT).getHits().getHits();
    }

    @Test
    void storesCollectedLogEventsButNotTheEntriesLoggedWhileStoring() throws Exception {
        OpenSearchDecanterAppender appender = new OpenSearchDecanterAppender();
        // The collaborators are assigned straight to the appender's fields in place of OSGi
        // injection.
        appender.oss = openSearchService();
        appender.percolatorsManager = mock(PercolatorsManager.class);
        appender.indexCleanupService = mock(IndexCleanupService.class);
        appender.marshaller = new Marshaller() {
            @Override
            public void marshal(Object event, OutputStream out) {
            }

            @Override
            public String marshal(Object event) {
                // Copies every property of the event into a map and serialises it with Jackson, so
                // the appender receives the event as a JSON string.
                Map<String, Object> properties = new HashMap<>();
                for (String name : ((Event) event).getPropertyNames()) {
                    properties.put(name, ((Event) event).getProperty(name));
                }
                return new ObjectMapper().valueToTree(properties).toString();
            }
        };
        ComponentContext context = mock(ComponentContext.class);
        // These values reappear in the verify below: "60" becomes the period of 60 minutes, and
        // "7d" and "@timestamp" are passed through unchanged.
        when(context.getProperties()).thenReturn(DictionaryUtil.dictionaryOf("enabled", "true", "cleanupPeriodInMinutes", "60",
                "deleteEntriesOlderThan", "7d", "dateFieldToDeleteEntries", "@timestamp"));
        String message = "decanter-test-" + UUID.randomUUID();

        appender.activate(context);
        appender.handleEvent(new Event("decanter/collect/log/ERROR", Map.of("message", message, "MDC", Map.of(),
                "@timestamp", "2026-01-02T12:00:00,123", "loc_class", "de.solnotor.bpc.Foo")));
        // The MDC marks this entry as logged by the appender itself, which is why the last
        // assertion expects it not to be stored.
        appender.handleEvent(new Event("decanter/collect/log/ERROR", Map.of("message", message + "-own",
                "MDC", Map.of("log_entries_initiator", "OpenSearchDecanterAppender"))));
        appender.deactivate();

        verify(appender.indexCleanupService).scheduleDeleteTask("bpc-logs", "@timestamp", "7d", 60, TimeUnit.MINUTES);
        SearchHit[] stored = logEntries(message);
        // Polls up to 50 times with 100 ms pauses, about 5 seconds, because the stored entry is
        // not assumed to be searchable right after handleEvent returns.
        for (int i = 0; i < 50 && stored.length == 0; i++) {
            Thread.sleep(100);
            stored = logEntries(message);
        }
        assertEquals(1, stored.length);
        // The stored class name is the part of loc_class after its last dot, and the comma before
        // the milliseconds in the timestamp is stored as a dot.
        assertEquals("Foo", stored[0].getSourceAsMap().get("loc_className"));
        assertEquals("2026-01-02T12:00:00.123", stored[0].getSourceAsMap().get("@timestamp"));
        // Checked once without polling, after the ordinary entry of the same run has already
        // appeared.
        assertEquals(0, logEntries(message + "-own").length);
    }
}
