/*
 * Keeps two sessions, ADMIN (bpcadmin) and USER (bpcuser), logged in once, and keeps their BPC_J_S
 * cookies for websockets. The notification tests create notifications as admin with role
 * recipients, check per-user visibility and read state, and delete them in finally. The event
 * tests open a Frontend websocket per session, post events addressed to roles, and wait in each
 * socket's queue for the message that names the topic. Notifications and topics carry random
 * UUIDs, so the tests don't see each other's messages.
 */
package de.solnotor.bpc.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Notifications for a role and events (POST /event to the frontend websocket
 * ws://.../bpc-websocket, opened with the session cookie BPC_J_S).
 */
class NotificationEventJobsTest {

    private static final String NOTIFICATION = "/cxf/bpc-core/notification";
    private static final Bpc ADMIN = new Bpc(), USER = new Bpc();
    /**
     * Set by login() and read by the websocket tests to authenticate their handshakes.
     */
    private static String adminCookie, userCookie;

    @BeforeAll
    static void login() throws Exception {
        adminCookie = sessionCookie(ADMIN.login("bpcadmin", "bpcadmin"));
        userCookie = sessionCookie(USER.login("bpcuser", "bpcuser"));
    }

    private static String sessionCookie(Bpc.Answer login) {
        assertEquals(200, login.status(), login.body());
        // Keeps only the name=value part before the first ';', dropping the cookie attributes so
        // it can be sent as a Cookie header; orElseThrow fails when the login set no BPC_J_S
        // cookie.
        return login.response().headers().allValues("set-cookie").stream().filter(c -> c.startsWith("BPC_J_S="))
                .map(c -> c.split(";")[0]).findFirst().orElseThrow();
    }

    private static String addNotification(String subject, String role) throws Exception {
        Bpc.Answer added = ADMIN.postJson(NOTIFICATION, Map.of("subject", subject, "message", "it",
                "recipients", List.of(role), "recipientsType", "role"));
        assertEquals(200, added.status(), added.body());
        return added.map().get("id").toString();
    }

    @Test
    void aNotificationToARoleIsReadAndMarkedReadByAUserOfIt() throws Exception {
        String id = addNotification("it-" + UUID.randomUUID(), "bpcuser");
        try {
            assertTrue(USER.get(NOTIFICATION).body().contains(id));
            assertEquals(false, USER.get(NOTIFICATION + "/" + id).map().get("isRead"));
            assertEquals(204, USER.send("POST", NOTIFICATION + "/" + id + "/read", null, null).status());
            assertEquals(true, USER.get(NOTIFICATION + "/" + id).map().get("isRead"));
            // the read status belongs to the user: bpcadmin (also of role bpcuser) has not read it
            assertEquals(false, ADMIN.get(NOTIFICATION + "/" + id).map().get("isRead"));
            assertEquals(204, USER.send("POST", NOTIFICATION + "/" + id + "/unread", null, null).status());
            assertEquals(false, USER.get(NOTIFICATION + "/" + id).map().get("isRead"));
        } finally {
            assertEquals(200, ADMIN.delete(NOTIFICATION + "/" + id).status());
        }
        // After the delete in finally, the id is gone for the user too.
        assertEquals(404, USER.get(NOTIFICATION + "/" + id).status());
    }

    @Test
    void onlyUsersOfTheRoleSeeANotificationAndOnlyAdminsPublish() throws Exception {
        String id = addNotification("it-" + UUID.randomUUID(), "SERVER_ADMIN");
        try {
            assertTrue(ADMIN.get(NOTIFICATION).body().contains(id));
            assertFalse(USER.get(NOTIFICATION).body().contains(id));
            // Any status other than 200 counts as a refusal here.
            assertFalse(USER.get(NOTIFICATION + "/" + id).status() == 200);
            assertEquals(403, USER.postJson(NOTIFICATION, Map.of("subject", "s", "recipients", List.of("bpcuser"),
                    "recipientsType", "role")).status());
            // a notification without recipients type is refused as invalid input
            assertFalse(ADMIN.postJson(NOTIFICATION, Map.of("subject", "s", "recipients", List.of("bpcuser"))).status() == 200);
        } finally {
            ADMIN.delete(NOTIFICATION + "/" + id);
        }
    }

    /** A frontend's websocket: the text messages it received, and "closed <code>" when it was closed. */
    static final class Frontend implements WebSocket.Listener {
        /**
         * A blocking queue, so the test thread can wait for messages that the listener's thread
         * adds.
         */
        final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        /**
         * Collects the fragments of one text message until the fragment marked last arrives.
         */
        private StringBuilder text = new StringBuilder();
        final WebSocket socket;

        Frontend(String cookie) {
            // The ws URL comes from BASE by swapping the leading http (https becomes wss); join
            // blocks until the handshake ends and throws if it fails.
            socket = HttpClient.newHttpClient().newWebSocketBuilder().header("Cookie", cookie)
                    .buildAsync(URI.create(Bpc.BASE.replaceFirst("^http", "ws") + "/bpc-websocket"), this).join();
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            text.append(data);
            if (last) {
                messages.add(text.toString());
                text = new StringBuilder();
            }
            // The WebSocket API delivers one more message per request, so without request(1) the
            // listener would receive nothing after this one.
            webSocket.request(1);
            // Returning null lets the client reuse data at once; its content was already copied
            // into text.
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // The close code is queued as text, so next("closed", ...) can wait for it like any
            // message.
            messages.add("closed " + statusCode);
            return null;
        }

        /** The next message that contains the text, or null if none came within the seconds. */
        String next(String text, int seconds) throws InterruptedException {
            // The deadline is fixed once, and each poll waits only the time left. Messages that
            // don't match are taken and dropped. Once time is up, poll returns null on an empty
            // queue.
            long end = System.currentTimeMillis() + seconds * 1000L;
            for (String message; (message = messages.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
                if (message.contains(text)) return message;
            }
            return null;
        }
    }

    private static void sendEvent(String topic, String role) throws Exception {
        // The event service is expected to answer 201 Created.
        assertEquals(201, ADMIN.postJson("/cxf/bpc-core/event", Map.of("topic", topic, "data", Map.of("value", topic),
                "recipients", Map.of("roles", List.of(role)))).status());
    }

    @Test
    void anEventReachesTheWebsocketsOfTheRecipientsOnly() throws Exception {
        Frontend admin = new Frontend(adminCookie), user = new Frontend(userCookie);
        try {
            String topic = "it-" + UUID.randomUUID(), adminsOnly = topic + "-admins";
            // the sessions register when the websockets are open: send until the user's frontend has it
            Bpc.await(30, () -> {
                sendEvent(topic, "bpcuser");
                return user.next("de/solnotor/bpc/event/" + topic, 2) != null;
            });
            sendEvent(adminsOnly, "SERVER_ADMIN");
            // The admin's frontend receives the data map of the admins-only event.
            assertTrue(admin.next(adminsOnly, 20).contains("\"value\":\"" + adminsOnly + "\""));
            sendEvent(topic + "-last", "bpcuser");
            // topic + "-" matches both the "-admins" and the "-last" events; getting "-last" first
            // shows that the admins event never reached the user.
            assertTrue(user.next(topic + "-", 20).contains(topic + "-last"), "the user's frontend got the event for admins");
        } finally {
            // abort closes both sockets at once, without a closing handshake, even after a
            // failure.
            admin.socket.abort();
            user.socket.abort();
        }
    }

    @Test
    void aWebsocketWithoutSessionIsClosedAndAnEventWithoutDataRefused() throws Exception {
        // An unknown session is closed with code 1008, the WebSocket policy-violation code.
        assertEquals("closed 1008", new Frontend("BPC_J_S=unknown").next("closed", 20));
        // An event with a topic but no data or recipients must not be accepted with 201.
        assertFalse(ADMIN.postJson("/cxf/bpc-core/event", Map.of("topic", "it")).status() == 201);
    }
}
