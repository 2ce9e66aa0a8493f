/*
 * Sends GET and POST requests for webhooks and returns their results. Both public methods build
 * the request in createRequest and pass it to send. createRequest adds a Basic Authorization
 * header when a user name is given. send runs the request through the HTTP client held by the
 * DocumentsModule singleton and returns a map with the status code and body. The webhook id is
 * used only in the log line.
 */
package de.solnotor.bpc.module.documents;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends the webhook requests of Hook through the module's HTTP client, with basic authentication when
 * a user name is given. The answer comes back as a map with "code" (the HTTP status) and "body".
 */
public class DocsHttpClient {
    private static final Logger LOG = Logger.getLogger(DocsHttpClient.class.getName());

    public Map<String, Object> doGetRequest(String url, String username, String password, String webhookId) throws IOException, InterruptedException {
        // Only the request method and body differ between the two public methods; the URL,
        // authentication and sending are shared.
        return send(createRequest(url, username, password).GET(), webhookId);
    }

    public Map<String, Object> doPostRequest(String url, String body, String username, String password, String webhookId) throws IOException, InterruptedException {
        return send(createRequest(url, username, password).POST(HttpRequest.BodyPublishers.ofString(body)), webhookId);
    }

    private HttpRequest.Builder createRequest(String url, String username, String password) {
        // URI.create throws IllegalArgumentException for a malformed URL before any request is
        // sent.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url));
        if (username != null && !username.isEmpty()) {
            // A null or empty user name adds no header, and a null password counts as empty. For
            // example, user "u" with a null password encodes "u:".
            String credentials = username + ":" + (password != null ? password : "");
            builder.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        return builder;
    }

    private Map<String, Object> send(HttpRequest.Builder builder, String webhookId) throws IOException, InterruptedException {
        // The call blocks until the response arrives. Any status, including 4xx or 5xx, comes back
        // in the map rather than as an exception; only I/O failures and interruption throw.
        HttpResponse<String> response = DocumentsModule.getInstance().getHttpClient().send(builder.build(), HttpResponse.BodyHandlers.ofString());
        LOG.log(Level.FINE, "WEBHOOK {0} ANSWERED {1}", new Object[]{webhookId, response.statusCode()});

        Map<String, Object> responseMap = new HashMap<>();
        responseMap.put("code", response.statusCode());
        responseMap.put("body", response.body());
        return responseMap;
    }
}
