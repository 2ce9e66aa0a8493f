/*
 * Exercises the analysis module's data sources and modifiers in one embedded OSGi framework. The
 * setup builds an OpenSearchService from a proxy configuration and recreates the index
 * analysis-test-orders with two orders. It registers a proxy HttpProxyService that records each
 * requested path and always answers with a gzipped report list, then starts Analysis so the
 * security policy is in force. The tests call data sources with data-set maps and request
 * variables, run JavaScript and Groovy modifiers, and check that scripts are refused access
 * outside the policy. All state is static and set up once; stop() shuts Analysis down before the
 * framework.
 */
package de.solnotor.bpc.module.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.oracle.truffle.js.scriptengine.GraalJSScriptEngine;

import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.service.HttpProxyService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.service.OpenSearchServiceImpl;
import de.solnotor.bpc.module.analysis.datasource.Http;
import de.solnotor.bpc.module.analysis.datasource.Inubit;
import de.solnotor.bpc.module.analysis.datasource.Json;
import de.solnotor.bpc.module.analysis.datasource.OpenSearch;
import de.solnotor.bpc.module.analysis.exceptions.LocalHostAccessDenied;
import de.solnotor.bpc.module.analysis.modifier.GroovyModifier;
import de.solnotor.bpc.module.analysis.modifier.JSScriptEngineFactory;
import de.solnotor.bpc.module.analysis.modifier.JavascriptModifier;
import de.solnotor.bpc.module.analysis.resource.Analysis;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.script.ScriptException;
import javax.ws.rs.core.Response;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opensearch.client.Request;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Data sets from OpenSearch, JSON, HTTP and Inubit, JavaScript and Groovy modifiers under the
 * AnalysisPolicy and the Inubit report list through the module's
 * classes, with the core's OpenSearchService in an embedded OSGi framework. Uses the OpenSearch of
 * this machine (system property de.solnotor.bpc.core.opensearch.hosts, default
 * http://localhost:9200) and replaces its index analysis-test-orders.
 */
class AnalysisJobsTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Holds one "connection path" entry per proxied call; the Inubit test clears it before its own
     * calls.
     */
    private static final List<String> proxiedPaths = new ArrayList<>();
    private static Framework framework;
    private static OpenSearchService openSearchService;
    private static HttpProxyService inubitConnection;
    private static Analysis analysis;

    @BeforeAll
    static void start(@TempDir Path storage) throws Exception {
        framework = new FrameworkFactory().newFramework(Map.of(Constants.FRAMEWORK_STORAGE, storage.toString()));
        framework.start();
        BundleContext context = framework.getBundleContext();
        // The configuration proxy answers system-property lookups with their defaults, so the
        // OpenSearch hosts come from the JVM property or the service's own default.
        openSearchService = new OpenSearchServiceImpl(context, answering(CoreBundleConfiguration.class));
        // ignore_unavailable keeps the delete from failing when the index does not exist yet,
        // which matters because request() reports error statuses as exceptions.
        request("DELETE", "/analysis-test-orders?ignore_unavailable=true", null);
        // customer is a keyword, so term queries match the exact value; scan is binary, which lets
        // the tests check that binary fields are left out of results.
        request("PUT", "/analysis-test-orders", "{\"mappings\":{\"properties\":{\"customer\":{\"type\":\"keyword\"},\"scan\":{\"type\":\"binary\"}}}}");
        // refresh=true makes each document searchable before the tests run.
        request("POST", "/analysis-test-orders/_doc?refresh=true", "{\"customer\":\"acme\",\"amount\":30,\"scan\":\"AAAA\"}");
        request("POST", "/analysis-test-orders/_doc?refresh=true", "{\"customer\":\"globex\",\"amount\":70,\"scan\":\"AAAA\"}");
        // The Inubit connection: answers a report path with the gzipped report list.
        inubitConnection = (HttpProxyService) Proxy.newProxyInstance(HttpProxyService.class.getClassLoader(), new Class[]{HttpProxyService.class},
                (proxy, method, args) -> {
                    // args[0] and args[1] are recorded as connection id and path, the pairs the
                    // Inubit test compares.
                    proxiedPaths.add(args[0] + " " + args[1]);
                    // Every call, list or report, gets the same gzipped body with a gzip
                    // Content-Encoding header; the test expects it back as plain text.
                    return Response.ok(new ByteArrayInputStream(gzip("[{\"id\":\"Sales\"}]"))).header("Content-Encoding", "gzip").build();
                });
        context.registerService(HttpProxyService.class, inubitConnection, null);
        // Analysis finds the proxy connection through the same context it was just registered in.
        analysis = new Analysis(context);
        // Installs the AnalysisPolicy with a SecurityManager, as the running module does.
        analysis.onStartup();
    }

    @AfterAll
    static void stop() throws Exception {
        // Analysis shuts down before the framework that holds its services.
        analysis.onShutdown();
        framework.stop();
    }

    @SuppressWarnings("unchecked")
    private static <T> T answering(Class<T> type) {
        // Only getSystemPropertyValueAsString gets an answer, the JVM property with the given
        // default; every other method returns null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) ->
                method.getName().equals("getSystemPropertyValueAsString") ? System.getProperty((String) args[0], (String) args[1]) : null);
    }

    private static void request(String method, String path, String body) throws Exception {
        Request request = new Request(method, path);
        if (body != null) request.setJsonEntity(body);
        openSearchService.getClient().getLowLevelClient().performRequest(request);
    }

    private static byte[] gzip(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer, so toByteArray returns complete gzip data.
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    @Test
    void openSearchDataSetIsQueriedWithTheRequestVariablesAndWithoutBinaryFields() throws Exception {
        // The placeholder {customer} is filled from the request variable acme, so only the acme
        // order matches.
        Map<String, Object> dataSet = Map.of("indexName", "analysis-test-orders",
                "query", JSON.readValue("{\"query\":{\"bool\":{\"filter\":[{\"term\":{\"customer\":\"{customer}\"}}]}}}", Map.class));

        Map<?, ?> result = JSON.readValue(new OpenSearch(openSearchService).getData(dataSet, Map.of("customer", List.of("acme"))), Map.class);

        List<Map<String, Map<String, Object>>> hits = (List) ((Map<?, ?>) result.get("hits")).get("hits");
        assertEquals(1, hits.size());
        // _source holds customer and amount but not scan, so the binary field is dropped; amount
        // 30 parses as an Integer.
        assertEquals(Map.of("customer", "acme", "amount", 30), hits.get(0).get("_source"));
    }

    @Test
    void openSearchDataSetKeepsTheSourceFilterOfItsQuery() throws Exception {
        Map<String, Object> dataSet = Map.of("indexName", "analysis-test-orders",
                "query", JSON.readValue("{\"query\":{\"term\":{\"customer\":\"acme\"}},\"_source\":[\"customer\"]}", Map.class));

        // The query's own _source list is kept, so only customer comes back.
        Map<?, ?> result = JSON.readValue(new OpenSearch(openSearchService).getData(dataSet, Map.of()), Map.class);

        List<Map<String, Map<String, Object>>> hits = (List) ((Map<?, ?>) result.get("hits")).get("hits");
        assertEquals(Map.of("customer", "acme"), hits.get(0).get("_source"));
    }

    @Test
    void jsonDataSetIsReturnedAndHttpDataSetsRefuseThisMachine() throws Exception {
        assertEquals("{\"a\":[1,2]}", new Json().getData(Map.of("jsonData", Map.of("a", List.of(1, 2))), Map.of()));
        // A URL on this machine is refused with LocalHostAccessDenied.
        assertThrows(LocalHostAccessDenied.class,
                () -> new Http().getData(Map.of("url", "http://localhost:9/data.json", "variables", List.of()), Map.of()));
    }

    @Test
    void inubitReportListAndReportDataComeThroughTheHttpProxyConnection() throws Exception {
        proxiedPaths.clear();
        // The report list goes through the proxy, which records the first expected path.
        Response reports = analysis.getAllInubitReports("inubit1", null, null);
        assertEquals(200, reports.getStatus());

        // The report id "Sales 2024" is encoded with + for the space, and the year variable is
        // appended as a query parameter, giving the second recorded path.
        String reportData = new Inubit(inubitConnection, null, null)
                .getData(Map.of("inubit_connectionId", "inubit1", "inubit_reportId", "Sales 2024"), Map.of("year", List.of("2024")));

        assertEquals("[{\"id\":\"Sales\"}]", reportData);
        assertEquals(List.of("inubit1 /ibis/rest/report/reportdata?userType=processEngineUser",
                "inubit1 /ibis/rest/report/reportdata/Sales+2024?userType=processEngineUser&year=2024"), proxiedPaths);
    }

    @Test
    void javascriptAndGroovyModifiersChangeTheDataWithTypedVariables() throws Exception {
        // factor is declared a number, so "10" arrives as 10: 3 items times 10 gives 30, while
        // undeclared is not passed on and typeof yields "undefined".
        Map<String, Object> dataSet = Map.of("variables", List.of(Map.of("name", "factor", "type", "number")));
        Map<String, List<String>> variables = Map.of("factor", List.of("10"), "undeclared", List.of("x"));
        JSScriptEngineFactory engines = new JSScriptEngineFactory();
        try (GraalJSScriptEngine engine = engines.createSecureJsScriptEngine()) {
            assertEquals("{\"total\":30,\"undeclared\":\"undefined\"}", new JavascriptModifier(engine, dataSet).modify("{\"items\":[1,2,3]}",
                    "function modify(data, vars) { return { total: data.items.length * vars.factor, undeclared: typeof vars.undeclared }; }", variables));
        } finally {
            // The factory is destroyed only after the try has closed its engine.
            engines.destroy();
        }

        // Groovy gets the same typed variable, so each of 1, 2, 3 is multiplied by 10.
        assertEquals(List.of(10, 20, 30), new GroovyModifier(dataSet).modify("{\"items\":[1,2,3]}", "data.items.collect { it * vars.factor }", variables));
    }

    @Test
    void javascriptModifierMayEndWithALineComment() throws Exception {
        JSScriptEngineFactory engines = new JSScriptEngineFactory();
        try (GraalJSScriptEngine engine = engines.createSecureJsScriptEngine()) {
            // A script whose last line is a // comment must still run and return the data
            // unchanged.
            assertEquals("{\"items\":[1]}", new JavascriptModifier(engine, Map.of()).modify("{\"items\":[1]}",
                    "function modify(data, vars) { return data; } // the data stays as it is", Map.of()));
        } finally {
            engines.destroy();
        }
    }

    @Test
    void scriptsThatReachOutsideThePolicyAreRefused() throws Exception {
        // Both the file read and the property read come from script code, which the policy grants
        // nothing, so each throws SecurityException.
        assertThrows(SecurityException.class, () -> new GroovyModifier(Map.of()).modify("{}", "new File('/etc/hostname').text", Map.of()));
        assertThrows(SecurityException.class, () -> new GroovyModifier(Map.of()).modify("{}", "System.getProperty('user.home')", Map.of()));
        JSScriptEngineFactory engines = new JSScriptEngineFactory();
        try (GraalJSScriptEngine engine = engines.createSecureJsScriptEngine()) {
            // The secure JS engine offers no Java global, so the script fails with "Java is not
            // defined".
            ScriptException refused = assertThrows(ScriptException.class, () -> new JavascriptModifier(engine, Map.of())
                    .modify("{}", "function modify(data, vars) { return Java.type('java.io.File'); }", Map.of()));
            assertTrue(refused.getMessage().contains("Java is not defined"));
        } finally {
            engines.destroy();
        }
        // The test's own code is not a script, so under the installed SecurityManager it may still
        // read system properties.
        assertFalse(System.getProperty("user.home").isEmpty());
    }
}
