package de.solnotor.bpc.module.collaboration.application;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

public class CollabHttpClient {
    /**
     * Generic POST request sending a request (via httpclient).
     * The given parameters are currently not applied to the request.
     * @return a map with the response's status code ("code") and body ("body")
     */
    public static Map<String, Object> doPostRequest(String url, String jsonBodyString, String username, String password, String hook) throws IOException, InterruptedException {
        // A new request builder and a new client are created on every call. Nothing is reused
        // between requests.
        HttpRequest.Builder builder = getRequestBuilder();

        HttpRequest build = builder.build();

        HttpResponse<String> response = sendRequest(build);

        return response2Map(response);
    }


    /**
     * Each request uses HTTP/1.1 and a 20-second connect timeout. It always goes through the proxy
     * at port 80 and uses the JVM-wide default authenticator. Redirects are followed, except from
     * HTTPS to HTTP.
     */
    private static HttpClient getClient(){
        return HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(20))
                .proxy(ProxySelector.of(new InetSocketAddress("proxy.example.com", 80)))
                .authenticator(Authenticator.getDefault())
                .build();
    }

    private static HttpResponse<String> sendRequest(HttpRequest request) throws IOException, InterruptedException {
        // This blocks until the whole body has been read into one String.
        return getClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static HttpRequest.Builder getRequestBuilder(){
        return HttpRequest.newBuilder();
    }

    private static Map<String, Object> response2Map(HttpResponse<String> response){

        // The "code" value is a boxed Integer and the "body" value is a String.
        Map<String, Object> map = new HashMap<>();
        map.put("code", response.statusCode());
        map.put("body", response.body());

        return map;
    }

    /**
     * Generic GET request sending a request (via httpclient).
     * The given parameters are currently not applied to the request.
     * @return a map with the response's status code ("code") and body ("body")
     */
    public static Map<String, Object> doGetRequest(String url, String username, String password, String hook) throws IOException, InterruptedException {
        HttpRequest.Builder builder = getRequestBuilder();

        HttpRequest build = builder.build();

        HttpResponse<String> response = sendRequest(build);

        return response2Map(response);

    }


}
