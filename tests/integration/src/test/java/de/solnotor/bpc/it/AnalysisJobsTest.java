/*
 * Integration tests of the analysis module's data sets, all run as one admin session logged in
 * once before the tests. The setup creates a uniquely named search index, a report and a list of
 * orders on the two local HTTP servers on ports 8092 and 8093, connections to those servers, and
 * an analysis instance whose data sets read from them. Each test then reads a data set over HTTP
 * with its variables in the query string, or runs its modifiers through the modify endpoint. The
 * teardown deletes the instance, the connections and the index in reverse order of creation.
 */
package de.solnotor.bpc.it;

import static de.solnotor.bpc.it.Bpc.setting;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Behind the licence check, an analysis instance whose data sets read an OpenSearch index, the Inubit stand-in of
 * stubs/inubit (port 8092) through an http_proxy connection and the Iguasu stand-in of stubs/iguasu (port 8093) through
 * a flow instance, answering from what the test stores under /stub/*; JavaScript and Groovy modifiers
 * and the Inubit report list.
 */
class AnalysisJobsTest {

    /**
     * Eight characters of a random UUID, so that every name below is new on each run and leftovers
     * of an earlier run don't collide with it.
     */
    private static final String SUFFIX = UUID.randomUUID().toString().substring(0, 8);
    private static final String CONFIGURATION = "/cxf/bpc-core/configuration/", INUBIT = "http://localhost:8092";
    private static final String INDEX = "it-analysis-orders-" + SUFFIX, PROXY = "it-analysis-inubit-" + SUFFIX, FLOW = "it-analysis-iguasu-" + SUFFIX;
    private static final String INSTANCE = "it-analysis-" + SUFFIX, REPORT = "sales-" + SUFFIX, PROCESSOR = "orders-" + SUFFIX;
    /**
     * Base path of the data-set reads: a data-set id and, for the modifier runs, "/modify" and a
     * query string are appended.
     */
    private static final String DATA = "/cxf/bpc-analysis/data/" + INSTANCE + "/";
    /**
     * Stored as is on the 8093 server and expected back unchanged from the "feed" data set.
     */
    private static final List<Object> ORDERS = List.of(Map.of("order", "A-1", "state", "open"), Map.of("order", "A-2", "state", "done"));
    /**
     * Shared by all tests; its login happens in the setup, so no test may log it out.
     */
    private static final Bpc ADMIN = new Bpc();

