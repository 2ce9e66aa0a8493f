/*
 * Tests DeploymentSystem against a local HttpServer that plays the other BPC servers, with one
 * handler per endpoint path. Every handler goes through answer(), which records the headers and
 * body of the request it serves, so each test can check the last request after calling
 * DeploymentSystem. The server starts on a free port before each test and stops after it, and
 * url() builds the base URL from that port. The tests cover headers and error mapping, moving
 * bundles from a source to a target, and the query flags of an import.
 */
package de.solnotor.bpc.core.deployment;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.solnotor.bpc.api.deployment.DeploymentSide;
import de.solnotor.bpc.api.deployment.exception.DeploymentSystemException;
import de.solnotor.bpc.api.multipart.MimeMultipartData;
import de.solnotor.bpc.core.deployment.resource.DeploymentDataImpl;
import de.solnotor.bpc.util.JsonUtil;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Requests to another BPC server carry its API key and the initiator headers, its
 * errors become DeploymentSystemExceptions, and bundles travel from a source to a target server as
 * the multipart body the source built. The other servers are played by a local HTTP server.
 */
class DeploymentSystemTest {

    /**
     * A fresh server per test, so handlers that one test adds are gone in the next.
     */
    private HttpServer otherServer;
    /**
     * Holds only the first value of each header of the last request answered; answer() clears it
     * each time.
     */
    private final Map<String, String> lastRequest = new HashMap<>();
    private byte[] lastRequestBody;

    @BeforeEach
    void startOtherServer() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        otherServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        otherServer.createContext("/cxf/bpc-core/status", exchange -> answer(exchange, 200, "{\"status\":\"ok\"}"));
        // This endpoint always answers 404 with an error body, so getModuleConfigurations must
        // turn it into a DeploymentSystemException.
        otherServer.createContext("/cxf/bpc-core/configuration", exchange -> answer(exchange, 404, "{\"error\":{\"code\":25010,\"name\":\"BACKUP_NOT_FOUND\"}}"));
        otherServer.createContext("/cxf/bpc-deployment/deployment/bundles/download", exchange -> {
            final Path jar = Files.writeString(Files.createTempFile("bundle", ".jar"), "jar-content");
            // Answers with the JSON form of a multipart holding one file "a.jar" whose content is
            // "jar-content", as a source server would.
            answer(exchange, 200, JsonUtil.convertPojoToJsonString(MimeMultipartDataImpl.newBuilder().addFile("a.jar", jar, "application/java-archive").build()));
        });
        otherServer.createContext("/cxf/bpc-deployment/deployment/bundles/import", exchange -> answer(exchange, 200, "{}"));
        otherServer.start();
    }

    @AfterEach
    void stopOtherServer() {
        otherServer.stop(0);
    }

    @Test
    void requestsCarryTheApiKeyAndErrorsOfTheOtherServerAreThrown() throws Exception {
        final DeploymentSystem deploymentSystem = new DeploymentSystem(DeploymentSide.Target, url(), "secret-key", false);
        deploymentSystem.setAdditionalHttpHeaders(Map.of("X-InitiatedByUser", "alice"));
        try {
            assertEquals(Map.of("status", "ok"), deploymentSystem.getStatus());
            // HttpServer stores header names with the first letter upper case and the rest lower
            // case, hence "X-apikey" and "X-initiatedbyuser".
            assertEquals("secret-key", lastRequest.get("X-apikey"));
            assertEquals("alice", lastRequest.get("X-initiatedbyuser"));

            assertThrows(DeploymentSystemException.class, deploymentSystem::getModuleConfigurations);
        } finally {
            deploymentSystem.destroy();
        }
    }

    @Test
    void bundlesOfTheSourceArePostedToTheTargetAsMultipart() throws Exception {
        final DeploymentSystem source = new DeploymentSystem(DeploymentSide.Source, url(), "source-key", false);
        final DeploymentSystem target = new DeploymentSystem(DeploymentSide.Target, url(), "target-key", false);
        try {
            // The bundles come from the source's download endpoint; uploading them to the target
            // is the request the asserts then inspect.
            final MimeMultipartData bundles = source.downloadBundles(List.of(42));
            target.uploadBundles(bundles);

            // The regex allows an optional space before "boundary", and the boundary must be the
            // one the multipart object carries.
            assertTrue(lastRequest.get("Content-type").matches("multipart/form-data; ?boundary=" + bundles.getBoundary()));
            assertArrayEquals(bundles.getBodyBytes(), lastRequestBody);
            // The body must be byte for byte the source's multipart: boundary line, disposition
            // and type headers, a blank line, the content, then the closing boundary.
            assertEquals("--" + bundles.getBoundary() + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"a.jar\"\r\n"
                    + "Content-Type: application/java-archive\r\n\r\n"
                    + "jar-content\r\n"
                    + "--" + bundles.getBoundary() + "--\r\n", new String(lastRequestBody, StandardCharsets.UTF_8));
        } finally {
            source.destroy();
            target.destroy();
        }
    }

    @Test
    void uploadDeploymentDataSendsBothFlagsAsQueryParameters() throws Exception {
        // A one-element array, because the handler lambda cannot assign a local variable.
        final String[] query = new String[1];
        // Added after start(), so the running server serves this path for this test only.
        otherServer.createContext("/cxf/bpc-deployment/deployment/import", exchange -> {
            query[0] = exchange.getRequestURI().getQuery();
            answer(exchange, 200, "{}");
        });
        final DeploymentSystem target = new DeploymentSystem(DeploymentSide.Target, url(), "target-key", false);
        try {
            target.uploadDeploymentData(new DeploymentDataImpl(null, List.of(), Set.of(), 2500), true, false);

            // Compared as a set of parameters, so their order in the query string does not matter.
            assertEquals(Set.of("enableMaintenanceMode=true", "validate=false"), Set.of(query[0].split("&")));
        } finally {
            target.destroy();
        }
    }

    private String url() {
        return "http://127.0.0.1:" + otherServer.getAddress().getPort();
    }

    /**
     * Records every request first: headers keyed by name with the first value, and the full body
     * read before any reply is sent.
     */
    private void answer(HttpExchange exchange, int status, String json) throws java.io.IOException {
        lastRequest.clear();
        exchange.getRequestHeaders().forEach((name, values) -> lastRequest.put(name, values.get(0)));
        lastRequestBody = exchange.getRequestBody().readAllBytes();
        final byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        // The fixed length is the UTF-8 byte count, not the character count of json.
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
