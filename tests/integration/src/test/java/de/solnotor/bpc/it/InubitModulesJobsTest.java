/*
 * Sets up one http_proxy connection to a stub process server on port 8092, and one instance of
 * each of four modules that uses it. Each module is tested by storing data in the stub through its
 * /stub routes, calling the module's routes and reading the stub back to see what the module sent.
 * The tests cover a web application form with rewritten resource links and a submit, a paged and
 * filtered monitoring log, the task list with locking, submission and delegation, and process
 * documentation with its cache. Instance ids, stub entries and names carry SUFFIX, so runs do not
 * see each other's data in the stub. cleanUp deletes the four instances before the connection they
 * name.
 */
package de.solnotor.bpc.it;

import static de.solnotor.bpc.it.Bpc.setting;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Behind the licence check, through an http_proxy connection to the Inubit stand-in of stubs/inubit (port 8092), which
 * answers from what the test stores under /stub/*: web application forms, monitoring logs,
 * workflow tasks and process documentation with its cache.
 */
class InubitModulesJobsTest {

    private static final String SUFFIX = UUID.randomUUID().toString().substring(0, 8);
    private static final String CONFIGURATION = "/cxf/bpc-core/configuration/", INUBIT = "http://localhost:8092";
    /**
     * LOGO is the connector whose stubbed body "PNG-BYTES" the image proxies return; BOB is the
     * user stored in the stub for delegation.
     */
    private static final String PROXY = "it-inubit-" + SUFFIX, LOGO = "logo-" + SUFFIX, BOB = "bob-" + SUFFIX;
    private static final String TASKS = "/cxf/bpc-interaction/tasks", DOCUMENTATION = "/cxf/bpc-documentation/";
    /**
     * Maps each module to the name of the setting that holds the proxy id: proxyId for two modules
     * and proxy_id for the other two.
     */
    private static final Map<String, String> MODULES = Map.of("inubitwebapp", "proxyId", "inubitmonitoring", "proxy_id",
            "interaction", "proxy_id", "documentation", "proxyId");
    private static final Bpc ADMIN = new Bpc();

    @BeforeAll
    static void instances() throws Exception {
        Bpc.installTestLicence();
        assertEquals(200, ADMIN.login("bpcadmin", "bpcadmin").status());
        assertEquals(200, ADMIN.postJson(CONFIGURATION + "backendconnection/" + PROXY + "?instanceType=http_proxy", List.of(
                setting("connectionBaseUrl", "text", INUBIT), setting("allowUntrustedConnections", "boolean", false))).status());
        for (Map.Entry<String, String> module : MODULES.entrySet()) {
            // The interaction module also gets a task list configuration with an empty base filter
            // and DIN 5007 sorting turned off.
            List<Map<String, Object>> settings = module.getKey().equals("interaction") ? List.of(setting(module.getValue(), "text", PROXY),
                    setting("tasklist_configuration_params", "json", Map.of("baseFilter", List.of(), "enableDIN5007Sort", false)))
                    : List.of(setting(module.getValue(), "text", PROXY));
            // Any 2xx answer counts, for example 200 or 201, since status / 100 is 2 for both.
            // Polled up to the limit of 120 while the module comes up.
            Bpc.await(120, () -> ADMIN.postJson(CONFIGURATION + module.getKey() + "/" + instance(module.getKey()), settings).status() / 100 == 2);
        }
        stub("/stub/users", Map.of("username", BOB));
        // The connector body is plain text and is compared as text by the proxy checks.
        stub("/stub/connectors/" + LOGO, "PNG-BYTES");
    }

    @AfterAll
    static void cleanUp() throws Exception {
        for (String module : MODULES.keySet()) ADMIN.delete(CONFIGURATION + module + "/" + instance(module));
        ADMIN.delete(CONFIGURATION + "backendconnection/" + PROXY);
    }

    /** Instance ids are unique over all modules. */
    private static String instance(String module) {
        return "it-" + module + "-" + SUFFIX;
    }

    /** Stores what the stand-in answers from. */
    private static void stub(String path, Object body) throws Exception {
        // Posts the body as JSON to the stub and expects 201.
        assertEquals(201, ADMIN.send("POST", INUBIT + path, "application/json", Bpc.json(body)).status());
    }

    /**
     * Reads the stub's recorded state with the admin client, so the tests can see what a module
     * sent.
     */
    private static String stubbed(String path) throws Exception {
        return ADMIN.get(INUBIT + path).body();
    }

