/*
 * Starts an embedded Felix framework and registers the core's real OpenSearchService and
 * LicenseService in it, along with proxies for the other services the documents module looks up.
 * It then creates the module and its instances in startModule. A local HTTP server plays both the
 * remote documents system and the webhook target. The static lists collect the events, HTTP
 * requests and backup jobs that the services see, and the tests assert on them; the lists are
 * never cleared, so checks on them use anyMatch or the first entry. The module, the OpenSearch
 * indices and the in-memory database are shared by all tests, and each test stores into its own
 * instance.
 */
package de.solnotor.bpc.module.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BackupSetting;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.auth.UserSessionImpl;
import de.solnotor.bpc.core.license.License;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.license.LicenseServiceImpl;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationPersistenceCallback;
import de.solnotor.bpc.core.service.OpenSearchServiceImpl;
import de.solnotor.bpc.module.JsonDefaultsUtil;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.module.documents.data.Document;
import de.solnotor.bpc.module.documents.data.Mover;
import de.solnotor.bpc.module.documents.data.adapter.Database;
import de.solnotor.bpc.module.documents.resources.Documents;
import de.solnotor.bpc.util.DictionaryUtil;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.sql.DataSource;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.felix.framework.FrameworkFactory;
import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opensearch.client.Request;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

/**
 * The documents jobs through the module's REST resource where it has a route, else through the module's
 * classes, with the module on the core's OpenSearchService in an embedded OSGi framework. Uses the OpenSearch of
 * this machine (system property de.solnotor.bpc.core.opensearch.hosts, default http://localhost:9200; its
 * documents-* indices are deleted) and an in-memory H2 database as database storage. The instances are created
 * behind the licence check: the core's LicenseService is given a licence for documents.
 */
class DocumentsJobsTest {

    /**
     * This session has the bpcadmin role, which Documents.isDocumentsAdmin checks, so it can see
     * deleted documents and those of every organisation.
     */
    private static final UserSession admin = UserSessionImpl.UserSessionImplBuilder.newInstance().withLoginName("ada").withRoles("bpcadmin").build();
    /**
     * Filled by the EventAdmin registered in startModule from both postEvent and sendEvent.
     */
    private static final List<Event> events = new ArrayList<>();
    /**
     * Each entry is one request to the local server, in the form "METHOD path apikey body". A
     * request without the X-APIKey header shows "null" in that position.
     */
    private static final List<String> received = new ArrayList<>();
    /**
     * Holds the arguments of each scheduleBackupJobWithSettings call: the module id first, then
     * the BackupSetting.
     */
    private static final List<Object[]> backupJobs = new ArrayList<>();
    /**
     * Filled by connection() and read by the getModuleInstance answer of the backendConnections
     * proxy.
     */
    private static final Map<String, ModuleInstance> connections = new HashMap<>();
    private static Framework framework;
    private static BundleContext context;
    private static DocumentsModule module;
    private static HttpServer remote;
    private static final Documents rest = new Documents();

