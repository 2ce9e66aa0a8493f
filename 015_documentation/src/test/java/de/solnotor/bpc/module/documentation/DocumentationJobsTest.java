/*
 * Runs the documentation REST endpoint end to end inside an embedded Felix OSGi framework: a node
 * HTTP stub serves process pages, and a live OpenSearch caches them. Setup starts the stub on a
 * free port and waits until it accepts the Order page. It then registers the event, configuration,
 * search and licence services and builds the module on a proxy module manager. That manager's
 * backend-connection module points the instance's connection at the stub. Finally setup creates
 * the instance docs and clears its cache. The test relies on that page text and that empty cache.
 */
package de.solnotor.bpc.module.documentation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.auth.UserSessionImpl;
import de.solnotor.bpc.core.license.License;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.license.LicenseServiceImpl;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationPersistenceCallback;
import de.solnotor.bpc.core.service.OpenSearchServiceImpl;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.module.documentation.resources.DocumentationEndpoint;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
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
 * Process documentation through the module's REST resource, with the module in an embedded OSGi framework behind
 * the licence check (the core's LicenseService holds a licence for documentation), the core's
 * OpenSearchService on the OpenSearch of this machine (system property
 * de.solnotor.bpc.core.opensearch.hosts, default http://localhost:9200) as the cache, and the
 * Inubit stand-in (stubs/inubit/server.js, run with node) behind the instance's backend connection.
 */
class DocumentationJobsTest {

    /**
     * One session with the bpcadmin role is used for every endpoint call.
     */
    private static final UserSession session = UserSessionImpl.UserSessionImplBuilder.newInstance().withLoginName("ada").withRoles("bpcadmin").build();
    private static final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private static final DocumentationEndpoint endpoint = new DocumentationEndpoint(null);
    private static Framework framework;
    private static Process inubit;
    private static String inubitUrl;

    @BeforeAll
    static void start(@TempDir Path storage) throws Exception {
        // Binding port 0 picks a free port. The socket is closed again so the node process can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            inubitUrl = "http://localhost:" + socket.getLocalPort();
        }
        // Runs server.js from the stubs directory beside this module. Output and errors are
        // discarded, so full pipes never block the child.
        ProcessBuilder node = new ProcessBuilder("node", "server.js").directory(new File("../stubs/inubit"))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD);
        // The port is the part of the URL after the last colon.
        node.environment().put("INUBIT_PORT", inubitUrl.substring(inubitUrl.lastIndexOf(':') + 1));
        inubit = node.start();
        // Seeds the Order page while waiting for the stub. At most 51 attempts and 50 sleeps of
        // 200 ms (about 10 s) are made before giving up.
        for (int i = 0; !page("Order", "Orders are approved by sales"); i++) {
            if (i == 50) {
                throw new IllegalStateException("the Inubit stand-in does not answer");
            }
            Thread.sleep(200);
        }

        framework = new FrameworkFactory().newFramework(Map.of(Constants.FRAMEWORK_STORAGE, storage.toString()));
        framework.start();
        BundleContext context = framework.getBundleContext();
        context.registerService(EventManager.class, answering(EventManager.class, Map.of()), null);
        context.registerService(ConfigurationAdmin.class, answering(ConfigurationAdmin.class, Map.of()), null);
        // The search configuration answers only system property lookups with the given default;
        // every other call returns null.
        context.registerService(OpenSearchService.class, new OpenSearchServiceImpl(context, proxy(CoreBundleConfiguration.class, (proxy, method, args) ->
                method.getName().equals("getSystemPropertyValueAsString") ? System.getProperty((String) args[0], (String) args[1]) : null)), null);
        LicenseService licenseService = new LicenseServiceImpl(context);
        // A licence that is not expired and lists documentation.
        licenseService.setLicense(answering(License.class, Map.of("isExpired", false, "getValue", List.of("documentation"))));
        context.registerService(LicenseService.class, licenseService, null);

        // The backend-connection module answers its id and, for the instance id requested by the
        // docs instance, an instance whose parent is this proxy. That instance's connectionBaseUrl
        // is the stub and it refuses untrusted connections. All other calls return null.
        InstantiableModule backendConnections = proxy(InstantiableModule.class, (p, method, args) -> method.getName().equals("getModuleId") ? "backendconnection"
                : method.getName().equals("getModuleInstance") && "inubit".equals(args[0]) ? answering(ModuleInstance.class, Map.of("getModuleId", "inubit",
                "getParentModule", p, "getConfiguration", ModuleConfigurationBuilder.newInstance().withModuleId("backendconnection").withInstanceId("inubit")
                        .addSetting("connectionBaseUrl", inubitUrl, "text").addSetting("allowUntrustedConnections", false, "boolean").build())) : null);
        // The manager also implements the persistence callback. manageConfigurationPersistence
        // hands back its second argument unchanged, and getModule resolves only backendconnection.
        ModuleManager moduleManager = (ModuleManager) Proxy.newProxyInstance(DocumentationJobsTest.class.getClassLoader(),
                new Class[]{ModuleManager.class, ModuleConfigurationPersistenceCallback.class}, (proxy, method, args) ->
                        method.getName().equals("manageConfigurationPersistence") ? args[1]
                                : method.getName().equals("getModuleInstanceConfiguration") ? Map.of()
                                : method.getName().equals("getModule") && "backendconnection".equals(args[0]) ? backendConnections : null);
        context.registerService(ModuleManager.class, moduleManager, null);
        DocumentationModule module = new DocumentationModule(moduleManager);
        module.setModuleBundle(context.getBundle());
        module.setConfiguration(module.getDefaultConfiguration());
        // The proxyId setting names the backend-connection instance answered above.
        module.createModuleInstance("docs", null, ModuleConfigurationBuilder.newInstance().withModuleId("documentation")
                .addSetting("proxyId", "inubit", "text").build());
        // Clears the cache of docs, so entries left in OpenSearch by earlier runs cannot produce a
        // cache hit.
        endpoint.cacheAction(session, "docs", null);
    }

    @AfterAll
    static void stop() throws Exception {
        // Stops the node process before the framework.
        inubit.destroy();
        framework.stop();
    }

    /** The embedded framework stands for the bundle of every class here (FrameworkUtil.getBundle). */
    public static class SystemBundle implements FrameworkUtilHelper {
        @Override
        public Optional<Bundle> getBundle(Class<?> classFromBundle) {
            // Empty before the framework is created.
            return Optional.ofNullable(framework);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, handler);
    }

    /** Answers each call of the interface by the method's name; no answer is null. */
    private static <T> T answering(Class<T> type, Map<String, Object> answers) {
        // hashCode and equals go by identity, since a null answer would fail on unboxing.
        return proxy(type, (proxy, method, args) -> method.getName().equals("hashCode") ? System.identityHashCode(proxy)
                : method.getName().equals("equals") ? proxy == args[0] : answers.get(method.getName()));
    }

    /** Stores the English page with diagram "Main" on the stand-in; false while it does not answer yet. */
    private static boolean page(String name, String text) throws Exception {
        // Name and text go into the JSON unescaped, so they must not contain double quotes or
        // backslashes. The diagram is the Base64 of the bytes "PNG", which the test expects back
        // raw.
        String json = "{\"name\": \"" + name + "\", \"lang\": \"en\", \"content\": \"<Process name='" + name + "'>" + text + "</Process>\", \"diagramName\": \"Main\","
                + " \"diagram\": \"" + Base64.getEncoder().encodeToString("PNG".getBytes(StandardCharsets.UTF_8)) + "\", \"metadata\": \"<Metadata diagram='Main'/>\"}";
        try {
            // Only 201 counts as stored. A refused connection yields false, so the start-up loop
            // keeps polling.
            return http.send(HttpRequest.newBuilder(URI.create(inubitUrl + "/stub/documentation")).POST(HttpRequest.BodyPublishers.ofString(json)).build(),
                    HttpResponse.BodyHandlers.ofString()).statusCode() == 201;
        } catch (ConnectException e) {
            return false;
        }
    }

    private static Response load(String path) {
        return endpoint.loadProcesses(session, "docs", path, null, null, "en", null, true);
    }

    @Test
    void pagesAreBrowsedFromTheCacheOnceLoadedSearchedAndTheCacheIsCleared() throws Exception {
        Response processes = load("");
        assertEquals(200, processes.getStatus());
        // The entity is passed as the failure message, so a mismatch shows the listing received.
        assertTrue(((String) processes.getEntity()).contains("<Process name=\"Order\" lang=\"en\"/>"), (String) processes.getEntity());

        Response order = load("/Order");
        // The first read of the page misses the cache and fetches it from the stub.
        assertEquals("false", order.getHeaderString("x-documentation-cache-hit"));
        assertTrue(((String) order.getEntity()).contains("Orders are approved by sales"));
        // Changes the page on the stub only. The next read still shows the old text, proving it
        // comes from the cache.
        page("Order", "Orders are approved by finance");
        Response cached = load("/Order");
        assertEquals("true", cached.getHeaderString("x-documentation-cache-hit"));
        assertTrue(((String) cached.getEntity()).contains("approved by sales"));

        // After clearing, the reload misses again and shows the changed text.
        assertEquals(200, endpoint.cacheAction(session, "docs", null).getStatus());
        Response reloaded = load("/Order");
        assertEquals("false", reloaded.getHeaderString("x-documentation-cache-hit"));
        assertTrue(((String) reloaded.getEntity()).contains("approved by finance"));

        Response diagram = load("/Order/Main");
        assertEquals("image/png", diagram.getMediaType().toString());
        // The diagram comes back as bytes decoded from the Base64 stored on the stub, with an
        // image/png type.
        assertArrayEquals("PNG".getBytes(StandardCharsets.UTF_8), (byte[]) diagram.getEntity());
        assertEquals("<Metadata diagram='Main'/>", endpoint.fetchMetadata(session, "Main", "docs", null, "en", false).getEntity());
        // Searching "FINANCE" finds the page that says "finance".
        assertTrue(((String) endpoint.search(session, "docs", "FINANCE", null, "en", null).getEntity()).contains("name=\"Order\""));
        Response missing = load("/Invoice");
        // An unknown page yields 500 with the generic message "Request error".
        assertEquals(500, missing.getStatus());
        assertEquals("Request error", ((Map<?, ?>) missing.getEntity()).get("message"));
    }
}
