/*
 * Runs CoreModule against real OSGi service lookups without a container: one embedded framework is
 * started for all tests, and every service the core needs is registered before CoreModule is
 * built. The EventAdmin double records each event in a shared list and hands it at once to the
 * matching EventHandler services on the caller's thread. The CoreBundleConfiguration double reads
 * and writes the shared configuration map, so a test sets the state it expects first. The static
 * events list is cleared before each test. Each test double is a dynamic proxy that answers by
 * method name and arguments.
 */
package de.solnotor.bpc.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.opensearch.ModuleManagerImpl;
import de.solnotor.bpc.core.service.EventManagerImpl;
import de.solnotor.bpc.htmlContent.HtmlContentModule;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServerDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.ws.rs.core.HttpHeaders;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * The rules the core's start rests on: the active/active request check, maintenance mode
 * switching, the frontend URL and the licence gate for modules. CoreModule and ModuleManagerImpl
 * run in an embedded OSGi framework; EventAdmin delivers synchronously and the core configuration
 * and licence service are plain test doubles.
 */
class CoreModuleTest {

    private static Framework framework;
    private static BundleContext bundleContext;
    /**
     * A copy-on-write list lets the test thread filter the events while another thread may still
     * be adding to them, which is what the polling test waits for.
     */
    private static final List<Event> events = new CopyOnWriteArrayList<>();
    /**
     * Holds "maintenance", the flag the configuration double reads and writes, and "failWrite",
     * whose presence makes setMaintenanceModeEnabled throw.
     */
    private static final Map<String, Object> configuration = new HashMap<>();
    private static CoreModule coreModule;

    @BeforeAll
    static void startFramework() throws Exception {
        // Takes the first FrameworkFactory found on the classpath and gives it a fresh temporary
        // storage directory, cleaned on first init, so no bundle state from an earlier run is
        // reused.
        framework = java.util.ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
                Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("bpc-core-test").toString(),
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        framework.start();
        bundleContext = framework.getBundleContext();
        // postEvent goes through sendEvent, so asynchronous posts are also recorded and handled
        // before the call returns. Assertions can therefore follow a call directly.
        bundleContext.registerService(EventAdmin.class, new EventAdmin() {
            @Override
            public void postEvent(Event event) {
                sendEvent(event);
            }

            @Override
            public void sendEvent(Event event) {
                events.add(event);
                deliver(event);
            }
        }, null);
        // Methods not named here get null, which testDouble turns into false for boolean returns.
        // isMaintenanceModeEnabled is false until a test stores a value.
        bundleContext.registerService(CoreBundleConfiguration.class, testDouble(CoreBundleConfiguration.class, (name, args) -> switch (name) {
            case "getServerUUID" -> "this-server";
            case "isMaintenanceModeEnabled" -> configuration.getOrDefault("maintenance", false);
            case "setMaintenanceModeEnabled" -> {
                if (configuration.containsKey("failWrite")) {
                    throw new IllegalStateException("write failed");
                }
                // Yields the previous value; testDouble discards it when the method returns void.
                yield configuration.put("maintenance", args[0]);
            }
            default -> null;
        }), null);
        // Answers every licence query with null or false, which is the "no licence set" state the
        // module test relies on.
        bundleContext.registerService(LicenseService.class, testDouble(LicenseService.class, (name, args) -> null), null);
        bundleContext.registerService(ConfigurationAdmin.class, testDouble(ConfigurationAdmin.class, (name, args) -> null), null);
        // A real EventManagerImpl, so events fired through it reach the EventAdmin double above
        // and end up in the events list.
        bundleContext.registerService(EventManager.class, new EventManagerImpl(bundleContext, "this-server"), null);
        // Built last, after every service it may look up is registered.
        coreModule = new CoreModule(null, framework);
    }

    @AfterAll
    static void stopFramework() throws Exception {
        // The core is destroyed while the framework and its services still run.
        coreModule.destroy();
        framework.stop();
    }

    @BeforeEach
    void clearEvents() {
        events.clear();
    }

