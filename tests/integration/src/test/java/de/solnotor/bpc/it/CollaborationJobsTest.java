/*
 * Drives the collaboration REST endpoints with an admin client once the test licence is installed
 * and the module answers. It covers artefacts on a record, channels with topics and their stream,
 * a webhook that forwards an artefact, tags, and the status asset. Records and instances carry the
 * random SUFFIX, so each run reads only its own items. items asserts 200 before unwrapping the
 * items list, and deleteArtefact removes artefacts, topics and channels alike, so every test ends
 * by deleting what it created.
 */
package de.solnotor.bpc.it;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 011_collaboration behind the licence check: artefacts on a record of another module, channels and
 * topics with their stream, tags, the status from the VAM service (stand-in stubs/vam-service). The monitor's
 * overview of a record's artefacts: MonitorJobsTest.
 */
class CollaborationJobsTest {

    private static final String COLLAB = "/cxf/bpc-collaboration/collab/";
    private static final String SUFFIX = UUID.randomUUID().toString().substring(0, 8);
    private static final Bpc ADMIN = new Bpc();

    @BeforeAll
    static void licensedModule() throws Exception {
        // The licence bundle is installed before login. After that, the module may need up to 120
        // s before tags answers 200.
        Bpc.installTestLicence();
        assertEquals(200, ADMIN.login("bpcadmin", "bpcadmin").status());
        Bpc.await(120, () -> ADMIN.get(COLLAB + "tags").status() == 200);
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> items(Bpc.Answer answer) throws Exception {
        assertEquals(200, answer.status(), answer.body());
        // A non-200 answer stops the test here with its body as the message, before the cast.
        return (List<Map<String, Object>>) answer.map().get("items");
    }

    @Test
    void artefactsOnARecordAreListedUpdatedAndDeletedByTheirCreator() throws Exception {
        // The record path is built from module monitor, instance orders and SUFFIX. These are the
        // same values the artefacts carry in src_moduleId, src_instanceId and reference.
        String record = COLLAB + "inbox/monitor/orders/" + SUFFIX;
        assertEquals(200, ADMIN.postJson(COLLAB + "artefacts?type=tasks", Map.of("header", "Check order", "msg", "Please check",
                "duedate", "2030-01-01T00:00:00Z", "state", "open", "recipients", List.of(Map.of("type", "user", "name", "bpcuser")),
                "src_moduleId", "monitor", "src_instanceId", "orders", "reference", SUFFIX)).status());
        assertEquals(200, ADMIN.postJson(COLLAB + "artefacts?type=comments", Map.of("msg", "Looks fine",
                "src_moduleId", "monitor", "src_instanceId", "orders", "reference", SUFFIX)).status());
        // Artefacts may appear on the record with a delay, so the count of two is awaited for up
        // to 10 s.
        Bpc.await(10, () -> items(ADMIN.get(record)).size() == 2);

        Map<String, Object> task = items(ADMIN.get(record)).stream().filter(a -> "tasks".equals(a.get("artefactType"))).findFirst().orElseThrow();
        String taskId = (String) task.get("artefactId");
        // The whole listed task is sent back with only state changed, and the answer must carry
        // the new state.
        task.put("state", "done");
        assertEquals("done", ADMIN.putJson(COLLAB + "artefacts/" + taskId + "?type=tasks", task).map().get("state"));

        Bpc user = new Bpc();
        user.login("bpcuser", "bpcuser");
        // bpcuser did not create the task, so its delete is refused with 403. The admin, as
        // creator, then deletes each artefact with 200.
        assertEquals(403, deleteArtefact(user, taskId).status());
        for (Map<String, Object> artefact : items(ADMIN.get(record))) {
            assertEquals(200, deleteArtefact(ADMIN, artefact.get("artefactId")).status());
        }
        Bpc.await(10, () -> items(ADMIN.get(record)).isEmpty());
    }

    @Test
    void channelsAndTopicsAreCreatedAndTheirStreamRead() throws Exception {
        // The channel id is derived as channel_ plus the instance name, not read from the create
        // answer.
        String instance = "it-" + SUFFIX, channel = "channel_" + instance;
        assertEquals(200, ADMIN.postJson(COLLAB + instance + "/channels", Map.of("name", "General")).status());
        String topic = (String) ADMIN.postJson(COLLAB + instance + "/topics", Map.of("name", "Release", "channelId", channel)).map().get("id");
        // The status of this post is not checked, because the stream await below shows whether the
        // comment arrived.
        ADMIN.postJson(COLLAB + "artefacts?type=comments", Map.of("msg", "Ready", "channelId", channel, "topicId", topic));
        try {
            assertEquals("General", items(ADMIN.get(COLLAB + instance + "/channels")).get(0).get("name"));
            assertEquals("Release", items(ADMIN.get(COLLAB + instance + "/" + channel + "/topics")).get(0).get("name"));
            // get(0) throws while the stream is empty, and await counts that as not yet met until
            // the 10 s run out.
            Bpc.await(10, () -> "Ready".equals(items(ADMIN.get(COLLAB + instance + "/stream/" + channel + "/" + topic)).get(0).get("msg")));
        } finally {
            for (Map<String, Object> artefact : items(ADMIN.get(COLLAB + instance + "/stream/" + channel + "/" + topic))) {
                deleteArtefact(ADMIN, artefact.get("artefactId"));
            }
            // Topics and channels go through the same artefacts delete route, told apart by
            // isTopic or isChannel in the query.
            deleteArtefact(ADMIN, topic + "?isTopic=true");
            deleteArtefact(ADMIN, channel + "?isChannel=true");
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void aWebhookPostsTheArtefactAsJsonBody() throws Exception {
        // The webhooks setting maps a hook name to its url and method. Here the url points at the
        // service on port 8093 named with the hook.
        String hook = "it-" + SUFFIX, record = COLLAB + "inbox/monitor/hooks/" + SUFFIX, settings = "/cxf/bpc-core/configuration/collaboration";
        assertEquals(200, ADMIN.postJson(settings, List.of(Bpc.setting("webhooks", "json",
                Map.of(hook, Map.of("url", "http://localhost:8093/" + hook, "method", "post"))))).status());
        try {
            assertEquals(200, ADMIN.postJson(COLLAB + "artefacts?type=comments&webhook=" + hook, Map.of("msg", "Hooked",
                    "src_moduleId", "monitor", "src_instanceId", "hooks", "reference", SUFFIX)).status());
            // the iguasu stand-in keeps the bodies posted to it
            Map<String, Object> received = (Map<String, Object>) new Bpc().get("http://localhost:8093/stub/processors/" + hook + "/received").list().get(0);
            assertEquals("comments", received.get("artefactType"), received.toString());
            assertEquals("Hooked", ((Map<String, Object>) received.get("artefactData")).get("msg"));
        } finally {
            // Webhooks are reset to an empty map. The comment is then awaited on the record so
            // that it can be deleted even if the post landed late.
            ADMIN.postJson(settings, List.of(Bpc.setting("webhooks", "json", Map.of())));
            Bpc.await(10, () -> !items(ADMIN.get(record)).isEmpty());
            for (Map<String, Object> artefact : items(ADMIN.get(record))) deleteArtefact(ADMIN, artefact.get("artefactId"));
        }
    }

    @Test
    void tagsAreAddedChangedAndRemoved() throws Exception {
        // Tags are created, changed and deleted through query parameters, and the update and
        // delete name the tag by its artefactId.
        String tag = (String) ADMIN.send("POST", COLLAB + "tags?name=urgent-" + SUFFIX + "&color=red", null, null).map().get("tagId");
        assertEquals(200, ADMIN.send("PUT", COLLAB + "tags?artefactId=" + tag + "&name=urgent-" + SUFFIX + "&color=blue", null, null).status());
        assertEquals("blue", tagWithId(tag).get("color"));

        assertEquals(200, ADMIN.delete(COLLAB + "tags?artefactId=" + tag).status());
        // After the delete the tag list no longer holds the id, so tagWithId returns null.
        assertEquals(null, tagWithId(tag));
    }

    @Test
    void statusAnswersTheVamAssetForTheCallingUser() throws Exception {
        Bpc.Answer status = ADMIN.get(COLLAB + "status");
        assertEquals(200, status.status(), status.body());
        // The whole asset map is compared, including user, which must be the name of the logged-in
        // caller.
        assertEquals(Map.of("context", "foo", "locale", "bar", "timezone", "foobar", "user", "bpcadmin"), status.map().get("asset"));
    }

    /** The delete route reads an (empty) JSON body. */
    static Bpc.Answer deleteArtefact(Bpc bpc, Object idAndQuery) throws Exception {
        // With a null body, send attaches no body at all, so only the Content-Type header marks
        // the request as JSON.
        return bpc.send("DELETE", COLLAB + "artefacts/" + idAndQuery, "application/json", null);
    }

    private static Map<String, Object> tagWithId(String id) throws Exception {
        // Searches the full tag list and returns null when no tag has this artefactId.
        return items(ADMIN.get(COLLAB + "tags")).stream().filter(t -> id.equals(t.get("artefactId")))
                .findFirst().orElse(null);
    }
}
