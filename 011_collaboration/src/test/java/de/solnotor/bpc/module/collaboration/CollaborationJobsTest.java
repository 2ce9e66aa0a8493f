/*
 * Runs the collaboration REST resource end to end against a live OpenSearch inside an embedded
 * Felix OSGi framework, which is started once for all tests. Setup wipes the collaboration
 * indices, recreates the managed ones, and registers the search service and a recording EventAdmin
 * on the framework context before the module and the resource are built. Each test then writes
 * through Rest and reads back through Rest or the service. Because the indices and the event list
 * are shared, each record test uses its own reference (P-1, P-2, P-3), so the counts stay exact.
 */
package de.solnotor.bpc.module.collaboration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.auth.UserSessionImpl;
import de.solnotor.bpc.core.service.OpenSearchServiceImpl;
import de.solnotor.bpc.module.JsonDefaultsUtil;
import de.solnotor.bpc.module.collaboration.resources.Rest;
import de.solnotor.bpc.module.collaboration.service.CollaborationServiceImpl;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opensearch.action.index.IndexResponse;
import org.opensearch.client.Request;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * The collaboration jobs through the module's REST resource, with the module on the core's
 * OpenSearchService in an embedded OSGi framework. Uses the OpenSearch of this machine (system property
 * de.solnotor.bpc.core.opensearch.hosts, default http://localhost:9200) and deletes its collaboration-* indices.
 */
class CollaborationJobsTest {

    /**
     * Filled by String.format with the recipient's login first and the record reference second.
     * The source ids match the proxied monitor module and instance, so reads by reference find the
     * task. The word "open" occurs only in the state, so replacing it yields a done task.
     */
    private static final String TASK = "{\"header\":\"Check order\",\"msg\":\"Please check\",\"duedate\":\"2030-01-01T00:00:00Z\",\"state\":\"open\","
            + "\"recipients\":[{\"type\":\"user\",\"name\":\"%s\"}],\"src_moduleId\":\"monitor\",\"src_instanceId\":\"monitor1\",\"reference\":\"%s\",\"referenceType\":\"order\"}";
    /**
     * Holds every event of the run, across all tests, so assertions search it by topic and type
     * rather than by position.
     */
    private static final List<Event> events = new ArrayList<>();
    private static Framework framework;
    private static Rest rest;
    private static UserSession jane;

    @BeforeAll
    static void startModule(@TempDir Path storage) throws Exception {
        // The TempDir path holds the framework's bundle cache, so each run starts with empty
        // storage.
        framework = new FrameworkFactory().newFramework(Map.of(Constants.FRAMEWORK_STORAGE, storage.toString()));
        framework.start();
        BundleContext context = framework.getBundleContext();
        // The configuration proxy answers getSystemPropertyValueAsString from the JVM's system
        // properties, falling back to the given default; it answers every other call with null.
        OpenSearchService openSearchService = new OpenSearchServiceImpl(context, answering(CoreBundleConfiguration.class, Map.of()));
        // Drops the artefacts of earlier runs, so this run's counts (two on P-1, none left among
        // the tags) are exact.
        openSearchService.getClient().getLowLevelClient().performRequest(new Request("DELETE", "/collaboration-*"));
        openSearchService.prepareManagedIndices(JsonDefaultsUtil.loadJsonFileAsMap(context.getBundle(), "managed_indices.json"));
        context.registerService(OpenSearchService.class, openSearchService, null);
        // Records postEvent and sendEvent alike, so an event is seen whichever delivery the module
        // uses.
        context.registerService(EventAdmin.class, new EventAdmin() {
            public void postEvent(Event event) { events.add(event); }
            public void sendEvent(Event event) { events.add(event); }
        }, null);

        Module monitor = answering(Module.class, Map.of("getModuleId", "monitor", "getModuleName", "Monitor"));
        ModuleInstance monitor1 = answering(ModuleInstance.class, Map.of("getModuleId", "monitor1", "getModuleName", "Orders"));
        // The module manager answers only two calls: an empty instance configuration, and the
        // monitor module mapped to its single instance. Every other call yields null.
        CollaborationModule module = new CollaborationModule(answering(ModuleManager.class, Map.of("getModuleInstanceConfiguration", Map.of(),
                "getModulesAndModuleInstancesForUserSession", Map.of(monitor, List.of(monitor1)))));
        module.setModuleBundle(context.getBundle());
        module.setConfiguration(module.getDefaultConfiguration());
        rest = new Rest(context);
        jane = UserSessionImpl.UserSessionImplBuilder.newInstance().withLoginName("jane").build();
    }

    @AfterAll
    static void stop() throws Exception {
        framework.stop();
    }

    /** Answers each call of the interface by the method's name; no answer is null. */
    @SuppressWarnings("unchecked")
    private static <T> T answering(Class<T> type, Map<String, Object> answers) {
        // hashCode and equals go by identity because the monitor proxy is used as a Map.of key.
        // Returning null there would fail on unboxing.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) ->
                method.getName().equals("hashCode") ? System.identityHashCode(proxy)
                        : method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("getSystemPropertyValueAsString") ? System.getProperty((String) args[0], (String) args[1])
                        : answers.get(method.getName()));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> items(Response response) {
        // The status is checked first, so a failed call reports its status instead of a
        // ClassCastException on the entity.
        assertEquals(200, response.getStatus());
        return (List<Map<String, Object>>) ((Map<String, Object>) response.getEntity()).get("items");
    }

    private static List<Map<String, Object>> recordArtefacts(String reference) {
        // Reads the first 50 artefacts that point at the monitor instance under the given
        // reference.
        return items(rest.getCollabDataForReference("inbox1", "monitor", "monitor1", reference, null, 0, 50));
    }

    @Test
    void tasksAndCommentsOnARecordAreListedUpdatedCountedAndDeleted() throws Exception {
        assertEquals(200, rest.createArtefact("", "tasks", false, String.format(TASK, "john", "P-1"), jane).getStatus());
        assertEquals(200, rest.createArtefact("", "comments", false,
                "{\"msg\":\"Looks fine\",\"src_moduleId\":\"monitor\",\"src_instanceId\":\"monitor1\",\"reference\":\"P-1\"}", jane).getStatus());
        Event created = events.stream().filter(event -> event.getTopic().equals("de/solnotor/bpc/collaboration/artefact")
                && "tasks".equals(event.getProperty("type"))).findFirst().orElseThrow();
        // The websocket recipients are the creator plus the task's recipient, as a set.
        assertEquals(Set.of("jane", "john"), ((Map<?, ?>) created.getProperty("_websocketRecipients")).get("users"));

        List<Map<String, Object>> artefacts = recordArtefacts("P-1");
        assertEquals(2, artefacts.size());
        Map<String, Object> task = artefacts.stream().filter(a -> "tasks".equals(a.get("artefactType"))).findFirst().orElseThrow();
        // A fresh task starts with no acknowledgements.
        assertEquals(0, task.get("artefactAcknowledgeCount"));
        String taskId = (String) task.get("artefactId");

        Map<String, Object> updated = (Map<String, Object>) rest.updateArtefact(taskId, "tasks", String.format(TASK, "john", "P-1").replace("open", "done"),
                "", "", "", false, jane).getEntity();
        assertEquals("done", updated.get("state"));

        // the overview the monitor shows per record
        Map<String, Object> overview = new CollaborationServiceImpl().getReferenceOverview(jane, "monitor", "monitor1", "P-1", null);
        // The task and the comment give 1 + 1 = 2 in total. In the per-type breakdown, only the
        // task carries referenceType "order", so that entry counts one task and no comment.
        assertEquals(Map.of("tasksCount", 1, "commentsCount", 1, "messagesCount", 0, "totalCount", 2), overview.get("details"));
        assertEquals(List.of(Map.of("order", Map.of("tasksCount", 1, "commentsCount", 0, "messagesCount", 0, "totalCount", 1))), overview.get("referenceDetails"));

        // The creator may delete, so this returns 200.
        assertEquals(200, rest.itemDelete(null, taskId, null, null, null, jane).getStatus());
        // Without a refresh, the search could still see the deleted task and return two artefacts.
        CollaborationModule.getInstance().getOpenSearch().forceIndicesRefresh("collaboration-artefacts");
        assertEquals(1, recordArtefacts("P-1").size());
    }

    @Test
    void onlyTheCreatorDeletesAndTasksAreListedForTheirRecipients() throws Exception {
        rest.createArtefact("", "tasks", false, String.format(TASK, "jane", "P-2"), jane);
        rest.createArtefact("", "tasks", false, String.format(TASK, "john", "P-2"), jane);
        UserSession john = UserSessionImpl.UserSessionImplBuilder.newInstance().withLoginName("john").build();

        List<Map<String, Object>> johnsTasks = items(rest.getArtefacts(john, "", 0, 50, null, null, null, null, "created", "", "tasks", "", "", null, null, null, null, null, null));
        // Reading as the second user, only tasks naming that user among their recipients come
        // back.
        assertTrue(johnsTasks.stream().allMatch(task -> task.get("recipients").toString().contains("john")));
        // That user did not create the task, so the delete is refused with 403. The next assertion
        // checks that both tasks remain.
        assertEquals(403, rest.itemDelete(null, (String) johnsTasks.get(0).get("artefactId"), null, null, null, john).getStatus());
        assertEquals(2, recordArtefacts("P-2").size());
    }

    @Test
    void bulkDeleteRefusesArtefactsOfOtherCreators() throws Exception {
        rest.createArtefact("", "tasks", false, String.format(TASK, "john", "P-3"), jane);
        String taskId = (String) recordArtefacts("P-3").get(0).get("artefactId");
        UserSession john = UserSessionImpl.UserSessionImplBuilder.newInstance().withLoginName("john").build();

        // The bulk delete is refused outright, and the single task stays, as the next assertion
        // checks.
        assertEquals(403, rest.bulkDelete(taskId, "[\"" + taskId + "\"]", john).getStatus());
        assertEquals(1, recordArtefacts("P-3").size());
    }

    @Test
    void channelsAndTopicsAreCreatedAndTheirStreamRead() throws Exception {
        assertEquals(200, rest.createChannel("inbox1", null, "{\"name\":\"General\"}", jane).getStatus());
        // The topic points at the channel id channel_inbox1. Its own id is the document id from
        // the IndexResponse.
        String topicId = ((IndexResponse) rest.createTopic("inbox1", "{\"name\":\"Release\",\"channelId\":\"channel_inbox1\"}", jane).getEntity()).getId();
        // A comment placed in that channel and topic becomes the stream's only entry.
        rest.createArtefact("", "comments", false, "{\"msg\":\"Ready\",\"channelId\":\"channel_inbox1\",\"topicId\":\"" + topicId + "\"}", jane);

        assertEquals("General", items(rest.getChannels("inbox1", 0, 50)).get(0).get("name"));
        assertEquals("Release", items(rest.topicsGetByChannel("inbox1", 0, 50, "channel_inbox1")).get(0).get("name"));
        assertEquals("Ready", items(rest.getStreamData("inbox1", "channel_inbox1", topicId, 0, 50, null, jane)).get(0).get("msg"));
    }

    @Test
    void tagsAreAddedChangedAndRemoved() throws Exception {
        String tagId = (String) ((Map<String, Object>) rest.createTag("inbox1", "urgent", "red", null, jane).getEntity()).get("tagId");
        assertEquals(200, rest.updateTag("inbox1", tagId, "blue", null, "urgent", jane).getStatus());
        // With the index wiped at start, the changed tag is the only one, so it is first.
        assertEquals("blue", items(rest.getTags("", 0, 1000)).get(0).get("color"));

        assertEquals(200, rest.deleteTag(tagId, jane).getStatus());
        // The index was wiped at start and no other test creates tags, so the list is empty once
        // this tag is deleted.
        assertEquals(0, items(rest.getTags("", 0, 1000)).size());
    }
}