    @Test
    void requestComesFromAnotherBpcServerOnlyWhenItsUuidIsAConnectedServer() throws Exception {
        CoreBundleConfiguration conf = bundleContext.getService(bundleContext.getServiceReference(CoreBundleConfiguration.class));
        // The plugin manager double returns the same two connected servers for any call, and one
        // of them is this server.
        OpenSearchBpcPluginManager pluginManager = testDouble(OpenSearchBpcPluginManager.class, (name, args) ->
                new ConnectedServersDTO(List.of(connectedServer("this-server"), connectedServer("other-server"))));

        // Only a connected UUID other than this server's own counts. The own UUID, an unknown UUID
        // and a missing header all give false.
        assertTrue(CoreModule.isRequestFromOtherBpcServer(headers("other-server"), conf, pluginManager));
        assertFalse(CoreModule.isRequestFromOtherBpcServer(headers("this-server"), conf, pluginManager));
        assertFalse(CoreModule.isRequestFromOtherBpcServer(headers("unknown-server"), conf, pluginManager));
        assertFalse(CoreModule.isRequestFromOtherBpcServer(headers(null), conf, pluginManager));
    }

    @Test
    void maintenanceModeIsWrittenAcknowledgedAndThenAnnouncedOnce() {
        configuration.put("maintenance", false);

        coreModule.enableMaintenanceMode(true);
        assertEquals(true, configuration.get("maintenance"));
        // Expected order: an acknowledge request, then the acknowledgement (it has no "enabled"
        // property, hence null), then the announcement of the new state.
        assertEquals(List.of("de/solnotor/bpc/core/maintenanceMode/acknowledge=true",
                        "de/solnotor/bpc/core/maintenanceMode/acknowledged=null",
                        "de/solnotor/bpc/core/maintenanceMode=true"),
                maintenanceEvents());
        // The running flag is reset once a switch has finished.
        assertFalse(coreModule.isMaintenanceModeUpdateAlreadyRunning());

        events.clear();
        // Switching to the state already stored writes nothing and sends no events.
        coreModule.enableMaintenanceMode(true);
        assertEquals(List.of(), maintenanceEvents());
    }

    @Test
    void failedWriteOfTheMaintenanceModeDoesNotBlockLaterSwitches() {
        configuration.put("maintenance", false);
        configuration.put("failWrite", true);
        // The finally removes "failWrite" even if the call throws, because the map is shared and
        // would otherwise break later tests.
        try {
            coreModule.enableMaintenanceMode(true);
        } finally {
            configuration.remove("failWrite");
        }
        assertFalse(coreModule.isMaintenanceModeUpdateAlreadyRunning());

        // This second switch only succeeds if the failed write left no update marked as running.
        coreModule.enableMaintenanceMode(true);
        assertEquals(true, configuration.get("maintenance"));
    }

    @Test
    void changedMaintenancePropertyOfTheConfigurationFileIsAnnounced() throws Exception {
        configuration.put("maintenance", false);

        bundleContext.getService(bundleContext.getServiceReference(EventManager.class))
                .fireEvent("de/solnotor/bpc/core/maintenanceMode/configPropertyUpdated", "enabled", false);
        // Polls for up to 50 × 100 ms = 5 s, because the configuration-property event may be
        // handled on another thread.
        for (int i = 0; i < 50 && !maintenanceEvents().contains("de/solnotor/bpc/core/maintenanceMode=false"); i++) {
            Thread.sleep(100);
        }

        // containsAll, because only these two events are required. Their positions among the other
        // events are not checked.
        assertTrue(maintenanceEvents().containsAll(List.of("de/solnotor/bpc/core/maintenanceMode/acknowledge=false",
                "de/solnotor/bpc/core/maintenanceMode=false")));
        assertEquals(false, configuration.get("maintenance"));
    }