    /**
     * URL-encodes a JSON value for the Filtering and Sorting query parameters.
     */
    private static String query(String json) {
        return URLEncoder.encode(json, StandardCharsets.UTF_8);
    }

    @Test
    void aWebApplicationFormIsOpenedWithItsProxiedResourcesSubmittedAndEndedAtLogout() throws Exception {
        String app = "order-" + SUFFIX, path = instance("inubitwebapp") + "/" + app;
        // The application has two forms. The first has a customer field, an image loaded through a
        // connector and a send button; the second has a thank-you label with a {{customer}}
        // placeholder. webapp.css is a resource of the application.
        stub("/stub/webapps/" + app, Map.of("forms", List.of("<Form><Panel caption=\"Order\"><TextField name=\"customer\" label=\"Customer\"/>"
                + "<Image src=\"/FormProxyServlet?connector=" + LOGO + "\" alt=\"logo\"/><Button name=\"send\" label=\"Send\"/></Panel></Form>",
                "<Form><Panel><Label>Thank you, {{customer}}</Label></Panel></Form>"),
                "resources", Map.of("webapp.css", Map.of("contentType", "text/css", "body", "form { margin: 0 }"))));
        // A separate session, because the test ends it by logging out, which ADMIN must survive
        // for the stub reads.
        Bpc user = new Bpc();
        assertEquals(200, user.login("bpcadmin", "bpcadmin").status());

        Bpc.Answer form = user.postJson("/cxf/bpc-inubitwebapp/" + path + "?lang=en&activateHelp=false", Map.of());
        assertEquals(200, form.status(), form.body());
        // The rendered form has its action, stylesheet link and image source rewritten to routes
        // of the module under the same instance and application path.
        assertTrue(form.body().contains("name=\"customer\""), form.body());
        assertTrue(form.body().contains("action=\"/cxf/bpc-inubitwebapp/submit/" + path + "?activateHelp=false"), form.body());
        assertTrue(form.body().contains("href=\"/cxf/bpc-inubitwebapp/" + path + "/resources/webapp.css\""), form.body());
        assertTrue(form.body().contains("src=\"/cxf/bpc-inubitwebapp/inubit-proxy/" + path + "?connector=" + LOGO + "\""), form.body());
        // The rewritten links serve the stubbed resource and connector bodies unchanged.
        assertEquals("form { margin: 0 }", user.get("/cxf/bpc-inubitwebapp/" + path + "/resources/webapp.css").body());
        assertEquals("PNG-BYTES", user.get("/cxf/bpc-inubitwebapp/inubit-proxy/" + path + "?connector=" + LOGO).body());
        // the proxy reaches only the process server of the instance
        assertEquals(500, user.get("/cxf/bpc-inubitwebapp/inubit-proxy/" + path + "?url=http://elsewhere.example/").status());

        // The field customer and the entry #sb_send, naming the pressed button, are sent as
        // multipart form fields without a file.
        Bpc.Answer next = user.multipart("POST", "/cxf/bpc-inubitwebapp/submit/" + path + "?activateHelp=false&bpcComponentId=&lang=en",
                Map.of("customer", "ACME", "#sb_send", "Send"), null, null);
        assertEquals(200, next.status(), next.body());
        // The answer is the second form, with the placeholder filled from the submitted field.
        assertTrue(next.body().contains("Thank you, ACME"), next.body());
        // The stub recorded the submitted field as an XML element, along with the session's user.
        assertTrue(stubbed("/stub/webapps/" + app).contains("<customer>ACME</customer>"));
        assertTrue(stubbed("/stub/webapps/" + app).contains("\"user\":\"bpcadmin\""));

        // Logging out ends the session; the stub's instance list for the application is then
        // polled until it is empty.
        user.delete("/cxf/bpc-core/authentication");
        Bpc.await(20, () -> stubbed("/stub/webapps/" + app).contains("\"instances\":[]"));
    }

