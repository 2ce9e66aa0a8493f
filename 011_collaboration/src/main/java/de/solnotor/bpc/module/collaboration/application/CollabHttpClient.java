/*
 * Posts a JSON body over the module's shared java.net.http client. It returns the reply as a map
 * with the HTTP status under "code" and the body text under "body".
 */
package de.solnotor.bpc.module.collaboration.application;

import de.solnotor.bpc.module.collaboration.CollaborationModule;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

public class CollabHttpClient {

    /**
     * Taken from the collaboration module singleton when the object is built, so the module must
     * already be available then.
     */
    private HttpClient httpClient = CollaborationModule.getInstance().getHttpClient();

    /**
     * Sends the JSON body to the given url, with the action appended as query string if set.
     */
    public Map<String, Object> doPostRequest(String url, String action, String jsonBody) throws IOException, InterruptedException {
        if (action != null && !action.isEmpty()) {
            url += "?" + action;
        }
        HttpRequest request = HttpRequest.newBuilder()
                                         .uri(URI.create(url))
                                         .timeout(Duration.ofMinutes(2))
                                         .header("Content-Type", "application/json")
                                         .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                                         .build();
        // Blocks until the response arrives or the two-minute timeout expires; a non-2xx status
        // does not throw and is returned in the map like any other.
        var response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

        return response2Map(response);

    }

    private Map<String, Object> response2Map(HttpResponse<String> r) {
        Map<String, Object> m  = new HashMap<>();
        m.put("code",r.statusCode());
        m.put("body",r.body());
        return m;
    }

}