    @Test
    void frontendUrlGluesBaseUrlAndClientPath() throws Exception {
        // With no base URL or client path setting, the default URL is returned.
        assertEquals("http://localhost:8181", coreModule.getBpcFrontendUrl());

        coreModule.getConfiguration().updateSetting(new SimpleSettingImpl("https://bpc.example.org/", "bpcBaseUrl", "text", "_core"));
        coreModule.getConfiguration().updateSetting(new SimpleSettingImpl("/app", "clientPath", "text", "_core"));
        assertEquals("https://bpc.example.org/app", coreModule.getBpcFrontendUrl());
    }

    @Test
    void licensedModuleIsQueuedWhileNoLicenceIsSet() throws Exception {
        ModuleManagerImpl moduleManager = new ModuleManagerImpl(bundleContext);
        HtmlContentModule htmlContentModule = new HtmlContentModule(moduleManager);
        htmlContentModule.setModuleBundle(framework);

        moduleManager.loadModule(htmlContentModule);

        // Without a licence the module is held back: getModule has nothing, getAllModules already
        // lists it, and no loaded event is sent.
        assertNull(moduleManager.getModule("htmlcontent"));
        assertTrue(moduleManager.getAllModules().containsKey("htmlcontent"));
        assertTrue(events.stream().noneMatch(event -> event.getTopic().equals("de/solnotor/bpc/core/backendModuleLoaded")));
        moduleManager.shutdownService();
    }

    private static List<String> maintenanceEvents() {
        // Each event is reduced to "topic=enabled" so a whole sequence can be compared as a list
        // of strings.
        return events.stream().filter(event -> event.getTopic().startsWith("de/solnotor/bpc/core/maintenanceMode"))
                .map(event -> event.getTopic() + "=" + event.getProperty("enabled")).collect(Collectors.toList());
    }

    private static ConnectedServerDTO connectedServer(String uuid) {
        // Only the UUID matters to the active/active check; the other fields are left empty or
        // false.
        return new ConnectedServerDTO("node", new ServerStateInfoDTO(uuid, null, null, null, null, null, null, false, true, false), null);
    }

    private static HttpHeaders headers(String activeActiveUuid) {
        // Answers the "X-Active-Active" header with the given UUID and any other header with null.
        return testDouble(HttpHeaders.class, (name, args) -> "X-Active-Active".equals(args[0]) ? activeActiveUuid : null);
    }

    /**
     * Synchronous delivery to the registered handlers whose topics and filter match, as EventAdmin
     * would do it.
     */
    private static void deliver(Event event) {
        try {
            for (ServiceReference<EventHandler> reference : bundleContext.getServiceReferences(EventHandler.class, null)) {
                // The topic property may be one String or a String array; both forms are handled.
                Object topics = reference.getProperty(EventConstants.EVENT_TOPIC);
                String filter = (String) reference.getProperty(EventConstants.EVENT_FILTER);
                boolean topicMatches = false;
                for (String topic : topics instanceof String[] array ? array : new String[]{(String) topics}) {
                    topicMatches |= topic.equals(event.getTopic())
                            || (topic.endsWith("*") && event.getTopic().startsWith(topic.substring(0, topic.length() - 1)));
                }
                // The handler's LDAP filter, if any, must also match the event's properties.
                if (topicMatches && (filter == null || event.matches(bundleContext.createFilter(filter)))) {
                    bundleContext.getService(reference).handleEvent(event);
                }
            }
        } catch (Exception ex) {
            // Wraps checked exceptions such as InvalidSyntaxException, so the EventAdmin methods
            // need no throws clause.
            throw new IllegalStateException(ex);
        }
    }

    private interface Answer {
        Object answer(String methodName, Object[] args);
    }

    @SuppressWarnings("unchecked")
    private static <T> T testDouble(Class<T> type, Answer answer) {
        return (T) Proxy.newProxyInstance(CoreModuleTest.class.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                // Object methods are answered by the proxy itself: equals by identity, hashCode by
                // identity hash, and toString with the interface name.
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getName();
            }
            Object result = answer.answer(method.getName(), args);
            // Null for a primitive boolean would throw on unboxing, so it becomes false.
            if (result == null && method.getReturnType() == boolean.class) {
                return false;
            }
            // Void methods always return null, whatever the answer gave.
            return method.getReturnType() == void.class ? null : result;
        });
    }
}