    @Test
    void theMonitoringLogIsPagedFilteredAndSorted() throws Exception {
        String log = "ServerLog-" + SUFFIX, logs = "/cxf/bpc-inubitmonitoring/logs/";
        // Three entries at times 1, 2 and 3, two of them at level ERROR.
        stub("/stub/logs/" + log, List.of(Map.of("time", 1, "level", "INFO", "message", "started"),
                Map.of("time", 2, "level", "ERROR", "message", "disk full"), Map.of("time", 3, "level", "ERROR", "message", "retry failed")));
        // Filters on level "error", sorts newest first, skips one entry and takes one. The errors
        // sorted by time descending are "retry failed" at 3 and "disk full" at 2, so start=1
        // returns "disk full" with total=2.
        Bpc.Answer page = ADMIN.get(logs + log + "?instanceId=" + instance("inubitmonitoring") + "&start=1&limit=1&Filtering="
                + query("[{\"property\": \"level\", \"value\": \"error\"}]") + "&Sorting=" + query("[{\"property\": \"time\", \"direction\": \"DESC\"}]"));
        assertEquals(200, page.status(), page.body());
        // the second of the two errors, newest first
        assertTrue(page.body().contains("<Log name=\"" + log + "\" total=\"2\" start=\"1\"><Entry>"), page.body());
        // indexOf equals lastIndexOf only when exactly one Entry is in the answer.
        assertTrue(page.body().contains("<message>disk full</message>") && page.body().indexOf("<Entry>") == page.body().lastIndexOf("<Entry>"), page.body());
        // An unknown log answers 417.
        assertEquals(417, ADMIN.get(logs + "NoSuchLog-" + SUFFIX + "?instanceId=" + instance("inubitmonitoring")).status());
    }

    /**
     * Stores a task owned by bpcadmin whose form has a comment field, an image through LOGO and a
     * done button.
     */
    private static void task(String id, String name) throws Exception {
        stub("/stub/tasks", Map.of("id", id, "name", name, "owner", "bpcadmin", "form", "<Form><Panel><TextField name='comment' label='Comment'/>"
                + "<Image src='/FormProxyServlet?connector=" + LOGO + "'/><Button name='done' label='Done'/></Panel></Form>"));
    }

    @Test
    void tasksAreListedClaimedAndCompletedWithTheirFormsResources() throws Exception {
        // Both task names contain SUFFIX, but only approve contains "order-" + SUFFIX, so the
        // filtered list holds it alone.
        String approve = "approve-" + SUFFIX, other = "invoice-" + SUFFIX, work = "?instanceId=" + instance("interaction");
        task(approve, "Approve order-" + SUFFIX);
        task(other, "Approve invoice-" + SUFFIX);
        Bpc.Answer list = ADMIN.get(TASKS + work + "&lang=en&filterField=name&filterValue=order-" + SUFFIX);
        assertEquals(200, list.status(), list.body());
        assertTrue(list.body().contains("id=\"" + approve + "\""), list.body());
        assertFalse(list.body().contains(other), list.body());

        // opening the task claims it and renders its form
        Bpc.Answer form = ADMIN.get(TASKS + "/task/data/" + approve + work + "&lang=en&activateHelp=false");
        assertEquals(200, form.status(), form.body());
        assertTrue(form.body().contains("action=\"/cxf/bpc-interaction/tasks/task/submit/" + approve + work), form.body());
        assertTrue(form.body().contains("src=\"/cxf/bpc-interaction/tasks/inubit-proxy/" + instance("interaction") + "?connector=" + LOGO + "\""), form.body());
        // The stub shows the lock the form request took.
        assertTrue(stubbed("/stub/tasks/" + approve).contains("\"locked\":\"bpcadmin\""));
        assertEquals("PNG-BYTES", ADMIN.get(TASKS + "/inubit-proxy/" + instance("interaction") + "?connector=" + LOGO).body());
        // Lock and unlock take the task id as query parameter and an empty JSON body; an unlocked
        // task has an empty locked field.
        assertEquals(200, ADMIN.postJson(TASKS + "/task/lockAction" + work + "&id=" + other, "").status());
        assertTrue(stubbed("/stub/tasks/" + other).contains("\"locked\":\"bpcadmin\""));
        assertEquals(200, ADMIN.postJson(TASKS + "/task/unlockAction" + work + "&id=" + other, "").status());
        assertTrue(stubbed("/stub/tasks/" + other).contains("\"locked\":\"\""));

        // #sb_done names the pressed button, as #sb_send does for the web application.
        Bpc.Answer done = ADMIN.multipart("POST", TASKS + "/task/submit/" + approve + work + "&bpcComponentId=",
                Map.of("comment", "ok", "#sb_done", "Done"), null, null);
        assertEquals(200, done.status(), done.body());
        assertTrue(done.body().contains("task '" + approve + "' completed"), done.body());
        // A completed task no longer appears in the task list of the instance.
        assertFalse(ADMIN.get(TASKS + work + "&lang=en").body().contains(approve));
    }

