/*
 * Integration tests run over HTTP through shared Bpc clients. Setup installs the test licence,
 * logs the admin in, and registers two things: an http_proxy connection to port 8095, and a vam
 * instance that uses it for an organization new to this run. Teardown removes both, in reverse
 * order. The tests drive asset and template CRUD through that instance and create and delete
 * dashboard and template instances. They also check the demo routes and the demo entry in the
 * security check report.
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
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Behind the licence check: 025_vam through an http_proxy connection to the Data Management
 * stand-in of stubs/vam (port 8095), instances of 013_dashboard and 024_template and the
 * routes and security check of 014_demo.
 */
class VamDemoJobsTest {

    /**
     * Eight random characters per run keep the organization, proxy and vam names apart from those
     * of other runs, so queries over the organization see only this run's data.
     */
    private static final String SUFFIX = UUID.randomUUID().toString().substring(0, 8);
    private static final String CONFIGURATION = "/cxf/bpc-core/configuration/", DEMO = "/cxf/demo-module/demoRestPath";
    private static final String ORGANIZATION = "org-" + SUFFIX, PROXY = "it-dm-" + SUFFIX, VAM = "it-vam-" + SUFFIX;
    private static final Bpc ADMIN = new Bpc();

    @BeforeAll
    static void dataManagementInstance() throws Exception {
        Bpc.installTestLicence();
        assertEquals(200, ADMIN.login("bpcadmin", "bpcadmin").status());
        assertEquals(200, ADMIN.postJson(CONFIGURATION + "backendconnection/" + PROXY + "?instanceType=http_proxy",
                List.of(setting("connectionBaseUrl", "text", "http://localhost:8095"))).status());
        // Posted repeatedly through Bpc.await until it answers 200, because the vam module sits
        // behind the licence installed just above. The instance links the organization to the
        // proxy by its id.
        Bpc.await(120, () -> ADMIN.postJson(CONFIGURATION + "vam/" + VAM, List.of(setting("organizationId", "text", ORGANIZATION),
                setting("proxyId", "text", PROXY), setting("targetUrl", "text", "/api"))).status() == 200);
    }

    @AfterAll
    static void cleanUp() throws Exception {
        // The vam instance goes before the proxy it names. Statuses are not checked, so cleanup
        // goes on even when setup stopped halfway.
        ADMIN.delete(CONFIGURATION + "vam/" + VAM);
        ADMIN.delete(CONFIGURATION + "backendconnection/" + PROXY);
    }

    @Test
    void anAssetAndItsTemplateAreCreatedReadQueriedUpdatedAndDeleted() throws Exception {
        String assets = "/cxf/bpc-vam/assets/" + ORGANIZATION, templates = "/cxf/bpc-vam/templates/" + ORGANIZATION;
        // The template comes first because the asset is created from its id.
        Bpc.Answer template = ADMIN.postJson(templates, Map.of("customId", "pump", "labels", Map.of("en", "Pump")));
        assertEquals(201, template.status(), template.body());
        String templateId = (String) template.map().get("id");
        Bpc.Answer asset = ADMIN.postJson(assets, Map.of("templateId", templateId, "version", Map.of("customId", "P-1", "versionComment", "first")));
        assertEquals(201, asset.status(), asset.body());
        String assetId = (String) asset.map().get("id");

        // An asset's displayName follows the customId of its current version: P-1 on creation, P-2
        // after the update.
        assertEquals("P-1", ADMIN.get(assets + "/" + assetId).map().get("displayName"));
        assertEquals("P-2", ADMIN.putJson(assets + "/" + assetId, Map.of("version", Map.of("customId", "P-2"))).map().get("displayName"));
        // Filtering on displayName = P-2 must return exactly this asset, which holds because the
        // organization is new for this run.
        assertEquals(List.of(assetId), ADMIN.postJson(assets + "/query", Map.of("limit", 10, "filters",
                List.of(Map.of("key", "displayName", "operator", "=", "value", "P-2")))).list().stream().map(a -> ((Map<?, ?>) a).get("id")).toList());
        assertEquals("Big pump", ADMIN.putJson(templates + "/" + templateId, Map.of("customId", "pump", "labels", Map.of("en", "Big pump")))
                .map().get("displayName"));
        assertEquals(List.of(templateId), ADMIN.postJson(templates + "/query", Map.of("limit", 10)).list().stream().map(t -> ((Map<?, ?>) t).get("id")).toList());

        assertEquals(204, ADMIN.delete(assets + "/" + assetId).status());
        Bpc.Answer gone = ADMIN.get(assets + "/" + assetId);
        // A deleted asset is reported as 400 with NOT_FOUND in the body, not as 404.
        assertEquals(400, gone.status());
        assertTrue(gone.body().contains("NOT_FOUND"), gone.body());
        // The template is removed last, once no asset refers to it.
        assertEquals(204, ADMIN.delete(templates + "/" + templateId).status());
    }

    @ParameterizedTest
    @ValueSource(strings = {"dashboard", "template"})
    void instancesAreCreatedThroughTheConfigurationApi(String module) throws Exception {
        String instance = CONFIGURATION + module + "/it-" + module + "-" + SUFFIX;
        // Each module gets an instance named after it plus the suffix; deleting answers 200 and a
        // later read 404.
        assertEquals(200, ADMIN.postJson(instance, List.of(setting("module_name", "text", "IT " + module))).status());
        assertTrue(ADMIN.get(instance).body().contains("IT " + module));
        assertEquals(200, ADMIN.delete(instance).status());
        assertEquals(404, ADMIN.get(instance).status());
    }

    @Test
    void theDemoRoutesAnswerPublicWithASessionAndByRole() throws Exception {
        Bpc anonymous = new Bpc();
        assertEquals("Hallo Welt!", anonymous.get(DEMO).body());
        assertEquals("Hello!", anonymous.get(DEMO + "/say").body());
        // sayloud upper-cases its what parameter, so solnotor becomes SOLNOTOR, but it refuses
        // just_a_demo with 400 and SAY_LOUD_FAILED.
        assertEquals("SOLNOTOR", anonymous.get(DEMO + "/sayloud?what=solnotor").body());
        Bpc.Answer refused = anonymous.get(DEMO + "/sayloud?what=just_a_demo");
        assertEquals(400, refused.status());
        assertTrue(refused.body().contains("SAY_LOUD_FAILED"), refused.body());
        // /auth needs a session: it answers 401 without one, and with the admin session the
        // greeting names the user.
        assertEquals(401, anonymous.get(DEMO + "/auth").status());
        assertEquals("bpcadmin, you are a BPC user!", ADMIN.get(DEMO + "/auth").body());

        Bpc user = new Bpc();
        user.login("bpcuser", "bpcuser");
        // bpcuser has a session but not the role sayrestricted requires, so it gets 403 where the
        // admin gets 200.
        assertEquals(403, user.get(DEMO + "/sayrestricted").status());
        assertEquals(200, ADMIN.get(DEMO + "/sayrestricted").status());
    }

    @Test
    void theDemoCheckAppearsInTheSecurityCheckReport() throws Exception {
        // The report is polled for up to 90 until it lists the DemoCheck checkId, rather than read
        // once.
        Bpc.await(90, () -> ADMIN.get("/cxf/bpc-core/security-check").body().contains("\"checkId\":\"DemoCheck\""));
    }
}
