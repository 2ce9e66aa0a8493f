/*
 * Integration tests for the webtsm module. Setup registers an API entry in the module
 * configuration holding the repository, URL and credentials. It then creates a webtsm_module
 * instance bound to that entry, plus a Region attribute whose id every test reuses. Teardown
 * removes the instance, empties the API map and deletes the cache indices. Each test creates its
 * own series through series() and created(), then checks search, raw pass-through reads and
 * writes, name-based data reads, the cache with its attribute filter and refresh, or the storage
 * settings.
 */
package de.solnotor.bpc.it;

import static de.solnotor.bpc.it.Bpc.setting;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 027_webtsm behind the licence check, through the TSM API stand-in of stubs/tsm (port 8094, user tsm/tsm), in a TSM
 * repository of its own: series with attributes created and found, values written and read through
 * the raw pass-through, the OpenSearch cache filled, queried and cleared of deleted series.
 */
class WebtsmJobsTest {

    private static final String SUFFIX = UUID.randomUUID().toString().substring(0, 8);
    private static final String CONFIGURATION = "/cxf/bpc-core/configuration/", REPOSITORY = "it" + SUFFIX;
    private static final String API = "it-tsm-" + SUFFIX, INSTANCE = "it-tsmviewer-" + SUFFIX, TSM = "/cxf/bpc-webtsm/tsm/" + INSTANCE;
    private static final Bpc ADMIN = new Bpc();
    /**
     * Set once in setup and read by series() and region(), so every test depends on setup having
     * created the attribute.
     */
    private static Object attribute;

    @BeforeAll
    static void viewerInstance() throws Exception {
        Bpc.installTestLicence();
        assertEquals(200, ADMIN.login("bpcadmin", "bpcadmin").status());
        // Retried until accepted, since the module is licence-gated. module_apis maps an API id to
        // its connection details, and application names the repository the series live in.
        Bpc.await(120, () -> ADMIN.postJson(CONFIGURATION + "webtsm", List.of(setting("module_apis", "json", Map.of(API, Map.of(
                "application", REPOSITORY, "url", "http://localhost:8094", "username", "tsm", "password", "tsm"))))).status() == 200);
        // The instance must come after the API entry it names through api_id, and every TSM path
        // below goes through this instance.
        assertEquals(200, ADMIN.postJson(CONFIGURATION + "webtsm/" + INSTANCE + "?instanceType=webtsm_module",
                List.of(setting("api_id", "text", API))).status());
        attribute = created(ADMIN.postJson(TSM + "/attributes", Map.of("Name", "Region", "Type", 1))).get("ID");
    }

    @AfterAll
    static void cleanUp() throws Exception {
        ADMIN.delete(CONFIGURATION + "webtsm/" + INSTANCE);
        ADMIN.postJson(CONFIGURATION + "webtsm", List.of(setting("module_apis", "json", Map.of())));
        // The trailing * deletes every cache index whose name starts with webtsm-cache- and this
        // API id.
        ADMIN.delete(Bpc.OPENSEARCH + "/webtsm-cache-" + API + "*");
    }

    /** The TSM answer that the module wraps as {responseCode, responseString}. */
    private static Map<?, ?> created(Bpc.Answer answer) throws Exception {
        // The module answers 200 itself and wraps the upstream result: responseCode must be 201,
        // and responseString is JSON text parsed here into a map.
        assertEquals(200, answer.status(), answer.body());
        assertEquals(201, answer.map().get("responseCode"), answer.body());
        return Bpc.JSON.readValue((String) answer.map().get("responseString"), Map.class);
    }

    private static Object series(String name, String region) throws Exception {
        // Interval Value 3 with Multiplier 1 is the interval the tests later see named Hour. The
        // single attribute value gives the series its region.
        return created(ADMIN.postJson(TSM + "/ts/create", Map.of("Name", name, "Type", 1, "Interval", Map.of("Value", 3, "Multiplier", 1),
                "Attributes", List.of(Map.of("AttributeID", attribute, "Values", Map.of("2024-01-01T00:00:00Z", region)))))).get("ID");
    }

    private static String names(List<Object> found) {
        // Reduces results to their names in list form, so one series named Load East gives [Load
        // East].
        return found.stream().map(series -> String.valueOf(((Map<?, ?>) series).get("Name"))).toList().toString();
    }

    @Test
    void aSeriesIsCreatedWithAttributesFoundAndItsDefinitionRead() throws Exception {
        Object id = series("Load East", "East");
        // %20 encodes the space. All tests share the repository, but the other tests' series names
        // lack East, so both lookups find exactly one series.
        assertEquals("[Load East]", names(ADMIN.get(TSM + "/search?query=Load%20East").list()));
        assertEquals("[Load East]", names(ADMIN.get(TSM + "/getTsByPartial/East?includeAttributes=false").list()));
        Map<String, Object> definition = ADMIN.get(TSM + "/ts/" + id).map();
        // The stored definition must give back the attribute exactly as it was sent.
        assertEquals(List.of(Map.of("AttributeID", attribute, "Values", Map.of("2024-01-01T00:00:00Z", "East"))), definition.get("Attributes"));
    }

