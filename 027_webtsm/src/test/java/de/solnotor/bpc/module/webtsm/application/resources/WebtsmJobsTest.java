/*
 * Boots Felix, points ClasspathBundles at its system bundle, and builds the core's real
 * OpenSearchService and EventManager on it. EventAdmin delivers events synchronously through
 * deliver() to the registered handlers. The ModuleManager proxy exposes one instance, viewer1,
 * bound to API tsm1, whose application name is unique to this run. The tests call Rest methods
 * directly with an editor or a viewer session instead of going over HTTP. Cache checks poll
 * through waitFor, because filling and clearing the cache finish after the triggering call
 * returns.
 */
package de.solnotor.bpc.module.webtsm.application.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.service.CoreBundleService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.auth.UserSessionImpl;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationPersistenceCallback;
import de.solnotor.bpc.core.service.EventManagerImpl;
import de.solnotor.bpc.core.service.OpenSearchServiceImpl;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.module.webtsm.WebtsmModule;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opensearch.client.Request;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Time series through the module's REST resource, with the module on the core's OpenSearchService in an
 * embedded OSGi framework, against the TSM API stand-in (stubs/tsm, system property webtsm.tsmUrl, default
 * http://localhost:8094) and the OpenSearch of this machine (de.solnotor.bpc.core.opensearch.hosts, default
 * http://localhost:9200), whose webtsm-cache-* indices it deletes. Each run uses a repository of its own.
 */
class WebtsmJobsTest {

    /**
     * Used to parse the wrapped answers and to compare JSON as maps, so key order never matters.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Current milliseconds make the name differ per run, for example "test1700000000000". The same
     * name is the repository segment in every pass-through path.
     */
    private static final String APPLICATION = "test" + System.currentTimeMillis();
    private static Framework framework;
    private static BundleContext context;
    private static WebtsmModule module;
    private static Rest rest;
    /**
     * Only the editor holds webtsm_edit. The viewer has no rights, and every write made with the
     * viewer is expected to give 403.
     */
    private static final UserSession editor = UserSessionImpl.UserSessionImplBuilder.newInstance().withLoginName("jane").withRights("webtsm_edit").build();
    private static final UserSession viewer = UserSessionImpl.UserSessionImplBuilder.newInstance().withLoginName("john").build();

    @BeforeAll
    static void startModule(@TempDir Path storage) throws Exception {
        framework = new FrameworkFactory().newFramework(Map.of(Constants.FRAMEWORK_STORAGE, storage.toString()));
        framework.start();
        context = framework.getBundleContext();
        // Set right after start, so from here on ClasspathBundles answers FrameworkUtil.getBundle
        // with this framework's system bundle.
        ClasspathBundles.systemBundle = context.getBundle();
        // The configuration proxy answers getSystemPropertyValueAsString from System.getProperty,
        // so the opensearch hosts property, or its default, reaches the service.
        OpenSearchService openSearchService = new OpenSearchServiceImpl(context, answering(CoreBundleConfiguration.class, Map.of()));
        // Deletes every webtsm-cache-* index before the module starts, so cache entries from
        // earlier runs cannot satisfy the cache assertions.
        openSearchService.getClient().getLowLevelClient().performRequest(new Request("DELETE", "/webtsm-cache-*"));
        context.registerService(OpenSearchService.class, openSearchService, null);
        // postEvent goes through sendEvent, so both are synchronous and run the handlers on the
        // posting thread.
        context.registerService(EventAdmin.class, new EventAdmin() {
            public void postEvent(Event event) { sendEvent(event); }
            public void sendEvent(Event event) { deliver(event); }
        }, null);
        // The server id "this-server" matches getServerUUID of the CoreBundleService proxy below.
        EventManager eventManager = new EventManagerImpl(context, "this-server");
        context.registerService(EventManager.class, eventManager, null);
        // what the BPC OpenSearch plugin does with a broadcast: it comes back to every server, this one included
        context.registerService(EventHandler.class, event -> eventManager.fireEvent("de/solnotor/os-bpc-plugin", "BroadcastMessage", event.getProperty("msg")),
                new Hashtable<>(Map.of(EventConstants.EVENT_TOPIC, new String[]{"de/solnotor/os-bpc-plugin-send-broadcast-message-to-all"})));
        // This server is master and maintenance mode is off.
        context.registerService(CoreBundleService.class, answering(CoreBundleService.class, Map.of("getServerUUID", "this-server", "isMaster", true, "isMaintenanceModeEnabled", false)), null);
        context.registerService(LicenseService.class, answering(LicenseService.class, Map.of("isAllowedModule", true)), null);

        ModuleConfiguration viewerInstance = new ModuleConfigurationBuilder("webtsm", "viewer1").addSetting("api_id", "tsm1", "text").build();
        ModuleManager moduleManager = (ModuleManager) Proxy.newProxyInstance(WebtsmJobsTest.class.getClassLoader(),
                new Class[]{ModuleManager.class, ModuleConfigurationPersistenceCallback.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getModuleInstanceConfiguration" -> Map.of("viewer1", viewerInstance);
                    case "manageConfigurationPersistence" -> args[1];
                    case "getModulesAndModuleInstancesForUserSession" -> Map.of();
                    case "getModuleByClass" -> throw new ModuleNotFoundException("_core"); // sessions then keep their own roles
                    default -> null;
                });
        context.registerService(ModuleManager.class, moduleManager, null);
        module = new WebtsmModule(moduleManager);
        module.setModuleBundle(context.getBundle());
        // Every default setting is kept. module_apis gets one API, tsm1, matching the instance's
        // api_id, and its URL comes from webtsm.tsmUrl.
        module.setConfiguration(ModuleConfigurationBuilder.newInstance().withModuleId("webtsm")
                .addSettings(module.getDefaultConfiguration().getSettings().values())
                .addSetting("module_apis", Map.of("tsm1", Map.of("application", APPLICATION,
                        "url", System.getProperty("webtsm.tsmUrl", "http://localhost:8094"), "username", "tsm", "password", "tsm")), "json")
                .build());
        rest = new Rest(context);
        rest.onStartup();
    }

    @AfterAll
    static void stop() throws Exception {
        // The module is destroyed while the framework and its services still run.
        module.destroy();
        framework.stop();
    }

    /** Delivers an event to the registered handlers whose topic and filter match, as the EventAdmin does. */
    private static void deliver(Event event) {
        try {
            // References are looked up on every delivery, so handlers registered later are reached
            // too. The topic property is cast to String[], so handlers have to register their
            // topics as an array, as startModule does.
            for (ServiceReference<EventHandler> reference : context.getServiceReferences(EventHandler.class, null)) {
                String filter = (String) reference.getProperty(EventConstants.EVENT_FILTER);
                if (List.of((String[]) reference.getProperty(EventConstants.EVENT_TOPIC)).contains(event.getTopic())
                        && (filter == null || event.matches(FrameworkUtil.createFilter(filter)))) {
                    context.getService(reference).handleEvent(event);
                }
            }
        } catch (Exception ex) {
            // A failing lookup, filter or handler becomes an unchecked exception, so it surfaces
            // in the posting call.
            throw new IllegalStateException(ex);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T answering(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) ->
                method.getName().equals("hashCode") ? System.identityHashCode(proxy)
                        : method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("getSystemPropertyValueAsString") ? System.getProperty((String) args[0], (String) args[1])
                        : answers.get(method.getName()));
    }

    /** The TSM answer that Rest wraps as responseString, with its status as responseCode. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> tsmAnswer(Response response, int expectedTsmStatus) throws Exception {
        // The status is asserted against responseCode, and responseString is printed on a
        // mismatch. Only then is it parsed as a JSON object.
        Map<String, Object> wrapped = (Map<String, Object>) response.getEntity();
        assertEquals(expectedTsmStatus, wrapped.get("responseCode"), String.valueOf(wrapped.get("responseString")));
        return JSON.readValue((String) wrapped.get("responseString"), Map.class);
    }

    private static String body(Response response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ((StreamingOutput) response.getEntity()).write(out);
        return out.toString();
    }

    private static Response passThrough(String method, String targetPath, String body, UserSession session) {
        HttpServletRequest request = answering(HttpServletRequest.class, Map.of());
        // The request proxy answers null to everything, and the headers give an empty header map,
        // so no caller headers go with the pass-through.
        HttpHeaders headers = answering(HttpHeaders.class, Map.of("getRequestHeaders", new MultivaluedHashMap<String, String>()));
        return switch (method) {
            case "GET" -> rest.hakomApiProxyGet("viewer1", targetPath, request, headers, session);
            case "POST" -> rest.hakomApiProxyPost("viewer1", targetPath, request, headers, session, body);
            // Every method other than GET and POST is sent as a delete.
            default -> rest.hakomApiProxyDelete("viewer1", targetPath, request, headers, session);
        };
    }

    private static int createSeries(String name) throws Exception {
        // An attribute named "Region-" plus the series name comes first. Its ID goes into the
        // series' Attributes with the single value North from 2024-01-01. Interval value 3 with
        // multiplier 1 later shows as IntervalX "Hour", without the multiplier in front.
        Object attributeId = tsmAnswer(rest.createAttribute("viewer1", "{\"Name\":\"Region-" + name + "\",\"Type\":1}", editor), 201).get("ID");
        String series = "{\"Name\":\"" + name + "\",\"Type\":1,\"Interval\":{\"Value\":3,\"Multiplier\":1},"
                + "\"Attributes\":[{\"AttributeID\":" + attributeId + ",\"Values\":{\"2024-01-01T00:00:00Z\":\"North\"}}]}";
        return (Integer) tsmAnswer(rest.createTimeseries("viewer1", series, editor), 201).get("ID");
    }

    private static List<Map<String, Object>> cached(String query) {
        return cached(query, null);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> cached(String query, String attributes) {
        // Only the query text and the attribute filter JSON vary between calls. Up to 10 entries
        // come back, and the mode is OR.
        Response response = rest.getDataFromCache("viewer1", 0, 10, null, attributes, query, null, "", "", "", "", "", "OR", false, viewer);
        assertEquals(200, response.getStatus(), String.valueOf(response.getEntity()));
        // The data list can be null before the cache has content, which is why waitFor conditions
        // check for null first.
        return (List<Map<String, Object>>) ((Map<String, Object>) response.getEntity()).get("data");
    }

    private static void waitFor(Supplier<Boolean> condition) throws InterruptedException {
        // Up to 100 tries, 200 ms apart, which is about 20 s. The condition is then asserted once
        // more, so a timeout fails the test.
        for (int i = 0; i < 100 && !condition.get(); i++) {
            Thread.sleep(200);
        }
        assertTrue(condition.get());
    }

    @Test
    void aSeriesIsCreatedWithAttributesFoundAndReadLiveButOnlyAnEditorWrites() throws Exception {
        int id = createSeries("Load North");

        // The viewer lacks webtsm_edit, so creating a series is refused with 403.
        assertEquals(403, rest.createTimeseries("viewer1", "{\"Name\":\"Load South\"}", viewer).getStatus());
        assertTrue(((String) rest.search("viewer1", "Load North", viewer).getEntity()).contains("\"ID\":" + id));
        // The live definition holds the attribute value North under its start time, as
        // createSeries wrote it.
        Map<?, ?> definition = JSON.readValue((String) rest.getTsDefinition("viewer1", String.valueOf(id), null, "", viewer).getEntity(), Map.class);
        assertEquals("North", ((Map<?, ?>) ((Map<?, ?>) ((List<?>) definition.get("Attributes")).get(0)).get("Values")).get("2024-01-01T00:00:00Z"));
    }

    @Test
    void valuesAreWrittenThroughTheRawPassThroughAndReadAsTimeseriesData() throws Exception {
        int id = createSeries("Load East");
        String values = "[{\"From\":\"2024-01-01T00:00:00Z\",\"Value\":1.5},{\"From\":\"2024-01-01T01:00:00Z\",\"Value\":2}]";
        String dataPath = "/repositories/" + APPLICATION + "/timeseries/" + id + "/data";

        // A write through the pass-through needs the edit right as well: 403 for the viewer, 200
        // for the editor.
        assertEquals(403, passThrough("POST", dataPath, values, viewer).getStatus());
        assertEquals(200, passThrough("POST", dataPath, values, editor).getStatus());
        Response read = passThrough("GET", dataPath, null, viewer);
        assertEquals(200, read.getStatus());
        // The second value starts at 01:00, and the raw read gives it an end of 02:00, one hour
        // later, in line with the Hour interval.
        assertTrue(body(read).contains("\"To\":\"2024-01-01T02:00:00Z\""));

        MultivaluedHashMap<String, String> query = new MultivaluedHashMap<>(Map.of("from", "2024-01-01T00:00:00Z", "to", "2024-01-02T00:00:00Z", "simple", "false"));
        // getTimeseriesDataPost reads its query parameters from the uriInfo field, so the field
        // must be set before the call. The range covers the whole day, and simple is false.
        rest.uriInfo = answering(UriInfo.class, Map.of("getQueryParameters", query));
        // the TSM answer reshaped by Rest: the periods once under meta, the values of each series under data
        String expected = "{\"data\":[[{\"Data\":[1.5,2],\"ID\":" + id + ",\"Name\":\"Load East\"}]],\"meta\":[{\"range\":[["
                + "{\"From\":\"2024-01-01T00:00:00Z\",\"To\":\"2024-01-01T01:00:00Z\"},{\"From\":\"2024-01-01T01:00:00Z\",\"To\":\"2024-01-01T02:00:00Z\"}]]}]}";
        assertEquals(JSON.readValue(expected, Map.class), JSON.readValue((String) rest.getTimeseriesDataPost("viewer1", false, viewer, "[\"Load East\"]").getEntity(), Map.class));
    }

    @Test
    void theCacheIsFilledOnModuleLoadQueriedAndClearedOfDeletedSeries() throws Exception {
        int id = createSeries("Load West");
        // Delivering the backendModuleLoaded event directly is what starts filling the cache.
        deliver(new Event("de/solnotor/bpc/core/backendModuleLoaded", Map.of("moduleId", "webtsm", "module", module)));
        waitFor(() -> cached("west") != null && cached("west").stream().anyMatch(entry -> entry.get("ID").equals(id)));
        Map<String, Object> entry = cached("west").get(0);
        assertEquals(List.of("Region-Load West"), entry.get("AttributesListNames"));
        assertEquals("Hour", entry.get("IntervalX"));
        // attribute values are searched lower-cased and trimmed, as the cache stores them
        Object attributeId = ((List<?>) entry.get("AttributesList")).get(0);
        // The value North written by createSeries matches the filter "north", while "south"
        // matches nothing.
        assertEquals(1, cached("west", "[{\"attributeId\":\"" + attributeId + "\",\"value\":\"north\"}]").size());
        assertEquals(0, cached("west", "[{\"attributeId\":\"" + attributeId + "\",\"value\":\"south\"}]").size());
        // two series ids in the default OR mode find the one series that has either of them
        Response byIds = rest.getDataFromCache("viewer1", 0, 10, null, null, null, null, "", "", "", id + ",0", "", "OR", false, viewer);
        // id plus ",0" asks for two series ids, and only the real one exists.
        assertEquals(1, ((List<?>) ((Map<?, ?>) byIds.getEntity()).get("data")).size(), String.valueOf(byIds.getEntity()));

        // The series is deleted through the pass-through, and refreshCache then drops it. The
        // cache query for "west" is polled until it is empty.
        assertEquals(204, passThrough("DELETE", "/repositories/" + APPLICATION + "/timeseries/" + id, null, editor).getStatus());
        assertEquals(200, rest.refreshCache("viewer1", false, editor).getStatus());
        waitFor(() -> cached("west") != null && cached("west").isEmpty());
        Map<?, ?> log = (Map<?, ?>) rest.getCacheLog("viewer1", "", 0, 50, viewer).getEntity();
        // The cache log must hold at least one entry whose event is "results".
        assertTrue(((List<?>) log.get("data")).stream().anyMatch(logEntry -> "results".equals(((Map<?, ?>) logEntry).get("event"))));
    }

    @Test
    void theCacheIsFilledWithoutTheCacheFieldsSetting() throws Exception {
        Setting cacheFields = module.getConfiguration().getSetting("module_cacheFields");
        // The module configuration is shared by all tests, and JUnit fixes no test order. The
        // finally block adds the setting back, so later tests see it again.
        module.getConfiguration().removeSetting(cacheFields);
        try {
            int id = createSeries("Load Centre");
            // Fills the cache without module_cacheFields and waits until the new series is found
            // through the query "centre".
            deliver(new Event("de/solnotor/bpc/core/backendModuleLoaded", Map.of("moduleId", "webtsm", "module", module)));
            waitFor(() -> cached("centre") != null && cached("centre").stream().anyMatch(entry -> entry.get("ID").equals(id)));
        } finally {
            module.getConfiguration().addSetting(cacheFields);
        }
    }
}