    @Test
    void tasksAreDelegatedToAUserAndToAll() throws Exception {
        String toBob = "review-" + SUFFIX, toAll = "offer-" + SUFFIX, work = "?instanceId=" + instance("interaction");
        task(toBob, "Review contract " + SUFFIX);
        task(toAll, "Review offer " + SUFFIX);
        // The candidates answer names the stubbed user as a User path element.
        Bpc.Answer candidates = ADMIN.get(TASKS + "/task/delegation" + work + "&id=" + toBob);
        assertEquals(200, candidates.status(), candidates.body());
        assertTrue(candidates.body().contains("User[@name='" + BOB + "']"), candidates.body());

        // Delegating to the path of BOB makes BOB the owner in the stub.
        assertEquals(200, ADMIN.postJson(TASKS + "/task/delegation/" + toBob + work,
                Map.of("path", "/Organigram[@name='BPC']/User[@name='" + BOB + "']", "delegateInfo", "please check")).status());
        assertTrue(stubbed("/stub/tasks/" + toBob).contains("\"owner\":\"" + BOB + "\""));
        // Posted with the id as query parameter and an empty body, the delegation goes to everyone
        // and is stored as owner "*".
        assertEquals(200, ADMIN.postJson(TASKS + "/task/delegation" + work + "&id=" + toAll, "").status());
        assertTrue(stubbed("/stub/tasks/" + toAll).contains("\"owner\":\"*\""));
    }

    @Test
    void documentationPagesAreBrowsedFromTheCacheSearchedAndTheCacheCleared() throws Exception {
        String docs = instance("documentation"), name = "Order" + SUFFIX, page = DOCUMENTATION + docs + "/" + name + "?lang=en";
        // Base64 of the diagram image; the diagram route must return exactly its decoded bytes.
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEUlEQVR4nGP4z8DA8B+MgBgAHfAD/dPQfSYAAAAASUVORK5CYII=";
        stub("/stub/documentation", Map.of("name", name, "lang", "en", "content", "<Process name='" + name + "'>approved by sales</Process>",
                "diagramName", "Main", "diagram", png));
        // The page list names the stubbed process with its language.
        assertTrue(ADMIN.get(DOCUMENTATION + docs + "?lang=en").body().contains("<Process name=\"" + name + "\" lang=\"en\"/>"));
        // createCache=true stores the page, and the header reports a miss on this first request.
        Bpc.Answer first = ADMIN.get(page + "&createCache=true");
        assertEquals(200, first.status(), first.body());
        assertTrue(first.body().contains("approved by sales"), first.body());
        assertEquals("false", first.response().headers().firstValue("x-documentation-cache-hit").orElse(null));
        // the diagram of the page comes back as it is, the answer to an unknown page is the module's error
        String cookie = new Bpc().login("bpcadmin", "bpcadmin").response().headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
        HttpResponse<byte[]> diagram = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(Bpc.BASE + DOCUMENTATION + docs + "/" + name
                + "/Main?lang=en")).header("Cookie", cookie).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals("image/png", diagram.headers().firstValue("Content-Type").orElse(null));
        assertArrayEquals(Base64.getDecoder().decode(png), diagram.body());
        // An unknown page answers 500 with the message "Request error".
        Bpc.Answer unknown = ADMIN.get(DOCUMENTATION + docs + "/Invoice" + SUFFIX + "?lang=en");
        assertEquals(500, unknown.status(), unknown.body());
        assertEquals("Request error", unknown.map().get("message"), unknown.body());

        // The stub now holds different content for the same page.
        stub("/stub/documentation", Map.of("name", name, "lang", "en", "content", "<Process name='" + name + "'>approved by finance" + SUFFIX + "</Process>"));
        Bpc.Answer cached = ADMIN.get(page + "&createCache=true");
        // The cached page still shows the old text, and the header reports a hit.
        assertTrue(cached.body().contains("approved by sales"), cached.body());
        assertEquals("true", cached.response().headers().firstValue("x-documentation-cache-hit").orElse(null));
        // The search finds the new text, so it does not answer from the page cache.
        assertTrue(ADMIN.get(DOCUMENTATION + "search?instanceId=" + docs + "&searchText=finance" + SUFFIX + "&lang=en").body()
                .contains("<SearchResult><Process name=\"" + name + "\" lang=\"en\"/></SearchResult>"));

        // A GET on the cache route of the instance clears it.
        assertEquals(200, ADMIN.get(DOCUMENTATION + "cache/" + docs).status());
        // Without createCache and after the clearing, the page comes fresh from the stub and the
        // header reports a miss.
        Bpc.Answer fresh = ADMIN.get(page);
        assertTrue(fresh.body().contains("approved by finance"), fresh.body());
        assertEquals("false", fresh.response().headers().firstValue("x-documentation-cache-hit").orElse(null));
    }
}