    @Test
    void valuesAreWrittenAndReadThroughTheRawPassThrough() throws Exception {
        Object id = series("Load West", "West");
        String data = TSM + "/api/repositories/" + REPOSITORY + "/timeseries/" + id + "/data";
        Bpc.Answer written = ADMIN.postJson(data, List.of(Map.of("From", "2024-01-01T00:00:00Z", "Value", 1.5),
                Map.of("From", "2024-01-01T01:00:00Z", "Value", 2)));
        assertEquals(200, written.status(), written.body());
        // the interval (hours) sets where each value ends
        assertEquals("2024-01-01T02:00:00Z", ((Map<?, ?>) written.list().get(1)).get("To"));
        // Values come back as sent; 2 stays an integer, giving [1.5, 2].
        assertEquals("[1.5, 2]", ADMIN.get(data).list().stream().map(value -> ((Map<?, ?>) value).get("Value")).toList().toString());
        assertEquals("Hour", ((Map<?, ?>) ADMIN.get(TSM + "/api/intervals").list().get(3)).get("Name"));

        // Reads by series name over a one-day window; with simple=false each series comes back
        // with ID, Name and Data nested in lists.
        Map<String, Object> read = ADMIN.postJson(TSM + "/timeseries/data?from=2024-01-01T00:00:00Z&to=2024-01-02T00:00:00Z&simple=false",
                List.of("Load West")).map();
        assertEquals("[[{Data=[1.5, 2], ID=" + id + ", Name=Load West}]]", read.get("data").toString());
    }

    private static int cached(String query) throws Exception {
        // The query north is always included, so only Load North can match; any extra parameters
        // narrow it further.
        Bpc.Answer answer = ADMIN.get("/cxf/bpc-webtsm/tsm/cache/" + INSTANCE + "?query=north" + query);
        assertEquals(200, answer.status(), answer.body());
        return (Integer) answer.map().get("total");
    }

    private static String region(String value) {
        // Builds the attribute filter as a JSON array of attributeId and value, URL-encoded so it
        // travels as one query parameter.
        return "&attributes=" + URLEncoder.encode("[{\"attributeId\":\"" + attribute + "\",\"value\":\"" + value + "\"}]", StandardCharsets.UTF_8);
    }

    @Test
    void theCacheIsFilledQueriedAndClearedOfDeletedSeriesOverItsStorage() throws Exception {
        Object id = series("Load North", "North");
        String cache = "/cxf/bpc-webtsm/tsm/cache/" + INSTANCE;
        // A full refresh answers at once with its API id, while the fill finishes later; that is
        // why the total is polled.
        assertEquals(API, ADMIN.get(cache + "/refresh?full=true").map().get("apiId"));
        Bpc.await(30, () -> cached("") == 1);
        Map<?, ?> entry = (Map<?, ?>) ((List<?>) ADMIN.get(cache + "?query=north").map().get("data")).get(0);
        assertEquals(List.of("Region"), entry.get("AttributesListNames"));
        assertEquals("Hour", entry.get("IntervalX"));
        Bpc.Answer definition = ADMIN.get(TSM + "/ts/" + id + "?cache=true");
        assertTrue(definition.body().contains("\"Name\":\"Load North\""), definition.body());
        // The lowercase north still matches the stored North, while south matches nothing.
        assertEquals(1, cached(region("north")));
        assertEquals(0, cached(region("south")));

        assertEquals(204, ADMIN.delete(TSM + "/api/repositories/" + REPOSITORY + "/timeseries/" + id).status());
        // After the series is deleted upstream, a plain refresh must drop it, bringing the total
        // back to 0.
        ADMIN.get(cache + "/refresh");
        Bpc.await(30, () -> cached("") == 0);
        assertTrue(ADMIN.get("/cxf/bpc-webtsm/tsm/cache?instanceId=" + INSTANCE).body().contains("\"event\":\"results\""));
        // the storage behind the cache: the OpenSearch cluster settings
        assertTrue(ADMIN.get("/cxf/bpc-webtsm/tsm/storage/settings").map().containsKey("defaults"));
    }

    @Test
    void theStorageSettingGivenIsTheOneChanged() throws Exception {
        String settings = "/cxf/bpc-webtsm/tsm/storage/settings";
        // PUT with key and value as query parameters and no body; the value then reads back as the
        // string 65535 under persistent.
        assertEquals(200, ADMIN.send("PUT", settings + "?key=search.max_buckets&value=65535", null, null).status());
        assertEquals("65535", ((Map<?, ?>) ADMIN.get(settings).map().get("persistent")).get("search.max_buckets"));
    }
}
