/*
 * Starts the backend's node server on a free port and seeds it with two users and a logo
 * connector, then boots an embedded Felix framework and registers the services the module looks
 * up. Most services are dynamic proxies that answer by method name; the licence service is the
 * core's real one. The module gets one instance, "work", bound to the backend connection, and CXF
 * then publishes the resource on a second free port. Tests talk HTTP through call(): they seed
 * tasks and read back stored task state directly on the node server, and they act on tasks through
 * the module. The static fields hold the framework, process, server, both base URLs and the events
 * the module posts, and all tests share them.
 */
package de.solnotor.bpc.module.tasklist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.core.auth.UserSessionImpl;
import de.solnotor.bpc.core.license.License;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.license.LicenseServiceImpl;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationPersistenceCallback;
import de.solnotor.bpc.jaxrs.UserSessionProvider;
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
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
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
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Workflow tasks through the module's REST resource, published by CXF on this machine under
 * /cxf/bpc-interaction, with the module in an embedded OSGi framework behind the licence check
 * (the core's LicenseService holds a licence for interaction) and the Inubit stand-in
 * (stubs/inubit/server.js, run with node) behind the instance's backend connection. The caller is
 * the user named by the request header "x-user" (ada or bob).
 */
class TasklistJobsTest {

    /**
     * Pinned to HTTP/1.1, so the JDK client sends plain requests to both local servers and never
     * tries an HTTP/2 upgrade on these http URLs.
     */
    private static final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    /**
     * Gets every event the module posts through the EventAdmin proxy. The refresh test polls this
     * list while posts may still arrive, so it needs a list that allows iteration alongside
     * concurrent adds.
     */
    private static final List<Event> events = new CopyOnWriteArrayList<>();
    /**
     * Goes into a JSON string literal in task(), so its attributes use only single quotes; a
     * double quote would end the JSON string. The button name "done" and the field "comment" are
     * what the first test submits. The image src is what the module rewrites to its proxy path.
     */
    private static final String FORM = "<Form><Panel><TextField name='comment' label='Comment'/><Image src='/FormProxyServlet?connector=logo'/>"
            + "<Button name='done' label='Done'/></Panel></Form>";
    private static Framework framework;
    private static Process inubit;
    private static Server server;
    private static String inubitUrl;
    private static String bpcUrl;

    @BeforeAll
    static void start(@TempDir Path storage) throws Exception {
        // The same base URL feeds three places: the node port variable, the backend connection's
        // connectionBaseUrl setting, and the direct /stub calls.
        inubitUrl = "http://localhost:" + freePort();
        ProcessBuilder node = new ProcessBuilder("node", "server.js").directory(new File("../stubs/inubit"))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD);
        node.environment().put("INUBIT_PORT", inubitUrl.substring(inubitUrl.lastIndexOf(':') + 1));
        inubit = node.start();
        // Polls up to 50 times, 200 ms apart, which is about 10 s. call() returns null while
        // nothing accepts connections, and the first call that gets through also creates the first
        // user. If node never comes up, the loop simply ends, and later calls fail instead.
        for (int i = 0; i < 50 && call("ada", "POST", inubitUrl + "/stub/users", "application/json", "{\"username\": \"ada\"}") == null; i++) {
            Thread.sleep(200);
        }
        call("bob", "POST", inubitUrl + "/stub/users", "application/json", "{\"username\": \"bob\"}");
        // The body "PNG-BYTES" is exactly what the first test expects back through the module's
        // proxy endpoint.
        call("ada", "POST", inubitUrl + "/stub/connectors/logo", "image/png", "PNG-BYTES");

        // Storage lives in JUnit's temporary directory, so every run starts with an empty
        // framework cache.
        framework = new FrameworkFactory().newFramework(Map.of(Constants.FRAMEWORK_STORAGE, storage.toString()));
        framework.start();
        BundleContext context = framework.getBundleContext();
        context.registerService(EventManager.class, answering(EventManager.class, Map.of()), null);
        context.registerService(ConfigurationAdmin.class, answering(ConfigurationAdmin.class, Map.of()), null);
        // postEvent records the event. List.add returns true, so the handler still returns null,
        // which is what the void method needs. hashCode answers with the identity hash, and every
        // other call returns null.
        context.registerService(EventAdmin.class, proxy(EventAdmin.class, (proxy, method, args) -> method.getName().equals("postEvent") && events.add((Event) args[0]) ? null
                : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : null), null);
        // Every call, whatever the method, builds a session from the request in args[0]. The
        // session id and login name both come from the "x-user" header, and the role is always
        // bpcadmin. The header alone decides who the caller is.
        context.registerService(ClientSessionManager.class, proxy(ClientSessionManager.class, (proxy, method, args) -> UserSessionImpl.UserSessionImplBuilder.newInstance()
                .withSessionId(((HttpServletRequest) args[0]).getHeader("x-user")).withLoginName(((HttpServletRequest) args[0]).getHeader("x-user")).withRoles("bpcadmin").build()), null);
        LicenseService licenseService = new LicenseServiceImpl(context);
        // The licence is not expired and its value lists "interaction". That is what the module's
        // licence check is given here.
        licenseService.setLicense(answering(License.class, Map.of("isExpired", false, "getValue", List.of("interaction"))));
        context.registerService(LicenseService.class, licenseService, null);

        // getModuleId answers "backendconnection". getModuleInstance("inubit") returns an instance
        // whose parent is this same proxy and whose configuration points connectionBaseUrl at the
        // node server with untrusted connections off. Other ids and methods give null.
        InstantiableModule backendConnections = proxy(InstantiableModule.class, (p, method, args) -> method.getName().equals("getModuleId") ? "backendconnection"
                : method.getName().equals("getModuleInstance") && "inubit".equals(args[0]) ? answering(ModuleInstance.class, Map.of("getModuleId", "inubit",
                "getParentModule", p, "getConfiguration", ModuleConfigurationBuilder.newInstance().withModuleId("backendconnection").withInstanceId("inubit")
                        .addSetting("connectionBaseUrl", inubitUrl, "text").addSetting("allowUntrustedConnections", false, "boolean").build())) : null);
        // Also implements ModuleConfigurationPersistenceCallback. manageConfigurationPersistence
        // hands back its second argument unchanged, getModuleInstanceConfiguration reports no
        // stored instances, and getModule resolves only "backendconnection".
        ModuleManager moduleManager = (ModuleManager) Proxy.newProxyInstance(TasklistJobsTest.class.getClassLoader(),
                new Class[]{ModuleManager.class, ModuleConfigurationPersistenceCallback.class}, (proxy, method, args) ->
                        method.getName().equals("manageConfigurationPersistence") ? args[1]
                                : method.getName().equals("getModuleInstanceConfiguration") ? Map.of()
                                : method.getName().equals("getModule") && "backendconnection".equals(args[0]) ? backendConnections : null);
        context.registerService(ModuleManager.class, moduleManager, null);
        TasklistModule module = new TasklistModule(moduleManager);
        module.setModuleBundle(context.getBundle());
        module.setConfiguration(module.getDefaultConfiguration());
        // Instance "work" starts from the defaults file, read from the bundle whose resources here
        // are the class path's. proxy_id names the backend connection instance resolved above, and
        // every tasklist request passes instanceId=work.
        module.createModuleInstance("work", null, ModuleConfigurationBuilder.newInstance().withModuleId("interaction")
                .addSortableGroupedSettingsFromFile(context.getBundle(), "defaults/default_instance_settings.json")
                .addSetting("proxy_id", "inubit", "text").build());

        JAXRSServerFactoryBean factory = new JAXRSServerFactoryBean();
        // bpcUrl is assigned inside the call, so it already ends in /cxf/bpc-interaction. call()
        // prefixes it to every relative path.
        factory.setAddress(bpcUrl = "http://localhost:" + freePort() + "/cxf/bpc-interaction");
        factory.setServiceBean(new TasklistRestClass(context));
        factory.setProvider(new UserSessionProvider());
        server = factory.create();
    }

    @AfterAll
    static void stop() throws Exception {
        inubit.destroy();
        framework.stop();
        server.destroy();
    }

    /** The embedded framework stands for the bundle of every class here (FrameworkUtil.getBundle). */
    public static class SystemBundle implements FrameworkUtilHelper {
        @Override
        public Optional<Bundle> getBundle(Class<?> classFromBundle) {
            // Reads the static framework field. Before start() assigns it, the helper reports no
            // bundle instead of throwing.
            return Optional.ofNullable(framework);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, handler);
    }

    /** Answers each call of the interface by the method's name; no answer is null. */
    private static <T> T answering(Class<T> type, Map<String, Object> answers) {
        // hashCode and equals are answered by identity. The answers map would otherwise return
        // null, and a null return for the primitive int or boolean fails with a
        // NullPointerException on unboxing.
        return proxy(type, (proxy, method, args) -> method.getName().equals("hashCode") ? System.identityHashCode(proxy)
                : method.getName().equals("equals") ? proxy == args[0] : answers.get(method.getName()));
    }

    private static int freePort() throws Exception {
        // Port 0 lets the operating system choose a free port. The socket closes on return, so the
        // caller can bind that port again.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The response of a call as the given user, or null when nothing listens yet. */
    private static HttpResponse<String> call(String user, String method, String url, String contentType, String body) throws Exception {
        // A URL starting with "http" is sent as given, as for the node server's /stub endpoints.
        // Anything else is a path under bpcUrl. Every request carries the "x-user" header, and a
        // null body is sent as no body.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url.startsWith("http") ? url : bpcUrl + url)).header("x-user", user)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        try {
            return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (ConnectException e) {
            return null;
        }
    }

    private static String task(String id, String name, String owner) throws Exception {
        // The node server's answer is ignored; the returned id is only there so callers can write
        // the seeding in one line.
        call(owner, "POST", inubitUrl + "/stub/tasks", "application/json",
                "{\"id\": \"" + id + "\", \"name\": \"" + name + "\", \"owner\": \"" + owner + "\", \"form\": \"" + FORM + "\"}");
        return id;
    }

    private static String tasksOf(String user) throws Exception {
        // Lists instance "work" sorted by name. A status other than 200 fails with the body as the
        // message.
        HttpResponse<String> list = call(user, "GET", "/tasks?instanceId=work&lang=en&sort=name", null, null);
        assertEquals(200, list.statusCode(), list.body());
        return list.body();
    }

    private static String find(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        // The regex must have a capture group, because group 1 is returned. A miss fails the test
        // and shows both the regex and the text.
        assertTrue(matcher.find(), regex + " in " + text);
        return matcher.group(1);
    }

    @Test
    void aTaskIsListedOpenedWithItsFormAndResourcesAndCompleted() throws Exception {
        task("approve-1", "Approve order", "ada");
        task("approve-2", "Approve invoice", "ada");
        // Filtering on name with "order" keeps "Approve order" and drops "Approve invoice".
        String approvals = call("ada", "GET", "/tasks?instanceId=work&lang=en&filterField=name&filterValue=order", null, null).body();
        assertTrue(approvals.contains("id=\"approve-1\"") && !approvals.contains("approve-2"), approvals);

        // Opening the task data locks it for the caller. The stored task then shows it as locked,
        // and the other user's lockAction is answered with 403.
        String form = call("ada", "GET", "/tasks/task/data/approve-1?instanceId=work&lang=en&activateHelp=false", null, null).body();
        assertTrue(call("ada", "GET", inubitUrl + "/stub/tasks/approve-1", null, null).body().contains("\"locked\":\"ada\""));
        assertEquals(403, call("bob", "POST", "/tasks/task/lockAction?instanceId=work&id=approve-1", null, null).statusCode());
        // The module rewrites the image src. The regex captures the path after
        // /cxf/bpc-interaction, for example "/tasks/inubit-proxy/work?connector=logo", and call()
        // prefixes bpcUrl again, which yields the logo body posted in start().
        assertEquals("PNG-BYTES", call("ada", "GET", find("src=\"/cxf/bpc-interaction(/tasks/inubit-proxy/work\\?connector=logo)\"", form), null, null).body());

        // The form's action starts with /bpc-interaction and sits inside an XML attribute. The
        // captured rest of the path must turn &amp; back into & before it can be used as a URL.
        String action = find("action=\"/bpc-interaction([^\"]*)\"", form).replace("&amp;", "&");
        // A multipart body with boundary "B" carries comment=ok and "#sb_done"=Done, so the button
        // named done in FORM counts as pressed. The stored task then holds <comment>ok</comment>
        // and submitter="done", which shows up as escaped quotes in its JSON.
        String fields = "--B\r\nContent-Disposition: form-data; name=\"comment\"\r\n\r\nok\r\n--B\r\nContent-Disposition: form-data; name=\"#sb_done\"\r\n\r\nDone\r\n--B--\r\n";
        HttpResponse<String> done = call("ada", "POST", action, "multipart/form-data; boundary=B", fields);
        assertEquals(200, done.statusCode(), done.body());
        String stored = call("ada", "GET", inubitUrl + "/stub/tasks/approve-1", null, null).body();
        assertTrue(stored.contains("\"status\":\"completed\"") && stored.contains("<comment>ok</comment>") && stored.contains("submitter=\\\"done\\\""), stored);
        // A completed task no longer appears in its owner's list.
        assertFalse(tasksOf("ada").contains("approve-1"));
        // a second submit is refused by the server: anything but 201 or 204 is 417
        assertEquals(417, call("ada", "POST", action, "multipart/form-data; boundary=B", fields).statusCode());

        // The refresh event is checked only after polling: up to 50 tries, 100 ms apart. The
        // assertion then demands both the topic and the task id.
        assertEquals(200, call("ada", "GET", "/tasks/tasklistrefresh?id=approve-1&action=completed", null, null).statusCode());
        for (int i = 0; i < 50 && events.stream().noneMatch(event -> "approve-1".equals(event.getProperty("taskId"))); i++) {
            Thread.sleep(100);
        }
        assertTrue(events.stream().anyMatch(event -> event.getTopic().equals("de/solnotor/bpc/interaction/tasklistrefresh") && "approve-1".equals(event.getProperty("taskId"))));
    }

    @Test
    void aTaskIsDelegatedToAnotherUserOrToAll() throws Exception {
        task("review-1", "Review contract", "ada");
        task("review-2", "Review offer", "ada");
        // The candidates come back as an XML edit document that starts with the Delegation element
        // and includes the task itself.
        String candidates = call("ada", "GET", "/tasks/task/delegation?instanceId=work&id=review-1", null, null).body();
        assertTrue(candidates.startsWith("<Edit><Delegation") && candidates.contains("<Task id=\"review-1\""), candidates);
        // Single quotes are turned into &apos; before matching, so the regex only has to handle
        // one spelling of the quote. It captures the path ending in the other user's
        // User[@name=...] element, and the quotes are restored afterwards.
        String bob = find("path=\"([^\"]*User\\[@name=&apos;bob&apos;\\])\"", candidates.replace("'", "&apos;")).replace("&apos;", "'");

        // Delegating with a path and delegateInfo moves the task to that user alone. The node
        // server records who delegated, to whom, and the info text.
        assertEquals(200, call("ada", "POST", "/tasks/task/delegation/review-1?instanceId=work", "application/json",
                "{\"path\": \"" + bob + "\", \"delegateInfo\": \"please check\"}").statusCode());
        assertTrue(tasksOf("bob").contains("review-1") && !tasksOf("ada").contains("review-1"));
        assertTrue(call("ada", "GET", inubitUrl + "/stub/tasks/review-1", null, null).body().contains("{\"from\":\"ada\",\"to\":\"bob\",\"info\":\"please check\"}"));

        // A POST without a body and with the id in the query delegates to all: the task then
        // appears in both users' lists.
        assertEquals(200, call("ada", "POST", "/tasks/task/delegation?instanceId=work&id=review-2", null, null).statusCode());
        assertTrue(tasksOf("bob").contains("review-2") && tasksOf("ada").contains("review-2"));
        // A task list request without instanceId is refused with 400.
        assertEquals(400, call("ada", "GET", "/tasks?lang=en", null, null).statusCode());
    }
}