    @BeforeAll
    static void instances() throws Exception {
        // The analysis endpoints sit behind the licence check, so the licence goes in before
        // anything else.
        Bpc.installTestLicence();
        assertEquals(200, ADMIN.login("bpcadmin", "bpcadmin").status());
        // customer is a keyword, so the term query matches whole values only, and amount is an
        // integer, so the sort is numeric.
        assertEquals(200, ADMIN.send("PUT", Bpc.OPENSEARCH + "/" + INDEX, "application/json",
                "{\"mappings\":{\"properties\":{\"customer\":{\"type\":\"keyword\"},\"amount\":{\"type\":\"integer\"}}}}").status());
        // refresh=true makes the three documents searchable at once: id 1 acme 30, id 2 globex 70,
        // id 3 acme 12.
        assertEquals(200, ADMIN.send("POST", Bpc.OPENSEARCH + "/" + INDEX + "/_bulk?refresh=true", "application/x-ndjson",
                "{\"index\":{\"_id\":\"1\"}}\n{\"customer\":\"acme\",\"amount\":30}\n{\"index\":{\"_id\":\"2\"}}\n{\"customer\":\"globex\",\"amount\":70}\n"
                        + "{\"index\":{\"_id\":\"3\"}}\n{\"customer\":\"acme\",\"amount\":12}\n").status());
        // A report with two rows, north 10 and south 20, which the "report" and "sales" data sets
        // filter by region.
        assertEquals(200, ADMIN.putJson(INUBIT + "/stub/reports/" + REPORT, Map.of("name", "Sales " + SUFFIX,
                "rows", List.of(Map.of("region", "north", "amount", 10), Map.of("region", "south", "amount", 20)))).status());
        assertEquals(200, ADMIN.putJson("http://localhost:8093/stub/processors/" + PROCESSOR,
                ORDERS).status());
        // The http_proxy connection that the "report" and "sales" data sets name.
        assertEquals(200, ADMIN.postJson(CONFIGURATION + "backendconnection/" + PROXY + "?instanceType=http_proxy",
                List.of(setting("connectionBaseUrl", "text", INUBIT))).status());
        // The flow instance creation is retried until it answers 200, with 120 passed as the limit
        // to Bpc.await.
        Bpc.await(120, () -> ADMIN.postJson(CONFIGURATION + "flow/" + FLOW + "?instanceType=iguasu",
                List.of(setting("connectionBaseUrl", "text", "http://localhost:8093"))).status() == 200);
        // Seven data sets. "orders" fills {customer} into a term query and has two modifiers, a
        // JavaScript sum and a Groovy scaling by factor (allowed range 1 to 10). "pair" joins two
        // variables into one term. "report", "sales" and "feed" go through the connections.
        // "report" and "regions" carry modifiers that reach outside their script sandbox. "web"
        // targets localhost directly.
        List<Map<String, Object>> dataSets = List.of(
                Map.of("id", "orders", "sourceType", "opensearch", "indexName", INDEX,
                        "query", Map.of("query", Map.of("term", Map.of("customer", "{customer}")), "sort", List.of(Map.of("amount", "asc"))),
                        "variables", List.of(Map.of("name", "customer", "type", "text"), Map.of("name", "factor", "type", "number", "min", "1", "max", "10")),
                        "modifiers", List.of(modifier("total", "javascript", "function modify(data, vars) { return { customer: vars.customer,"
                                        + " total: data.hits.hits.reduce((sum, hit) => sum + hit._source.amount, 0) }; }"),
                                modifier("scaled", "groovy", "[customer: data.customer, total: data.total * vars.factor]"))),
                Map.of("id", "pair", "sourceType", "opensearch", "indexName", INDEX, "query", Map.of("query", Map.of("term", Map.of("customer", "{first}{last}"))),
                        "variables", List.of(Map.of("name", "first", "type", "text"), Map.of("name", "last", "type", "text"))),
                Map.of("id", "report", "sourceType", "flowbackendconnection", "connectionInstanceType", "http_proxy",
                        "bpcUrl", "bpc://bpc/" + PROXY + "/ibis/rest/report/reportdata/" + REPORT + "?userType=processEngineUser",
                        "variables", List.of(Map.of("name", "region", "type", "text")),
                        "modifiers", List.of(modifier("outside", "groovy", "new File('/etc/hostname').exists()"))),
                Map.of("id", "sales", "sourceType", "inubit", "inubit_connectionId", PROXY, "inubit_reportId", REPORT,
                        "variables", List.of(Map.of("name", "region", "type", "text"))),
                Map.of("id", "feed", "sourceType", "flowbackendconnection", "connectionInstanceType", "iguasu", "bpcUrl", "bpc://bpc/" + FLOW + "/" + PROCESSOR),
                Map.of("id", "regions", "sourceType", "json", "jsonData", Map.of("regions", List.of("north", "south")),
                        "modifiers", List.of(modifier("java", "javascript",
                                "function modify(data, vars) { return Java.type('java.lang.System').getProperty('user.home'); }"))),
                Map.of("id", "web", "sourceType", "http", "url", INUBIT + "/ibis/rest/report/reportdata", "variables", List.of()));
        // The data sets go in as one json setting of the analysis instance, retried like the flow
        // instance.
        Bpc.await(120, () -> ADMIN.postJson(CONFIGURATION + "analysis/" + INSTANCE, List.of(setting("dataSets_configs", "json", dataSets))).status() == 200);
    }

    @AfterAll
    static void cleanUp() throws Exception {
        // Deletes in reverse order of creation: the analysis instance, whose data sets name the
        // other resources, goes first.
        ADMIN.delete(CONFIGURATION + "analysis/" + INSTANCE);
        ADMIN.delete(CONFIGURATION + "flow/" + FLOW);
        ADMIN.delete(CONFIGURATION + "backendconnection/" + PROXY);
        ADMIN.delete(Bpc.OPENSEARCH + "/" + INDEX);
    }

    /**
     * Builds one modifier entry: its name, its script language and its code under the key
     * "modifier".
     */
    private static Map<String, Object> modifier(String name, String type, String code) {
        return Map.of("name", name, "type", type, "modifier", code);
    }

    /**
     * Runs a data set's modifiers up to the given index. The tests show 0 runs the first modifier
     * only and -1 runs all of them.
     */
    private static Bpc.Answer modify(String dataSet, int index) throws Exception {
        return ADMIN.postJson(DATA + dataSet, Map.of("currentModifierIndex", index));
    }

