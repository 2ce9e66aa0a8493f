/*
 * Tests the web application module over real HTTP against a separate process server run with node
 * on a free port. start seeds that server with an "order" web application (two forms, a stylesheet
 * and an image connector). It then boots an embedded Felix framework with a licence for
 * inubitwebapp and a module manager that resolves the backend connection "inubit" to the server's
 * url. Next it creates the instance "shop" and publishes InubitWebAppEndpoint through CXF on a
 * second free port. Each test sends HTTP requests to the published endpoint and then reads the
 * process server's recorded state to check what reached it. Both servers and the single admin
 * session are shared, so later tests pass reinit=true when rendering.
 */
package de.solnotor.bpc.module.inubitwebapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.ClientSessionManager;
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
import de.solnotor.bpc.jaxrs.UserSessionProvider;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.module.inubitwebapp.resources.InubitWebAppEndpoint;
import de.solnotor.bpc.module.inubitwebapp.resources.utils.XsltBpcTransorm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.osgi.framework.ServiceReference;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Web application forms through the module's REST resource, published by CXF on this machine under
 * /cxf/bpc-inubitwebapp, with the module in an embedded OSGi framework behind the licence check
 * (the core's LicenseService holds a licence for inubitwebapp) and the Inubit stand-in
 * (stubs/inubit/server.js, run with node) behind the instance's backend connection.
 */
class InubitWebAppJobsTest {

    /**
     * ClientSessionManager answers this session for any getUserSession call, so every request is
     * served as this bpcadmin user.
     */
    private static final UserSession session = UserSessionImpl.UserSessionImplBuilder.newInstance().withLoginName("ada").withRoles("bpcadmin").build();
    /**
     * Pinning HTTP/1.1 stops the client from attempting an HTTP/2 upgrade against these plain-http
     * servers.
     */
    private static final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private static Framework framework;
    private static BundleContext context;
    private static Process inubit;
    private static Server server;
    private static String inubitUrl;
    private static String bpcUrl;

    @BeforeAll
    static void start(@TempDir Path storage) throws Exception {
        inubitUrl = "http://localhost:" + freePort();
        ProcessBuilder node = new ProcessBuilder("node", "server.js").directory(new File("../stubs/inubit"))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD);
        node.environment().put("INUBIT_PORT", inubitUrl.substring(inubitUrl.lastIndexOf(':') + 1));
        inubit = node.start();
        // Polls up to 50 times, 200 ms apart (about 10 s), until a connection is accepted; the
        // response status itself is not checked.
        for (int i = 0; i < 50 && call("GET", inubitUrl + "/stub/webapps/none", null, null) == null; i++) {
            Thread.sleep(200);
        }
        // The first form has a text field, a checkbox, an image loaded through FormProxyServlet,
        // an inline script and a send button. The second form greets the {{customer}} value.
        // webapp.css is stored as a separate resource of the web application.
        call("POST", inubitUrl + "/stub/webapps/order", "application/json", "{\"forms\": ["
                + "\"<Form><Panel caption='Order'><TextField name='customer' label='Customer'/><CheckBox name='express' label='Express'/>"
                + "<Image src='/FormProxyServlet?connector=logo' alt='logo'/><Script>var step = 1;</Script><Button name='send' label='Send'/></Panel></Form>\","
                + "\"<Form><Panel><Label>Thank you, {{customer}}</Label></Panel></Form>\"],"
                + " \"resources\": {\"webapp.css\": {\"contentType\": \"text/css\", \"body\": \"form { margin: 0 }\"}}}");
        // The logo connector answers the literal body PNG-BYTES, which the proxy test compares
        // against.
        call("POST", inubitUrl + "/stub/connectors/logo", "image/png", "PNG-BYTES");

        framework = new FrameworkFactory().newFramework(Map.of(Constants.FRAMEWORK_STORAGE, storage.toString()));
        framework.start();
        context = framework.getBundleContext();
        context.registerService(EventManager.class, answering(EventManager.class, Map.of()), null);
        context.registerService(ConfigurationAdmin.class, answering(ConfigurationAdmin.class, Map.of()), null);
        // getUserSession is the only ClientSessionManager method with an answer; all the others
        // answer null.
        context.registerService(ClientSessionManager.class, answering(ClientSessionManager.class, Map.of("getUserSession", session)), null);
        LicenseService licenseService = new LicenseServiceImpl(context);
        licenseService.setLicense(answering(License.class, Map.of("isExpired", false, "getValue", List.of("inubitwebapp"))));
        context.registerService(LicenseService.class, licenseService, null);

        ModuleManager moduleManager = moduleManager(inubitUrl);
        context.registerService(ModuleManager.class, moduleManager, null);
        InubitWebAppModule module = new InubitWebAppModule(moduleManager);
        module.setModuleBundle(context.getBundle());
        // The module configuration must be set before the instance is created.
        module.setConfiguration(module.getDefaultConfiguration());
        // The defaults come from the bundle's settings file, and proxyId "inubit" names the
        // backend connection that moduleManager resolves.
        module.createModuleInstance("shop", null, ModuleConfigurationBuilder.newInstance().withModuleId("inubitwebapp")
                .addSortableGroupedSettingsFromFile(context.getBundle(), "defaults/default_instance_settings.json")
                .addSetting("proxyId", "inubit", "text").build());

        JAXRSServerFactoryBean factory = new JAXRSServerFactoryBean();
        // bpcUrl is assigned inside the call, so it is exactly the address CXF publishes on.
        factory.setAddress(bpcUrl = "http://localhost:" + freePort() + "/cxf/bpc-inubitwebapp");
        factory.setServiceBean(new InubitWebAppEndpoint(context));
        // UserSessionProvider is registered with the endpoint as its provider.
        factory.setProvider(new UserSessionProvider());
        server = factory.create();
    }

    @AfterAll
    static void stop() throws Exception {
        // Stops the process server first, then the framework, then the CXF server.
        inubit.destroy();
        framework.stop();
        server.destroy();
    }

    /** The embedded framework stands for the bundle of every class here (FrameworkUtil.getBundle). */
    public static class SystemBundle implements FrameworkUtilHelper {
        @Override
        public Optional<Bundle> getBundle(Class<?> classFromBundle) {
            // ofNullable gives an empty Optional while framework is still unset.
            return Optional.ofNullable(framework);
        }
    }

    /** A module manager that knows the backend connection "inubit" to the given process server. */
    private static ModuleManager moduleManager(String url) {
        // getModuleInstance answers only for the id "inubit", and builds a new ModuleInstance
        // proxy on every call. That instance's parent is this same proxy, and its configuration
        // points connectionBaseUrl at the url with a trailing slash. Because answering compares by
        // identity, two lookups return proxies that are not equal.
        InstantiableModule backendConnections = proxy(InstantiableModule.class, (p, method, args) -> method.getName().equals("getModuleId") ? "backendconnection"
                : method.getName().equals("getModuleInstance") && "inubit".equals(args[0]) ? answering(ModuleInstance.class, Map.of("getModuleId", "inubit",
                "getParentModule", p, "getConfiguration", ModuleConfigurationBuilder.newInstance().withModuleId("backendconnection").withInstanceId("inubit")
                        .addSetting("connectionBaseUrl", url + "/", "text").addSetting("allowUntrustedConnections", false, "boolean").build())) : null);
        // manageConfigurationPersistence returns its second argument,
        // getModuleInstanceConfiguration returns an empty map, and getModule returns
        // backendConnections only for "backendconnection". Everything else answers null.
        return (ModuleManager) Proxy.newProxyInstance(InubitWebAppJobsTest.class.getClassLoader(),
                new Class[]{ModuleManager.class, ModuleConfigurationPersistenceCallback.class}, (proxy, method, args) ->
                        method.getName().equals("manageConfigurationPersistence") ? args[1]
                                : method.getName().equals("getModuleInstanceConfiguration") ? Map.of()
                                : method.getName().equals("getModule") && "backendconnection".equals(args[0]) ? backendConnections : null);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, handler);
    }

    /** Answers each call of the interface by the method's name; no answer is null. */
    private static <T> T answering(Class<T> type, Map<String, Object> answers) {
        return proxy(type, (proxy, method, args) -> method.getName().equals("hashCode") ? System.identityHashCode(proxy)
                : method.getName().equals("equals") ? proxy == args[0] : answers.get(method.getName()));
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the operating system choose a free port; the socket is closed again
        // before the number is returned.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The response of a call, or null when nothing listens yet. */
    private static HttpResponse<String> call(String method, String url, String contentType, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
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

    private static String multipart(Map<String, String> fields) {
        StringBuilder body = new StringBuilder();
        // Every field becomes one part separated by the fixed boundary B, so no value may contain
        // "--B".
        fields.forEach((name, value) -> body.append("--B\r\nContent-Disposition: form-data; name=\"").append(name).append("\"\r\n\r\n").append(value).append("\r\n"));
        // The closing delimiter --B-- ends the multipart body.
        return body.append("--B--\r\n").toString();
    }

    private static String find(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        // When there is no match, the failure message shows both the pattern and the searched
        // text.
        assertTrue(matcher.find(), regex + " in " + text);
        return matcher.group(1);
    }

    @Test
    void aWebApplicationFormIsRenderedSubmittedAndFollowedByTheNextForm() throws Exception {
        // The body is an empty JSON object, and help is switched off by the activateHelp
        // parameter.
        HttpResponse<String> form = call("POST", bpcUrl + "/shop/order?lang=en&activateHelp=false", "application/json", "{}");
        assertEquals(200, form.statusCode(), form.body());
        assertTrue(form.body().contains("name=\"customer\""), form.body());
        // The stylesheet link must be rewritten to the module's resources path for this instance
        // and web application.
        assertTrue(form.body().contains("href=\"/bpc-inubitwebapp/shop/order/resources/webapp.css\""), form.body());
        // The action is read from an HTML attribute, so &amp; has to be unescaped before the url
        // can be used.
        String action = find("action=\"([^\"]*)\"", form.body()).replace("&amp;", "&");
        assertTrue(action.startsWith("/bpc-inubitwebapp/submit/shop/order?"), action);
        // The inline script is expected to be moved out into a resource whose name starts with
        // internalBPCScript_; the next line fetches it back.
        String script = find("src=\"/bpc-inubitwebapp/shop/order/resources/(internalBPCScript_[^\"]*)\"", form.body());
        assertEquals("var step = 1;", call("GET", bpcUrl + "/shop/order/resources/" + script, null, null).body());
        assertEquals("form { margin: 0 }", call("GET", bpcUrl + "/shop/order/resources/webapp.css", null, null).body());

        // bpcUrl already ends in /bpc-inubitwebapp, so that prefix is cut from the action. For
        // example, "/bpc-inubitwebapp/submit/shop/order?x" becomes bpcUrl +
        // "/submit/shop/order?x". The fields carry the text value, the checkbox's #cbh_ and #cb_
        // entries, and the pressed button under #sb_send.
        HttpResponse<String> next = call("POST", bpcUrl + action.substring("/bpc-inubitwebapp".length()), "multipart/form-data; boundary=B",
                multipart(Map.of("customer", "ACME", "#cbh_express", "express", "#cb_express", "true", "#sb_send", "Send")));
        assertEquals(200, next.statusCode(), next.body());
        // The second form is served with {{customer}} filled in from the submitted value.
        assertTrue(next.body().contains("Thank you, ACME"), next.body());
        String submitted = call("GET", inubitUrl + "/stub/webapps/order", null, null).body();
        // The server's state is JSON holding the submitted XML as a string, so the quotes in the
        // check are escaped.
        assertTrue(submitted.contains("<Response submitter=\\\"send\\\"><Panel>"), submitted);
        assertTrue(submitted.contains("<customer>ACME</customer>") && submitted.contains("<express>true</express>"), submitted);
    }

    @Test
    void aFormWhoseStylesheetIsMissingFailsInsteadOfRenderingNothing() {
        // Rendering with a stylesheet name that cannot be found must throw a RuntimeException
        // instead of returning empty output.
        XsltBpcTransorm xslt = new XsltBpcTransorm("missing.xsl", null, "false");
        assertThrows(RuntimeException.class, () -> xslt.render(new ByteArrayInputStream("<Form/>".getBytes()), new ByteArrayOutputStream(),
                null, "order", "shop", "submit", "order", "order", "true", "true", ""));
    }

    @Test
    void formProxyLinksAreRewrittenAndOnlyCallTheProcessServer() throws Exception {
        String form = call("POST", bpcUrl + "/shop/order?lang=en&activateHelp=false&reinit=true", "application/json", "{}").body();
        // The image's FormProxyServlet source must be rewritten to the module's proxy path for
        // shop/order, keeping the connector parameter.
        String link = find("src=\"(/cxf/bpc-inubitwebapp/inubit-proxy/shop/order\\?connector=logo)\"", form);
        // The link already starts with /cxf, so only the scheme, host and port of bpcUrl are put
        // in front of it.
        HttpResponse<String> logo = call("GET", bpcUrl.substring(0, bpcUrl.indexOf("/cxf")) + link, null, null);
        assertEquals(200, logo.statusCode());
        assertEquals("PNG-BYTES", logo.body());
        // A url parameter that points away from the process server is answered with 500.
        assertEquals(500, call("GET", bpcUrl + "/inubit-proxy/shop/order?url=http://elsewhere.example/", null, null).statusCode());
    }

    @Test
    void atLogoutTheSessionsWebApplicationInstancesEndOnTheProcessServer() throws Exception {
        call("POST", bpcUrl + "/shop/order?lang=en&activateHelp=false&reinit=true", "application/json", "{}");
        // Rendering registered a web application instance on the process server under the
        // session's login name.
        assertTrue(call("GET", inubitUrl + "/stub/webapps/order", null, null).body().contains("\"user\":\"ada\""));
        // Each EventHandler registered for the sessionRemoved topic is called directly with the
        // session's id, because no EventAdmin is registered here to deliver the event.
        for (ServiceReference<EventHandler> handler : context.getServiceReferences(EventHandler.class, "(event.topics=de/solnotor/bpc/core/auth/sessionRemoved)")) {
            context.getService(handler).handleEvent(new Event("de/solnotor/bpc/core/auth/sessionRemoved", Map.of("SessionId", session.getSessionId())));
        }
        // Polls up to 50 times, 100 ms apart, because the instances may end only some time after
        // the handler returns.
        for (int i = 0; i < 50 && call("GET", inubitUrl + "/stub/webapps/order", null, null).body().contains("\"user\":\"ada\""); i++) {
            Thread.sleep(100);
        }
        // The two forms remain on the process server while its instance list is empty.
        assertEquals("{\"forms\":2,\"instances\":[]}", call("GET", inubitUrl + "/stub/webapps/order", null, null).body());
    }
}
