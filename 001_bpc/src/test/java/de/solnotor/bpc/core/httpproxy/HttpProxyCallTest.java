/*
 * Tests HttpProxyCall against a local HttpServer with two paths: "/api" echoes the request body
 * and records method, URI and headers, and "/slow" answers only after 1500 ms. Each test builds
 * calls through call(), which mocks a configuration with basic auth, a 1000 ms timeout, session-id
 * sending, one filtered header and one added header. The first test checks what is forwarded to
 * the backend and what comes back; the second checks path escapes, connection tests, timeouts and
 * a refused connection once the backend is stopped.
 */
package de.solnotor.bpc.core.httpproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.sun.net.httpserver.HttpServer;

import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.exception.HttpProxyException;
import de.solnotor.bpc.core.exception.CoreErrorCode;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * An HTTP proxy call to a local HTTP backend: what reaches the backend and what comes back.
 */
class HttpProxyCallTest {

    private HttpServer backend;
    /**
     * Filled by the "/api" handler; header names are lower-cased, so the asserts look them up in
     * lower case.
     */
    private final Map<String, String> received = new HashMap<>();

    @BeforeEach
    void startBackend() throws Exception {
        // Port 0 picks a free port, read back through getAddress().
        backend = HttpServer.create(new InetSocketAddress(0), 0);
        backend.createContext("/slow", exchange -> {
            try {
                // 1500 ms is longer than the 1000 ms timeout that call() configures, so a GET here
                // must time out.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // -1 sends the 204 with no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        backend.createContext("/api", exchange -> {
            received.put("method", exchange.getRequestMethod());
            received.put("uri", exchange.getRequestURI().toString());
            // Several values of one header are joined with commas into one entry.
            exchange.getRequestHeaders().forEach((name, values) -> received.put(name.toLowerCase(), String.join(",", values)));
            byte[] answer = ("echo:" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Backend", "yes");
            // A path ending in "missing" answers 404, everything else 201; the connection test to
            // "/api/missing" relies on this.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("missing") ? 404 : 201, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        backend.start();
    }

    @AfterEach
    void stopBackend() {
        backend.stop(0);
    }

    private HttpProxyCall call(int port, String basePath) {
        HttpProxyCallConfig config = mock(HttpProxyCallConfig.class);
        when(config.getBaseUrl()).thenReturn("http://localhost:" + port + basePath);
        when(config.isBasicAuthEnabled()).thenReturn(true);
        when(config.getBasicAuthUsername()).thenReturn("backend-user");
        when(config.getBasicAuthPassword()).thenReturn("backend-password");
        when(config.getTimeout()).thenReturn(1000L);
        when(config.isSendSessionIdEnabled()).thenReturn(true);
        // X-Internal is on the filter list, so it must not reach the backend.
        when(config.getHttpHeaderFilters()).thenReturn(List.of("X-Internal"));
        when(config.getAdditionalHttpHeaders()).thenReturn(Map.of("X-BPC-Server-UUID", "server-1"));
        return new HttpProxyCall(config);
    }

    @Test
    void forwardsPathQueryHeadersAndBodyAndReturnsTheBackendsAnswer() throws Exception {
        UriInfo uriInfo = mock(UriInfo.class);
        // "targetUrl" is dropped on the way, so the backend sees only "a=1" in its URI.
        when(uriInfo.getQueryParameters(false)).thenReturn(new MultivaluedHashMap<>(Map.of("a", "1", "targetUrl", "x")));
        // Among these, the BPC_J_S cookie is removed while "other=1" passes, and the client's
        // Authorization is replaced by the configured basic auth.
        MultivaluedHashMap<String, String> requestHeaders = new MultivaluedHashMap<>(Map.of("Cookie", "BPC_J_S=secret; other=1",
                "X-Custom", "v", "X-Internal", "hidden", "Authorization", "Bearer user-token"));
        HttpHeaders headers = mock(HttpHeaders.class);
        when(headers.getRequestHeaders()).thenReturn(requestHeaders);
        // getHeaderString of each header answers its first value, matching the request headers
        // map.
        requestHeaders.keySet().forEach(name -> when(headers.getHeaderString(name)).thenReturn(requestHeaders.getFirst(name)));
        when(headers.getMediaType()).thenReturn(MediaType.APPLICATION_JSON_TYPE);

        // "nh-1" arrives at the backend as the x-bpc-session-id header.
        Response response = call(backend.getAddress().getPort(), "/api").doPost("/items/7", null, uriInfo, headers, null, "nh-1",
                "{\"n\":1}".getBytes(StandardCharsets.UTF_8));

        assertEquals(201, response.getStatus());
        assertEquals("yes", response.getHeaderString("X-Backend"));
        // The entity is the backend's answer as a stream, so the echo shows the body reached the
        // backend unchanged.
        assertEquals("echo:{\"n\":1}", new String(((InputStream) response.getEntity()).readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("POST", received.get("method"));
        assertEquals("/api/items/7?a=1", received.get("uri"));
        assertEquals("application/json", received.get("content-type"));
        assertEquals("v", received.get("x-custom"));
        assertEquals("other=1", received.get("cookie"));
        assertNull(received.get("x-internal"));
        // The value is Base64 of "backend-user:backend-password", built here the same way basic
        // auth encodes it.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("backend-user:backend-password".getBytes()), received.get("authorization"));
        assertEquals("nh-1", received.get("x-bpc-session-id"));
        assertEquals("server-1", received.get("x-bpc-server-uuid"));
    }

    @Test
    void refusesPathsLeavingTheBaseUrlAndReportsUnreachableSlowOrFailingBackends() throws Exception {
        int port = backend.getAddress().getPort();
        // "/../admin" would leave the base path "/api", so the call is refused before any request
        // is sent.
        assertEquals(CoreErrorCode.HTTPPROXY_ILLEGAL_ACCESS, assertThrows(HttpProxyException.class,
                () -> call(port, "/api").doGet("/../admin", null, null, null, null, null)).getErrorCode());
        // A connection test against "/api" gets 201 and passes without an exception.
        call(port, "/api").doConnectionTest(Map.of());
        assertEquals(CoreErrorCode.HTTPPROXY_CONNECTION_TIMEOUT, assertThrows(HttpProxyException.class,
                () -> call(port, "/slow").doGet(null, null, null, null, null, null)).getErrorCode());
        // The 404 of "/api/missing" makes the connection test fail with a ConnectionTestException.
        assertThrows(ConnectionTestException.class, () -> call(port, "/api/missing").doConnectionTest(Map.of()));

        // With the backend stopped, the same port refuses the connection, which is reported with
        // its own error code.
        backend.stop(0);
        assertEquals(CoreErrorCode.HTTPPROXY_CONNECTION_REFUSED, assertThrows(HttpProxyException.class,
                () -> call(port, "/api").doGet("/items", null, null, null, null, null)).getErrorCode());
    }
}