    @BeforeAll
    static void startModule(@TempDir Path storage) throws Exception {
        // The framework's bundle cache lives in a JUnit temporary directory, which is removed
        // after the tests.
        framework = new FrameworkFactory().newFramework(Map.of(Constants.FRAMEWORK_STORAGE, storage.toString()));
        framework.start();
        context = framework.getBundleContext();
        // The configuration proxy answers nothing except getSystemPropertyValueAsString, which
        // answering() reads from the system properties. This is how the OpenSearch hosts property
        // reaches the service.
        OpenSearchService openSearchService = new OpenSearchServiceImpl(context, answering(CoreBundleConfiguration.class, Map.of()));
        // Deleting every documents-* index before prepareManagedIndices recreates them means each
        // run starts from empty indices.
        openSearchService.getClient().getLowLevelClient().performRequest(new Request("DELETE", "/documents-*"));
        openSearchService.prepareManagedIndices(JsonDefaultsUtil.loadJsonFileAsMap(context.getBundle(), "managed_indices.json"));
        context.registerService(OpenSearchService.class, openSearchService, null);
        context.registerService(EventAdmin.class, new EventAdmin() {
            public void postEvent(Event event) { events.add(event); }
            public void sendEvent(Event event) { events.add(event); }
        }, null);
        context.registerService(EventManager.class, answering(EventManager.class, Map.of()), null);
        context.registerService(ConfigurationAdmin.class, answering(ConfigurationAdmin.class, Map.of()), null);
        // The proxy records the arguments of scheduleBackupJobWithSettings and answers hashCode
        // with the identity hash. Every other call returns null.
        context.registerService(BackupManager.class, (BackupManager) Proxy.newProxyInstance(BackupManager.class.getClassLoader(),
                new Class[]{BackupManager.class}, (proxy, method, args) -> method.getName().equals("scheduleBackupJobWithSettings") ? backupJobs.add(args)
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : null), null);
        LicenseService licenseService = new LicenseServiceImpl(context);
        // The licence proxy reports itself as not expired and lists "documents" as its value, so
        // creating the instances passes the licence check.
        licenseService.setLicense(answering(License.class, Map.of("isExpired", false, "getValue", List.of("documents"))));
        context.registerService(LicenseService.class, licenseService, null);
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive while no connection is open, so
        // tables created in one test remain. The dataSourceName "bc_h2" matches the connection id
        // and the instances' databaseConnectionId.
        context.registerService(DataSource.class, JdbcConnectionPool.create("jdbc:h2:mem:documents;DB_CLOSE_DELAY=-1", "sa", ""),
                DictionaryUtil.dictionaryOf("dataSourceName", "bc_h2"));

        // a remote documents system and a webhook target: records "METHOD path apikey body"
        remote = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Every path is answered with status 200 and no body (length -1) after the request has
        // been recorded.
        remote.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("X-APIKey")
                    + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        remote.start();
        // Port 0 lets the system choose a free port, which is read back here for the URLs.
        String remoteUrl = "http://localhost:" + remote.getAddress().getPort();

        // the backend connections the documents instances name: a data source and a deployment system
        InstantiableModule backendConnections = (InstantiableModule) Proxy.newProxyInstance(InstantiableModule.class.getClassLoader(), new Class[]{InstantiableModule.class},
                (proxy, method, args) -> method.getName().equals("getModuleInstance") ? connections.get((String) args[0]) : method.getName().equals("getModuleId") ? "backendconnection" : null);
        // The data-source connection needs no settings; its id alone links it to the registered
        // DataSource.
        connection(backendConnections, "bc_h2", ModuleConfigurationBuilder.newInstance().build());
        // The deployment connection points at the local server. Its api_key "key-1" is what the
        // deploy test expects in the X-APIKey header.
        connection(backendConnections, "bc_deploy", ModuleConfigurationBuilder.newInstance().addSetting("url", remoteUrl, "text")
                .addSetting("api_key", "key-1", "password").addSetting("allowUntrustedConnections", false, "boolean").build());

        // the module manager holds the backend connections only (no core module: sessions keep their own roles)
        ModuleManager moduleManager = (ModuleManager) Proxy.newProxyInstance(DocumentsJobsTest.class.getClassLoader(),
                new Class[]{ModuleManager.class, ModuleConfigurationPersistenceCallback.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        // The configuration is passed back unchanged, so nothing is persisted.
                        case "manageConfigurationPersistence": return args[1];
                        case "getModuleInstanceConfiguration": return Map.of();
                        case "getModuleById": return backendConnections;
                        case "getModuleByClass": throw new ModuleNotFoundException("_core");
                        case "hashCode": return System.identityHashCode(proxy);
                        default: return null;
                    }
                });
        context.registerService(ModuleManager.class, moduleManager, null);
        // The same proxy is registered as a service and also handed to the module's constructor.
        module = new DocumentsModule(moduleManager);
        module.setModuleBundle(context.getBundle());
        // The module starts from its default settings. Instance access restriction and audit
        // logging are turned off, and a webhook "created" posts to /hook on the local server. The
        // HashMap gives the webhooks setting a mutable map.
        module.setConfiguration(new ModuleConfigurationBuilder("documents").addSettings(module.getDefaultConfiguration().getSettings().values())
                .addSetting("module_restrictInstanceAccess", false, "boolean").addSetting("logActivitiesToAuditLog", false, "boolean")
                .addSetting("webhooks", new HashMap<>(Map.of("created", Map.of("method", "post", "url", remoteUrl + "/hook"))), "json").build());
        // Three instances are created: docs in OpenSearch, docs_db in the H2 table DOCUMENT_FILES,
        // and docs_move in OpenSearch with the table MOVED_FILES for its later switch. Only
        // docs_move names a hook, and the move test looks for its webhook request.
        module.createModuleInstance("docs", null, instanceConfiguration("elastic", "", Map.of()));
        module.createModuleInstance("docs_db", null, instanceConfiguration("db", "DOCUMENT_FILES", Map.of()));
        module.createModuleInstance("docs_move", null, instanceConfiguration("elastic", "MOVED_FILES", Map.of("created", "created")));
    }

    @AfterAll
    static void stop() throws Exception {
        // The server is stopped before the framework, with no wait for open exchanges.
        remote.stop(0);
        framework.stop();
    }

    private static ModuleConfiguration instanceConfiguration(String storage, String table, Map<String, Object> hooks) {
        // Each instance starts from default_instance_settings.json. Its storage, table and hooks
        // are overridden, it always uses the bc_h2 connection, and keepDeletedDocuments is on so
        // that a delete flag keeps the document.
        return new ModuleConfigurationBuilder("documents").addSettingsFromFile(context.getBundle(), "defaults/default_instance_settings.json")
                .addSetting("documentStorage", storage, "text").addSetting("databaseConnectionId", "bc_h2", "text")
                .addSetting("dbTableName", table, "text").addSetting("keepDeletedDocuments", true, "boolean")
                .addSetting("hooks", hooks, "json").build();
    }

    private static void connection(InstantiableModule backendConnections, String id, ModuleConfiguration configuration) {
        // A connection is a proxy answering only its id, its parent module and its configuration.
        connections.put(id, answering(ModuleInstance.class, Map.of("getModuleId", id, "getParentModule", backendConnections, "getConfiguration", configuration)));
    }

    /**
     * Outside Karaf no class comes from a bundle: FrameworkUtil.getBundle (with which the core reads its default
     * settings files) then names the embedded framework, whose resources are this classpath.
     */
    public static class SystemBundle implements FrameworkUtilHelper {
        @Override
        public Optional<Bundle> getBundle(Class<?> classFromBundle) {
            // The framework is returned for any class; before startModule assigns it, the result
            // is empty.
            return Optional.ofNullable(framework);
        }
    }

    /** Answers each call of the interface by the method's name; no answer is null. */
    @SuppressWarnings("unchecked")
    private static <T> T answering(Class<T> type, Map<String, Object> answers) {
        // hashCode and equals use identity so that proxies can serve as service objects and map
        // keys. getSystemPropertyValueAsString passes its key and default to System.getProperty.
        // Any other name is looked up in answers.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) ->
                method.getName().equals("hashCode") ? System.identityHashCode(proxy)
                        : method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("getSystemPropertyValueAsString") ? System.getProperty((String) args[0], (String) args[1])
                        : answers.get(method.getName()));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(Response response) {
        // The status is asserted first, with the entity as the failure message, so an error
        // response shows its content.
        assertEquals(200, response.getStatus(), String.valueOf(response.getEntity()));
        return (Map<String, Object>) response.getEntity();
    }

    private static String store(String instanceId, String title, String content, UserSession session) {
        // Every stored document gets the tag "finance", which find() always filters on, and the
        // file name is the title plus ".txt".
        Map<String, Object> document = new HashMap<>(Map.of("base64string", content, "mime", "text/plain", "filename", title + ".txt",
                "documentTitle", title, "description", "", "tags", new ArrayList<>(List.of("finance"))));
        return (String) body(rest.createDocument(instanceId, document, session)).get("id");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> find(String instanceId, String query, String fieldFilter, boolean history, boolean showDeleted, UserSession session) {
        // The arguments follow the order of Documents.getDocuments: tags "finance", no document
        // ids, path "/", start 0 and limit 100. The "data" entry of the result is returned.
        return (List<Map<String, Object>>) body(rest.getDocuments(instanceId, query, "finance", "", false, null, fieldFilter, null, "/", "",
                null, "", "", showDeleted, false, history, 0, 100, session)).get("data");
    }

    private static String download(Document document) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ((StreamingOutput) document.download(false).getEntity()).write(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void aDocumentWithTagsIsStoredFoundDownloadedUpdatedDeletedAndRestored() throws Exception {
        String id = store("docs", "Quarterly report", "SGVsbG8=", admin);
        // A tag deployed with an explicit id comes back under that same id.
        assertEquals("tag-finance", body(rest.deployTag(new HashMap<>(Map.of("id", "tag-finance", "name", "finance", "instanceId", "docs")), admin)).get("id"));
        assertTrue(events.stream().anyMatch(event -> event.getTopic().equals("de/solnotor/bpc/documents/documentUploaded")));

        // The field filter on filename.keyword with "Quarterly" finds exactly the stored document.
        // The same filter with "Invoice" finds nothing.
        List<Map<String, Object>> found = find("docs", "", "[{\"field\":\"filename.keyword\",\"value\":\"Quarterly\"}]", false, false, admin);
        assertEquals(List.of(id), found.stream().map(document -> document.get("id")).toList());
        assertEquals(List.of("finance"), found.get(0).get("tags"));
        assertEquals(0, find("docs", "", "[{\"field\":\"filename.keyword\",\"value\":\"Invoice\"}]", false, false, admin).size());
        // getDocument gives back the content exactly as it was uploaded.
        assertEquals("SGVsbG8=", body(rest.getDocument(id, admin)).get("base64string"));

        Document document = new Document(id, admin);
        assertEquals("Hello", download(document));
        document.update(new HashMap<>(Map.of("documentTitle", "Q2 report")), false);
        assertEquals("Q2 report", body(rest.getDocument(id, admin)).get("documentTitle"));

        // deleted documents are kept (keepDeletedDocuments) and shown to admins on request only
        new Document(id, admin).restore(new HashMap<>(Map.of("deleted", true)), false);
        assertEquals(0, find("docs", "", null, false, false, admin).size());
        assertEquals(1, find("docs", "", null, false, true, admin).size());
        new Document(id, admin).restore(new HashMap<>(Map.of("deleted", false)), false);
        assertEquals(1, find("docs", "", null, false, false, admin).size());

        // GDPR: the history of the user's documents
        List<Object> activities = find("docs", "!!X-DSGVO", null, true, false, admin).stream().map(entry -> entry.get("activityType")).toList();
        assertTrue(activities.containsAll(List.of("create", "download", "fileChanged", "deleteFlag", "restore")), activities.toString());

        new Document(id, admin).delete();
        // After delete the document can no longer be loaded, so getDocument passes on its error
        // code of 404.
        assertEquals(404, rest.getDocument(id, admin).getStatus());
    }

    @Test
    void theDatabaseStorageHoldsTheContentAndTheIndexIsRestoredFromIt() throws Exception {
        DocumentsModuleInstance instance = DocumentsModuleInstance.getDocumentsInstance("docs_db");
        // setup("createTable") must create the instance's table before anything is stored in the
        // database.
        assertEquals(true, new Database("bc_h2", admin, instance).setup("createTable").get("setupSuccess"));
        String id = store("docs_db", "Contract", "SGVsbG8=", admin);
        // The OpenSearch source of a database document has no content field; getDocument still
        // returns the content, which it reads from the table.
        assertNull(module.getInternalOsService().getDocumentSourceById("documents-data", id).get("base64string"));
        assertEquals("SGVsbG8=", body(rest.getDocument(id, admin)).get("base64string"));

        new Document(id, admin).update(new HashMap<>(Map.of("base64string", "SGkh", "mime", "text/plain")), false);
        assertEquals("Hi!", download(new Document(id, admin)));

        // restore rebuilds the index from the table. Afterwards the document carries the updated
        // content and is found once again.
        new Database("bc_h2", admin, instance).restore();
        assertEquals("SGkh", body(rest.getDocument(id, admin)).get("base64string"));
        assertEquals(1, find("docs_db", "", null, false, false, admin).size());

        new Document(id, admin).delete();
        Database database = new Database("bc_h2", admin, instance);
        database.setDocumentId(id);
        // Deleting the document also removes its row, so read() finds nothing for the id.
        assertNull(database.read());
    }

    @Test
    @SuppressWarnings("unchecked")
    void documentsAreHookedMovedToTheDatabaseAndDeployedAndTheBackupIsRegistered() throws Exception {
        String id = store("docs_move", "Offer", "SGVsbG8=", admin);
        // Storing into docs_move triggers the module's "created" webhook. It is a POST to /hook
        // without an API key whose body contains artefactType=document, and it is also recorded in
        // documents-webhook-requests under the document's id.
        assertTrue(received.stream().anyMatch(request -> request.startsWith("POST /hook null {") && request.contains("artefactType=document")), received.toString());
        assertEquals(1, module.getInternalOsService().doSearch(0, 10, Map.of("artefactId", id), "created", "documents-webhook-requests").get("total"));

        // the instance switches to the database storage: its documents and tags move there
        body(rest.deployTag(new HashMap<>(Map.of("id", "tag-offers", "name", "offers", "instanceId", "docs_move")), admin));
        DocumentsModuleInstance instance = DocumentsModuleInstance.getDocumentsInstance("docs_move");
        new Database("bc_h2", admin, instance).setup("createTable");
        // The table is created and the configuration switched to database storage before Mover
        // runs. Mover reports the result for each document id under elements.docs.
        instance.setConfiguration(instanceConfiguration("db", "MOVED_FILES", Map.of()));
        Map<String, Object> moved = (Map<String, Object>) new Mover("docs_move", admin).getAsResponseMap().get("elements");
        assertEquals(Map.of(id, true), moved.get("docs"));
        Database database = new Database("bc_h2", admin, instance);
        database.setDocumentId(id);
        // The row now exists in MOVED_FILES for the moved document.
        assertEquals(5, database.read().length());

        Deployer deployer = new Deployer("bc_deploy", "docs_move", "deployDoc", admin);
        deployer.setDeployMap(new Document(id, admin).getAsDeployMap());
        // The deploy map of the moved document, with its content now read from the database, is
        // sent to the bc_deploy connection.
        assertEquals(200, deployer.doDeploy().getStatus());
        // The first 40 characters, compared without regard to case, are exactly "POST
        // /cxf/bpc-documents/document key-1 {". This confirms the route, the API key header and a
        // JSON body, and the body must also contain the document's id.
        assertTrue(received.stream().anyMatch(request -> request.regionMatches(true, 0, "POST /cxf/bpc-documents/document key-1 {", 0, 40) && request.contains("\"id\":\"" + id + "\"")), received.toString());

        // The module's handler is found through its event.filter property and called directly with
        // the backendModuleLoaded event. It then schedules the backup job for the three documents
        // indices.
        EventHandler moduleLoaded = context.getService(context.getServiceReferences(EventHandler.class, "(event.filter=*moduleId=documents*)").iterator().next());
        moduleLoaded.handleEvent(new Event("de/solnotor/bpc/core/backendModuleLoaded", Map.of("moduleId", "documents")));
        assertEquals("documents", backupJobs.get(0)[0]);
        assertEquals(Set.of("documents-data", "documents-history", "documents-tags"), ((BackupSetting) backupJobs.get(0)[1]).getIndicesToBackup());
    }

    @Test
    void advancedSecurityShowsUsersTheDocumentsOfTheirOrganisationsOnly() throws Exception {
        // docs_orgs is the only instance with advanced permissions. Two users of different
        // organisations, each holding only the loadModule_documents right, store one document
        // each.
        module.createModuleInstance("docs_orgs", null, new ModuleConfigurationBuilder("documents").addSettings(instanceConfiguration("elastic", "", Map.of()).getSettings().values())
                .addSetting("permissions_advancedEnabled", true, "boolean").build());
        UserSession sam = UserSessionImpl.UserSessionImplBuilder.newInstance().withLoginName("sam").withOrganisations("sales").withRights("loadModule_documents").build();
        UserSession pia = UserSessionImpl.UserSessionImplBuilder.newInstance().withLoginName("pia").withOrganisations("purchasing").withRights("loadModule_documents").build();
        String offer = store("docs_orgs", "Offer", "SGVsbG8=", sam);
        store("docs_orgs", "Order", "SGVsbG8=", pia);

        // The sales user sees only the document stored from the sales organisation, while the
        // admin session sees both.
        assertEquals(List.of(offer), find("docs_orgs", "", null, false, false, sam).stream().map(document -> document.get("id")).toList());
        assertEquals(2, find("docs_orgs", "", null, false, false, admin).size());
        // A session with no rights fails the use-right check in getUsableInstance and gets 403
        // before any search runs.
        assertEquals(403, rest.getDocuments("docs_orgs", "", null, "", false, null, null, null, "/", "", null, "", "", false, false, false, 0, 10,
                UserSessionImpl.UserSessionImplBuilder.newInstance().withLoginName("tom").build()).getStatus());
    }
}
