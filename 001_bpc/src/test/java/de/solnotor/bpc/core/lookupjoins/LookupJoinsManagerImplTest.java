/*
 * Exercises lookup joins against the live OpenSearch. Order documents carry a key field, and the
 * matching lookup document supplies selected fields that are copied in under a prefix. The first
 * test runs refreshLookupJoins twice over the same order index. It checks enrichment, the removal
 * of stale result fields from a document without a key, and that a changed lookup document is read
 * again. The second test calls LookupJoin directly with a separator-delimited key, to check how
 * values without a lookup document are laid out.
 */
package de.solnotor.bpc.core.lookupjoins;

import static de.solnotor.bpc.core.CoreServicesForTests.bundleContext;
import static de.solnotor.bpc.core.CoreServicesForTests.deleteIndices;
import static de.solnotor.bpc.core.CoreServicesForTests.document;
import static de.solnotor.bpc.core.CoreServicesForTests.openSearchService;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.solnotor.bpc.core.CoreServicesForTests;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;

@ExtendWith(CoreServicesForTests.class)
class LookupJoinsManagerImplTest {

    /**
     * Indexes through the raw client with an IMMEDIATE refresh, so each write is visible to the
     * join or read that follows it.
     */
    private static void index(String index, String id, Map<String, Object> source) throws Exception {
        openSearchService().getClient().index(new IndexRequest(index).id(id).source(source)
                .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);
    }

    @Test
    void refreshEnrichesDocumentsFromTheLookupIndexAndKeepsThemCurrent() throws Exception {
        // The argument is the name start shared by both test indices, so documents from earlier
        // runs do not take part in the joins.
        deleteIndices("lj-test-");
        index("lj-test-countries", "de", Map.of("countryId", 7, "name", "Germany", "iso", "DE"));
        // The key field lies under the result prefix, as a lower-case column does: it is kept.
        index("lj-test-orders", "1", Map.of("ORDER_ID", 1, "country_id", 7));
        // A document without the key field loses the result fields it still carries.
        index("lj-test-orders", "2", Map.of("ORDER_ID", 2, "country_name", "stale"));
        // An order's country_id is matched against countryId in the countries index. Only name is
        // copied, prefixed with country_, so Germany lands in country_name while iso is not copied
        // at all.
        LookupJoins lookupJoins = new LookupJoins(List.of(Map.of("keyField", "country_id", "lookupIndex", "lj-test-countries",
                "lookupKeyField", "countryId", "resultFieldsPrefix", "country_", "resultFieldsIncluded", List.of("name"))));
        LookupJoinsManagerImpl lookupJoinsManager = new LookupJoinsManagerImpl(bundleContext());
        LookupJoinUpdaterData updaterData = new LookupJoinUpdaterData("lj-test-orders", lookupJoins, Set.of("country_id"));

        lookupJoinsManager.refreshLookupJoins(updaterData);
        // Refreshes the order index before reading back what the manager wrote into it.
        openSearchService().refreshIndices("lj-test-orders");
        assertEquals("Germany", document("lj-test-orders", "1").get("country_name"));
        assertFalse(document("lj-test-orders", "1").containsKey("country_iso"));
        assertFalse(document("lj-test-orders", "2").containsKey("country_name"));

        // The lookup document changes: the next refresh reads it again instead of the cached one.
        index("lj-test-countries", "de", Map.of("countryId", 7, "name", "Deutschland", "iso", "DE"));
        // The same updater data is refreshed a second time after the lookup document changed. The
        // expected Deutschland proves the new lookup value was used.
        lookupJoinsManager.refreshLookupJoins(updaterData);
        openSearchService().refreshIndices("lj-test-orders");
        assertEquals("Deutschland", document("lj-test-orders", "1").get("country_name"));
    }

    @Test
    void aMultiValueKeyKeepsTheSlotsOfValuesWithoutALookupDocument() throws Exception {
        deleteIndices("lj-test-");
        index("lj-test-countries", "de", Map.of("countryId", 7, "name", "Germany"));
        index("lj-test-countries", "fr", Map.of("countryId", 9, "name", "France"));
        LookupJoin lookupJoin = new LookupJoin(Map.of("keyField", "country_ids", "keyFieldValuesSeparator", ",",
                "lookupIndex", "lj-test-countries", "lookupKeyField", "countryId", "resultFieldsPrefix", "country_",
                "resultFieldsIncluded", List.of("name")));

        // For the key 7,1,2,9, value 7 gives Germany, values 1 and 2 have no country document and
        // leave empty slots, and 9 gives France. Joining the four slots with commas gives
        // Germany,,,France. For 1,9 the empty first slot stays as well, giving ,France, so
        // positions keep lining up with the key values.
        assertEquals("Germany,,,France", lookupJoin.getAlreadyPrefixedLookupData(openSearchService(), "7,1,2,9").get("country_name"));
        assertEquals(",France", lookupJoin.getAlreadyPrefixedLookupData(openSearchService(), "1,9").get("country_name"));
    }
}