    @Test
    void aDataSetIsReadFromAnOpenSearchIndexWithTheRequestVariablesInItsQuery() throws Exception {
        // customer=acme turns the query into a term on "acme".
        Bpc.Answer orders = ADMIN.get(DATA + "orders?customer=acme");
        assertEquals(200, orders.status(), orders.body());
        // The regex needs _id 3 (amount 12) before _id 1 (amount 30), as the ascending sort on
        // amount gives, and globex must be absent.
        assertTrue(orders.body().matches(".*\"hits\":\\[\\{[^}]*\"_id\":\"3\".*\"_id\":\"1\".*") && !orders.body().contains("globex"), orders.body());
        // first=ac and last=me fill "{first}{last}" as "acme", so both acme documents match.
        Bpc.Answer pair = ADMIN.get(DATA + "pair?first=ac&last=me");
        assertTrue(pair.body().contains("\"_id\":\"1\"") && pair.body().contains("\"_id\":\"3\""), pair.body());
    }

    @Test
    void dataSetsAreReadFromJsonAndFromTheProcessServersThroughTheirConnections() throws Exception {
        // Only the south row comes back, so the region variable filters the report rows read
        // through the proxy connection.
        assertEquals(List.of(Map.of("region", "south", "amount", 20)), ADMIN.get(DATA + "report?region=south").list());
        assertEquals(List.of(Map.of("region", "north", "amount", 10)), ADMIN.get(DATA + "sales?region=north").list());
        assertEquals(ORDERS, ADMIN.get(DATA + "feed").list());
        assertEquals(Map.of("regions", List.of("north", "south")), ADMIN.get(DATA + "regions").map());
    }

    @Test
    void requestsOutsideTheRulesAreRefused() throws Exception {
        // The "web" data set's URL points at localhost, so the read is refused with 400.
        Bpc.Answer local = ADMIN.get(DATA + "web");
        assertEquals(400, local.status());
        assertTrue(local.body().contains("You are not able to access localhost"), local.body());
        // factor=30 is above the variable's max of 10, so validation refuses the run before any
        // modifier runs.
        Bpc.Answer range = modify("orders/modify?customer=acme&factor=30", -1);
        assertEquals(400, range.status());
        assertTrue(range.body().contains("One or more variables are not valid"), range.body());
        // An unknown data-set id answers with the error code ANALYSIS_DATA_SET_NOT_FOUND.
        assertTrue(ADMIN.get(DATA + "missing-" + SUFFIX).body().contains("ANALYSIS_DATA_SET_NOT_FOUND"));
    }

    @Test
    void javascriptAndGroovyModifiersChangeTheOutputUpToTheGivenModifier() throws Exception {
        // Index 0 runs only the JavaScript sum: 30 + 12 = 42.
        assertEquals(Map.of("customer", "acme", "total", 42), modify("orders/modify?customer=acme&factor=3", 0).map());
        // Index -1 also runs the Groovy modifier: 42 × 3 = 126.
        assertEquals(Map.of("customer", "acme", "total", 126), modify("orders/modify?customer=acme&factor=3", -1).map());
        // A fractional factor gives a floating-point result: 42 × 1.5 = 63.0.
        assertEquals(Map.of("customer", "acme", "total", 63.0), modify("orders/modify?customer=acme&factor=1.5", -1).map());
    }

    @Test
    void modifierScriptsThatReachOutsideThePolicyAreRefused() throws Exception {
        // The Groovy modifier "outside" checks for a file, so the run fails with 400, names the
        // modifier and mentions FilePermission.
        Bpc.Answer groovy = modify("report/modify", -1);
        assertEquals(400, groovy.status());
        assertTrue(groovy.body().contains("\"causedModifierName\":\"outside\"") && groovy.body().contains("FilePermission"), groovy.body());
        // The JavaScript modifier "java" calls Java.type, which is not available in that script
        // context, so the run fails with 400.
        Bpc.Answer javascript = modify("regions/modify", -1);
        assertEquals(400, javascript.status());
        assertTrue(javascript.body().contains("\"causedModifierName\":\"java\"") && javascript.body().contains("Java is not defined"), javascript.body());
    }

    @Test
    void theInubitReportsOfAConnectionAreListed() throws Exception {
        // Lists the reports of the proxy connection; each report appears as an entry with its id
        // and name, as stored in the setup.
        Bpc.Answer reports = ADMIN.get("/cxf/bpc-analysis/data/inubit/" + PROXY + "/report/reportdata");
        assertEquals(200, reports.status(), reports.body());
        assertTrue(reports.body().contains("{\"id\":\"" + REPORT + "\",\"name\":\"Sales " + SUFFIX + "\"}"), reports.body());
    }
}
