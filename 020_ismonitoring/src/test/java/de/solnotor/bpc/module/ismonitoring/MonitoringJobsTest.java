/*
 * Starts a node HTTP server on a free port and seeds it with three ServerLog entries, then starts
 * an embedded OSGi framework whose services are proxies answering by method name: a licence
 * holding "inubitmonitoring", a ModuleManager, and a backendconnection module that knows only the
 * connection "inubit". Two monitoring instances are created, one whose proxy_id resolves to that
 * connection and one whose proxy_id does not. The tests call Endpoints.getMonitorLogs through
 * logs() and check status codes, bodies and error messages. The framework, node process, session
 * and HTTP client are static and shared, and start must have run before any test.
 */
package de.solnotor.bpc.module.ismonitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.core.auth.UserSessionImpl;
import de.solnotor.bpc.core.license.License;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.license.LicenseServiceImpl;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationPersistenceCallback;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.core.Response;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Monitoring logs through the module's REST resource, with the module in an embedded OSGi framework behind
 * the licence check (the core's LicenseService holds a licence for inubitmonitoring) and the
 * Inubit stand-in (stubs/inubit/server.js, run with node) behind the instance's backend
 * connection.
 */
class MonitoringJobsTest {

    /**
     * One session with the bpcadmin role is used for every log request.
     */
    private static final UserSession session = UserSessionImpl.UserSessionImplBuilder.newInstance().withLoginName("ada").withRoles("bpcadmin").build();
    /**
     * Used only to seed the node server before the framework starts.
     */
    private static final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private static final Endpoints endpoints = new Endpoints(null);
    /**
     * Read by SystemBundle, so it is null until start assigns it.
     */
    private static Framework framework;
    private static Process inubit;

    @BeforeAll
    static void start(@TempDir Path storage) throws Exception {
        // Binding port 0 lets the system choose a free port. The socket is closed before node
        // starts so the server can bind that port.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String inubitUrl = "http://localhost:" + port;
        // The directory is resolved against the working directory of the test run. Output is
        // discarded so the child never blocks on a pipe that nobody reads.
        ProcessBuilder node = new ProcessBuilder("node", "server.js").directory(new File("../stubs/inubit"))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD);
        // The node server learns its port only through this environment variable.
        node.environment().put("INUBIT_PORT", String.valueOf(port));
        inubit = node.start();
        // Two of the three entries have level ERROR (time 2 and time 3), and the filter test
        // relies on that.
        HttpRequest entries = HttpRequest.newBuilder(URI.create(inubitUrl + "/stub/logs/ServerLog")).POST(HttpRequest.BodyPublishers.ofString(
                "[{\"time\": 1, \"level\": \"INFO\", \"message\": \"started\"}, {\"time\": 2, \"level\": \"ERROR\", \"message\": \"disk full\"},"
                        + " {\"time\": 3, \"level\": \"ERROR\", \"message\": \"retry failed\"}]")).build();
        // Node needs time before it listens, so only ConnectException is retried, every 200 ms.
        // After attempt 50, the 51st, the exception is rethrown, which gives about ten seconds.
        // Any other failure, including a status other than 201, ends start at once.
        for (int i = 0; ; i++) {
            try {
                assertEquals(201, http.send(entries, HttpResponse.BodyHandlers.ofString()).statusCode());
                break;
            } catch (ConnectException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }

        // Bundle storage goes into the JUnit temporary directory, so each run starts empty.
        framework = new FrameworkFactory().newFramework(Map.of(Constants.FRAMEWORK_STORAGE, storage.toString()));
        framework.start();
        BundleContext context = framework.getBundleContext();
        // With an empty answer map, every method of these services returns null, except equals and
        // hashCode.
        context.registerService(EventManager.class, answering(EventManager.class, Map.of()), null);
        context.registerService(ConfigurationAdmin.class, answering(ConfigurationAdmin.class, Map.of()), null);
        LicenseService licenseService = new LicenseServiceImpl(context);
        // getValue lists "inubitmonitoring", the same module id the instances below are configured
        // with.
        licenseService.setLicense(answering(License.class, Map.of("isExpired", false, "getValue", List.of("inubitmonitoring"))));
        context.registerService(LicenseService.class, licenseService, null);

        // getModuleInstance answers only for the id "inubit", with a configuration whose
        // connectionBaseUrl is the node server's URL. Every other id, such as "elsewhere", gets
        // null. getParentModule returns this proxy itself.
        InstantiableModule backendConnections = proxy(InstantiableModule.class, (p, method, args) -> method.getName().equals("getModuleId") ? "backendconnection"
                : method.getName().equals("getModuleInstance") && "inubit".equals(args[0]) ? answering(ModuleInstance.class, Map.of("getModuleId", "inubit",
                "getParentModule", p, "getConfiguration", ModuleConfigurationBuilder.newInstance().withModuleId("backendconnection").withInstanceId("inubit")
                        .addSetting("connectionBaseUrl", inubitUrl, "text").addSetting("allowUntrustedConnections", false, "boolean").build())) : null);
        // The proxy also implements ModuleConfigurationPersistenceCallback.
        // manageConfigurationPersistence hands back its second argument unchanged,
        // getModuleInstanceConfiguration answers an empty map, and getModule answers only for
        // "backendconnection".
        ModuleManager moduleManager = (ModuleManager) Proxy.newProxyInstance(MonitoringJobsTest.class.getClassLoader(),
                new Class[]{ModuleManager.class, ModuleConfigurationPersistenceCallback.class}, (proxy, method, args) ->
                        method.getName().equals("manageConfigurationPersistence") ? args[1]
                                : method.getName().equals("getModuleInstanceConfiguration") ? Map.of()
                                : method.getName().equals("getModule") && "backendconnection".equals(args[0]) ? backendConnections : null);
        context.registerService(ModuleManager.class, moduleManager, null);
        MonitoringModule module = new MonitoringModule(moduleManager);
        // The bundle and the default configuration are set before any instance is created.
        module.setModuleBundle(context.getBundle());
        module.setConfiguration(module.getDefaultConfiguration());
        // This creates "logs-inubit", whose proxy_id resolves to a connection, and
        // "logs-elsewhere", whose proxy_id does not.
        for (String proxyId : List.of("inubit", "elsewhere")) {
            module.createModuleInstance("logs-" + proxyId, null, ModuleConfigurationBuilder.newInstance().withModuleId("inubitmonitoring")
                    .addSetting("proxy_id", proxyId, "text").build());
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // The node process is ended first, then the framework is stopped.
        inubit.destroy();
        framework.stop();
    }

    /** The embedded framework stands for the bundle of every class here (FrameworkUtil.getBundle). */
    public static class SystemBundle implements FrameworkUtilHelper {
        /**
         * FrameworkUtil consults FrameworkUtilHelper implementations found through ServiceLoader.
         * This one answers an empty Optional until start has assigned the framework.
         */
        @Override
        public Optional<Bundle> getBundle(Class<?> classFromBundle) {
            return Optional.ofNullable(framework);
        }
    }

    /**
     * The unchecked cast holds because the proxy implements exactly the one interface given.
     */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, handler);
    }

    /** Answers each call of the interface by the method's name; no answer is null. */
    private static <T> T answering(Class<T> type, Map<String, Object> answers) {
        // equals and hashCode work by identity, so these proxies can be registered as services and
        // kept in hash-based collections. Arguments are ignored, which is why backendConnections
        // needs its own handler to tell ids apart.
        return proxy(type, (proxy, method, args) -> method.getName().equals("hashCode") ? System.identityHashCode(proxy)
                : method.getName().equals("equals") ? proxy == args[0] : answers.get(method.getName()));
    }

    /**
     * Start and limit are passed as strings, the language is fixed to "en", and the four trailing
     * arguments are null.
     */
    private static Response logs(String logName, String instanceId, String start, String limit, String filter, String sort) {
        return endpoints.getMonitorLogs(session, logName, instanceId, start, limit, filter, sort, "en", null, null, null, null);
    }

    @Test
    void aServerLogIsPagedFilteredAndSorted() {
        // Lower-case "error" is expected to match the entries at time 2 and time 3. Sorted by time
        // descending, they come as 3 ("retry failed") then 2 ("disk full"). Start 1 with limit 1
        // keeps only "disk full", while total stays 2 because it counts the filtered entries, not
        // the page.
        Response page = logs("ServerLog", "logs-inubit", "1", "1", "[{\"property\": \"level\", \"value\": \"error\"}]",
                "[{\"property\": \"time\", \"direction\": \"DESC\"}]");
        assertEquals(200, page.getStatus());
        String body = (String) page.getEntity();
        assertTrue(body.contains("total=\"2\"") && body.contains("<message>disk full</message>") && !body.contains("retry failed"), body);
    }

    @Test
    void failuresOfTheRequestAndOfTheServerAreAnsweredWithTheirStatus() {
        // An unknown log name is expected to give 417, and a filter that is not JSON to give 400.
        assertEquals(417, logs("NoSuchLog", "logs-inubit", "0", "10", null, null).getStatus());
        assertEquals(400, logs("ServerLog", "logs-inubit", "0", "10", "not json", null).getStatus());
        // An empty instance id is expected to give 500, with the message in a map entity.
        Response noInstance = logs("ServerLog", "", "0", "10", null, null);
        assertEquals(500, noInstance.getStatus());
        assertEquals("instanceId can not be null", ((Map<?, ?>) noInstance.getEntity()).get("message"));
        // "logs-elsewhere" finds no backend connection, because getModuleInstance answers null for
        // "elsewhere".
        assertEquals("backendConnectionInstance null", ((Map<?, ?>) logs("ServerLog", "logs-elsewhere", "0", "10", null, null).getEntity()).get("message"));
        // A log name of ".." is refused by name, not looked up on the server.
        assertEquals("invalid log name", ((Map<?, ?>) logs("..", "logs-inubit", "0", "10", null, null).getEntity()).get("message"));
    }
}
