/*
 * Runs the global search over two test indices on the local OpenSearch, as the search resource
 * does. Three short documents are indexed and refreshed, and the globalsearch module gets the test
 * bundle and its own default configuration. Then SearchFunctions searches both indices in one
 * call, and the test checks the response map: the total, the ids of the hits and a per-index
 * document count.
 */
package de.solnotor.bpc.globalsearch;

import static de.solnotor.bpc.core.CoreServicesForTests.bundleContext;
import static de.solnotor.bpc.core.CoreServicesForTests.deleteIndices;
import static de.solnotor.bpc.core.CoreServicesForTests.openSearchService;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.Mockito.mock;

import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.CoreServicesForTests;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RequestOptions;

/**
 * The global search over two indices of the OpenSearch of this machine, as the search resource
 * runs it.
 */
@ExtendWith(CoreServicesForTests.class)
class SearchFunctionsTest {

    @Test
    @SuppressWarnings("unchecked")
    void findsDocumentsWithAllWordsInBothIndicesAndCountsThemPerIndex() throws Exception {
        // Deleting by prefix removes what earlier runs left in any gs-test index.
        deleteIndices("gs-test-");
        OpenSearchService openSearchService = openSearchService();
        Map<String, String> documents = Map.of("1", "red apple pie", "2", "green pear", "3", "apple juice, red");
        for (Map.Entry<String, String> document : documents.entrySet()) {
            // Documents 1 and 2 go to the orders index, document 3 to the notes index.
            String index = document.getKey().equals("3") ? "gs-test-notes" : "gs-test-orders";
            openSearchService.getClient().index(new IndexRequest(index).id(document.getKey()).source(Map.of("text", document.getValue())), RequestOptions.DEFAULT);
        }
        // Without this refresh the documents might not yet be searchable and the search could find
        // nothing.
        openSearchService.refreshIndices("gs-test-orders", "gs-test-notes");
        GlobalsearchModule module = new GlobalsearchModule(mock(ModuleManager.class));
        module.setModuleBundle(bundleContext().getBundle());
        module.setConfiguration(module.getDefaultConfiguration());
        SearchFunctions searchFunctions = new SearchFunctions(openSearchService);

        // From 0 with size 10 for the words apple and red: documents 1 and 3 contain both, while
        // document 2 contains neither, so the total is 2 with one hit in each index.
        Map<String, Object> response = searchFunctions.getResponseMapFromSearchResponse(
                searchFunctions.doSearch(new String[]{"gs-test-orders", "gs-test-notes"}, 0, 10, "apple red"));

        assertEquals(2L, response.get("total"));
        assertEquals(Set.of("1", "3"), ((List<Map<String, Object>>) response.get("items")).stream().map(item -> item.get("id")).collect(Collectors.toSet()));
        assertEquals(Set.of(Map.of("indexName", "gs-test-orders", "docCount", 1L), Map.of("indexName", "gs-test-notes", "docCount", 1L)),
                Set.copyOf((List<Map<String, Object>>) ((Map<String, Object>) response.get("meta")).get("indices")));
        // A missing index answers false instead of raising an error.
        assertFalse(searchFunctions.existsIndex("gs-test-missing"));
    }
}
