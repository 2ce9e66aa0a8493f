/*
 * Drives the forms module's REST resource against a live OpenSearch inside an embedded Felix
 * framework. startModule builds the core's OpenSearchServiceImpl, with system properties read
 * through a proxied CoreBundleConfiguration. It deletes every bpc-forms index so that form
 * versions start at 1, and recreates the managed indices. It then registers that service and an
 * ErrorResponseServiceImpl, wires the module, and starts RestInterface. The tests share the index
 * and the rest object but use separate form ids (contact, order, survey, broken), so they do not
 * depend on each other's order.
 */
package de.solnotor.bpc.module.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.service.ErrorResponseServiceImpl;
import de.solnotor.bpc.core.service.OpenSearchServiceImpl;
import de.solnotor.bpc.module.JsonDefaultsUtil;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
 * The forms jobs through the module's REST resource, with the module on the core's
 * OpenSearchService in an embedded OSGi framework. Uses the OpenSearch of this machine (system
 * property de.solnotor.bpc.core.opensearch.hosts, default http://localhost:9200) and deletes its
 * bpc-forms index first.
 */
class FormsJobsTest {

    private static final ObjectMapper mapper = new ObjectMapper();
    private static Framework framework;
    private static RestInterface rest;

    @BeforeAll
    static void startModule(@TempDir Path storage) throws Exception {
        framework = new FrameworkFactory().newFramework(Map.of(Constants.FRAMEWORK_STORAGE, storage.toString()));
        framework.start();
        BundleContext context = framework.getBundleContext();
        // getSystemPropertyValueAsString(name, default) is answered with System.getProperty(name,
        // default); every other configuration method answers null.
        OpenSearchService openSearchService = new OpenSearchServiceImpl(context, (CoreBundleConfiguration) Proxy.newProxyInstance(
                FormsJobsTest.class.getClassLoader(), new Class[]{CoreBundleConfiguration.class}, (proxy, method, args) ->
                        method.getName().equals("getSystemPropertyValueAsString") ? System.getProperty((String) args[0], (String) args[1]) : null));
        // The wildcard removes every index whose name starts with bpc-forms, including earlier
        // runs' data, before the indices are prepared again.
        openSearchService.getClient().getLowLevelClient().performRequest(new Request("DELETE", "/bpc-forms*"));
        // In Karaf the module hands its bundle to prepareManagedIndices; here the file is on the classpath.
        openSearchService.prepareManagedIndices(JsonDefaultsUtil.loadJsonFileAsMap(context.getBundle(), "managed_indices.json"));
        // Registered only after its indices are prepared, so the module never sees an unprepared
        // service.
        context.registerService(OpenSearchService.class, openSearchService, null);
        context.registerService(ErrorResponseService.class, new ErrorResponseServiceImpl(context), null);

        // Every ModuleManager call answers null.
        Module module = new Module((ModuleManager) Proxy.newProxyInstance(FormsJobsTest.class.getClassLoader(),
                new Class[]{ModuleManager.class}, (proxy, method, args) -> null));
        module.setModuleBundle(context.getBundle());
        rest = new RestInterface(context);
        // onStartup is called once, after construction, before any test uses rest.
        rest.onStartup();
    }

    @AfterAll
    static void stop() throws Exception {
        framework.stop();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> input(String json) throws Exception {
        // Parses the JSON into a Map with Jackson, the same form the REST methods take as input.
        return mapper.readValue(json, Map.class);
    }

    private static Map<String, Object> form(String name, String componentType) throws Exception {
        // Yields a form with an empty configuration and one component of the given type. The name
        // and type are inserted unescaped, so they must not contain quote characters.
        return input("{\"name\":\"" + name + "\",\"config\":{\"configuration\":{},\"components\":[{\"type\":\"" + componentType + "\",\"label\":\"Field\"}]}}");
    }

    private static Form entity(Response response) {
        // Any status other than 200 fails the calling test before the cast to Form.
        assertEquals(200, response.getStatus());
        return (Form) response.getEntity();
    }

    @SuppressWarnings("unchecked")
    private static List<Integer> versions(String formId) {
        Response response = rest.getFormHistory(formId);
        assertEquals(200, response.getStatus());
        // The list follows the Set's iteration order, which formsAreAdded… expects to be newest
        // first, [2, 1].
        return ((Set<Form>) response.getEntity()).stream().map(Form::getVersion).toList();
    }

    @Test
    @SuppressWarnings("unchecked")
    void formsAreAddedVersionedListedWithTheirHistoryAndDeleted() throws Exception {
        // A new form starts at version 1.
        assertEquals(1, entity(rest.addForm("contact", form("Contact", "textfield"))).getVersion());
        // Updating from version "1" stores version 2 while keeping version 1 in the history.
        assertEquals(2, entity(rest.updateForm("contact", "1", form("Contact us", "email"))).getVersion());
        entity(rest.addForm("order", form("Order", "number")));

        // Collectors.toMap throws on a duplicate id, so this also checks that the list holds only
        // one entry per form, its latest version.
        Map<String, Integer> latest = ((Set<Form>) rest.getFormsList().getEntity()).stream().collect(Collectors.toMap(Form::getId, Form::getVersion));
        assertEquals(2, latest.get("contact"));
        assertEquals(1, latest.get("order"));
        assertEquals(List.of(2, 1), versions("contact"));

        // Deleting an old version removes only that version; the form's current version 2 remains.
        assertEquals(200, rest.deleteFormVersion("contact", "1").getStatus());
        assertEquals(List.of(2), versions("contact"));
        // A second delete of the same version finds nothing and answers 404; the non-numeric
        // version "one" answers 400.
        assertEquals(404, rest.deleteFormVersion("contact", "1").getStatus());
        assertEquals(400, rest.deleteFormVersion("contact", "one").getStatus());

        assertEquals(200, rest.deleteForm("order").getStatus());
        assertEquals(404, rest.getForm("order").getStatus());
        // Deleting the whole form leaves nothing to fetch or delete, so both calls answer 404.
        assertEquals(404, rest.deleteForm("order").getStatus());
    }

    @Test
    @SuppressWarnings("unchecked")
    void aFormAndItsConfigurationAreFetchedForRendering() throws Exception {
        rest.addForm("survey", form("Survey", "textfield"));
        rest.updateForm("survey", "1", form("Survey", "checkbox"));

        // getForm answers the latest version, here 2.
        Form current = entity(rest.getForm("survey"));
        assertEquals(2, current.getVersion());
        assertEquals("Survey", current.getName());
        assertEquals(1, entity(rest.getFormVersion("survey", "1")).getVersion());

        // The rendering configuration of the latest version contains its components and a metaData
        // map holding id, version and name.
        Map<String, Object> config = (Map<String, Object>) rest.getFormConfig("survey").getEntity();
        assertEquals("checkbox", ((List<Map<String, Object>>) config.get("components")).get(0).get("type"));
        assertEquals(Map.of("id", "survey", "version", 2, "name", "Survey"), config.get("metaData"));
        // Asking for version "1" returns the components as they were before the update: the
        // textfield, not the checkbox.
        Map<String, Object> first = (Map<String, Object>) rest.getFormVersionConfig("survey", "1").getEntity();
        assertEquals("textfield", ((List<Map<String, Object>>) first.get("components")).get(0).get("type"));
    }

    @Test
    void anInvalidFormIsRefusedAndNotStored() throws Exception {
        Response withoutComponents = rest.addForm("broken", input("{\"name\":\"Broken\",\"config\":{\"configuration\":{}}}"));
        // A config without components is refused, and the error entity names the missing key.
        assertEquals(400, withoutComponents.getStatus());
        assertTrue(withoutComponents.getEntity().toString().contains("components"));
        // A component without a type is refused in the same way.
        assertEquals(400, rest.addForm("broken", input("{\"name\":\"Broken\",\"config\":{\"components\":[{\"label\":\"no type\"}]}}")).getStatus());
        // Neither refused form was stored, so fetching the id answers 404.
        assertEquals(404, rest.getForm("broken").getStatus());
    }
}
