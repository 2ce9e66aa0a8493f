/*
 * Forwards one incoming HTTP request to the backend named by the config and returns the backend's
 * answer as the JAX-RS response. Each public do-method only fixes the verb and hands everything to
 * call, which builds the target URL, creates a CXF WebClient, applies trust store, timeouts and
 * proxy, sets the forwarded and added request headers and sends the body if there is one. The
 * answer is buffered and stripped of connection headers before it is returned, and the client is
 * closed on every path. Send failures become HttpProxyException, split into timeout and refused by
 * walking the cause chain. The config is the only instance state.
 */
package de.solnotor.bpc.core.httpproxy;

import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.HttpProxyException;
import de.solnotor.bpc.api.service.HttpHeaderContentSubstitutorService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.BpcTrustStore;
import de.solnotor.bpc.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.net.SocketTimeoutException;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * One HTTP call to the backend described by a {@link HttpProxyCallConfig}: the method, path, query
 * and body of the incoming request are sent to the backend and its answer (status, headers, body)
 * is returned as the response. The backend's body is handed on as an {@link java.io.InputStream}.
 */
public class HttpProxyCall {

    private static final Logger LOGGER = LogManager.getLogger(HttpProxyCall.class);

    /**
     * Header that carries the non-hijackable id of the user's session when "sendSessionId" is on.
     */
    public static final String SESSION_ID_HEADER = "X-BPC-Session-Id";

    /**
     * Name of the BPC session cookie, which never leaves BPC.
     */
    private static final String BPC_SESSION_COOKIE = "BPC_J_S";

    /**
     * Request headers that belong to the connection to BPC (or carry BPC's own credentials) and are
     * not sent on; the content type goes with the body.
     */
    private static final Set<String> REQUEST_HEADERS_NOT_FORWARDED = Set.of("host", "content-length", "content-type", "connection",
            "keep-alive", "transfer-encoding", "te", "trailer", "upgrade", "proxy-authorization", "proxy-connection",
            "accept-encoding", "authorization", "x-csrf-token");

    /**
     * Response headers that belong to the connection to the backend.
     */
    private static final Set<String> RESPONSE_HEADERS_NOT_FORWARDED = Set.of("content-length", "connection",
            "keep-alive", "transfer-encoding", "te", "trailer", "upgrade", "proxy-connection");

    /**
     * Read anew on each call for base URL, trust, timeouts, proxy, header rules and credentials.
     */
    private final HttpProxyCallConfig config;

    public HttpProxyCall(HttpProxyCallConfig config) {
        this.config = config;
    }

    /**
     * GET and the other bodiless verbs pass a null body, so call invokes without an entity and
     * sends no Content-Type.
     */
    public Response doGet(String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession,
                          String nonHijackableSessionId) throws HttpProxyException {
        return call("GET", targetPath, targetUrl, uriInfo, headers, userSession, nonHijackableSessionId, null);
    }

    /**
     * POST, PUT and PATCH pass the raw bytes; call labels them with the incoming media type, or
     * application/octet-stream when there is none.
     */
    public Response doPost(String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession,
                           String nonHijackableSessionId, byte[] body) throws HttpProxyException {
        return call("POST", targetPath, targetUrl, uriInfo, headers, userSession, nonHijackableSessionId, body);
    }

    public Response doPut(String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession,
                          String nonHijackableSessionId, byte[] body) throws HttpProxyException {
        return call("PUT", targetPath, targetUrl, uriInfo, headers, userSession, nonHijackableSessionId, body);
    }

    public Response doDelete(String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession,
                             String nonHijackableSessionId) throws HttpProxyException {
        return call("DELETE", targetPath, targetUrl, uriInfo, headers, userSession, nonHijackableSessionId, null);
    }

    public Response doOptions(String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession,
                              String nonHijackableSessionId) throws HttpProxyException {
        return call("OPTIONS", targetPath, targetUrl, uriInfo, headers, userSession, nonHijackableSessionId, null);
    }

    public Response doPatch(String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession,
                            String nonHijackableSessionId, byte[] body) throws HttpProxyException {
        return call("PATCH", targetPath, targetUrl, uriInfo, headers, userSession, nonHijackableSessionId, body);
    }

    /**
     * Sends a GET to the base URL. The test fails when the backend cannot be reached or answers with
     * an error status.
     */
    public void doConnectionTest(Map<String, Object> testData) throws ConnectionTestException {
        // A value under this key that is not a UserSession counts as no session, so no bearer
        // token can be injected.
        UserSession userSession = testData != null && testData.get("___userSession___") instanceof UserSession session ? session : null;
        // The value is cast, so it must be a String or absent.
        String nonHijackableSessionId = testData != null ? (String) testData.get("___nonHijackableSessionId___") : null;
        // With null target path, target URL, query and headers, only the base URL feeds the URL
        // builder and only configured headers and credentials are sent; try-with-resources closes
        // the response.
        try (Response response = doGet(null, null, null, null, userSession, nonHijackableSessionId)) {
            // Statuses of 400 and above fail the test, e.g. 404 or 503; 2xx and 3xx pass.
            if (response.getStatus() >= 400) {
                throw new ConnectionTestException("The backend answered with HTTP status " + response.getStatus() + ".");
            }
        } catch (HttpProxyException ex) {
            // Timeouts, refused connections and trust store setup failures all reach the caller as
            // the wrapped cause.
            throw new ConnectionTestException(ex);
        }
    }

    private Response call(String method, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers,
                          UserSession userSession, String nonHijackableSessionId, byte[] body) throws HttpProxyException {
        // The incoming query goes in without its targetUrl parameter; with no UriInfo the builder
        // gets null.
        String url = HttpProxyTargetUrl.withBaseUrl(config.getBaseUrl())
                .withTargetPath(targetPath)
                .withTargetUrl(targetUrl)
                .withQueryParams(getQueryParams(uriInfo))
                .build();
        LOGGER.debug("call method={}, url={}", method, url);

        // A new client per call; the finally block closes it whatever happens, and copyResponse
        // buffers the body first so the returned response can still be read.
        WebClient webClient = WebClient.create(url);
        try {
            // Runs before any header is set or request sent; a trust store failure thrown here
            // still reaches the finally close.
            configureConnection(webClient);
            // Catch-all Accept set before the forwarded headers are added.
            webClient.accept("*/*");
            // One string value per header name, because getRequestHeaders joins multiple values
            // through getHeaderString.
            getRequestHeaders(headers, userSession, nonHijackableSessionId).forEach(webClient::header);

            Response backendResponse;
            if (body != null) {
                // The media type travels with the entity here because content-type is in
                // REQUEST_HEADERS_NOT_FORWARDED; with no headers or no media type the bytes go as
                // application/octet-stream.
                String contentType = headers != null && headers.getMediaType() != null ? headers.getMediaType().toString() : "application/octet-stream";
                backendResponse = webClient.invoke(method, Entity.entity(body, contentType));
            } else {
                // Bodiless verbs invoke with a null entity.
                backendResponse = webClient.invoke(method, null);
            }
            return copyResponse(backendResponse);
        } catch (ProcessingException ex) {
            // The timeout may be nested as a cause of the ProcessingException, so the whole chain
            // is checked; the URL is logged but not put into the exception message.
            if (isTimeout(ex)) {
                LOGGER.warn("Connection to '{}' timed out.", url, ex);
                throw new HttpProxyException(CoreErrorCode.HTTPPROXY_CONNECTION_TIMEOUT, "Connection to backend system timed out.", ex);
            }
            LOGGER.warn("Request to '{}' could not be sent.", url, ex);
            // Every other ProcessingException (unknown host, refused connection, TLS failure and
            // so on) is reported as refused.
            throw new HttpProxyException(CoreErrorCode.HTTPPROXY_CONNECTION_REFUSED, "Connection to backend system refused.", ex);
        } finally {
            webClient.close();
        }
    }

    /**
     * The query of the incoming request without "targetUrl", which only names the target.
     */
    private static MultivaluedMap<String, String> getQueryParams(UriInfo uriInfo) {
        // Without request info, as in the connection test, no query is handed to the URL builder.
        if (uriInfo == null) {
            return null;
        }
        // getQueryParameters(false) keeps the values encoded; the copy lets targetUrl be removed
        // without touching the request's own map.
        MultivaluedMap<String, String> queryParams = new MultivaluedHashMap<>(uriInfo.getQueryParameters(false));
        queryParams.remove("targetUrl");
        return queryParams;
    }

    private void configureConnection(WebClient webClient) throws HttpProxyException {
        try {
            // Any exception while applying the trust store, whatever its type, ends the call as a
            // refused connection.
            BpcTrustStore.getInstance().setTo(webClient, config.isAllowUntrustedConnectionsEnabled());
        } catch (Exception ex) {
            throw new HttpProxyException(CoreErrorCode.HTTPPROXY_CONNECTION_REFUSED, "The trust store could not be set up.", ex);
        }
        HTTPConduit conduit = WebClient.getConfig(webClient).getHttpConduit();
        HTTPClientPolicy policy = conduit.getClient();
        // A timeout of 0 or less keeps the client defaults; a positive value is used both for
        // connecting and for waiting on the answer.
        if (config.getTimeout() > 0) {
            policy.setConnectionTimeout(config.getTimeout());
            policy.setReceiveTimeout(config.getTimeout());
        }
        // A proxy is set only when a server name is given; the port is taken as configured.
        if (!StringUtil.isNullOrEmpty(config.getProxyServer())) {
            policy.setProxyServer(config.getProxyServer());
            policy.setProxyServerPort(config.getProxyServerPort());
        }
    }

    /**
     * The incoming headers minus the connection headers, the filtered ones and the BPC session
     * cookie, with the header placeholders replaced; then the configured additional headers and
     * the credentials.
     */
    Map<String, String> getRequestHeaders(HttpHeaders headers, UserSession userSession, String nonHijackableSessionId) {
        Map<String, String> requestHeaders = new HashMap<>();
        if (headers != null) {
            // Filter names are lowercased once here and each incoming name is lowercased before
            // both lookups, so matching ignores case.
            Set<String> filteredHeaders = getFilteredHeaderNames();
            for (String headerName : headers.getRequestHeaders().keySet()) {
                String lowerCaseName = headerName.toLowerCase(Locale.ROOT);
                if (REQUEST_HEADERS_NOT_FORWARDED.contains(lowerCaseName) || filteredHeaders.contains(lowerCaseName)) {
                    continue;
                }
                // getHeaderString joins several values of one header into one string.
                String value = headers.getHeaderString(headerName);
                // Example: "a=1; BPC_J_S=xyz; b=2" becomes "a=1; b=2"; a Cookie header that held
                // only the session cookie is dropped entirely.
                if ("cookie".equals(lowerCaseName)) {
                    value = removeBpcSessionCookie(value);
                    if (StringUtil.isNullOrEmpty(value)) {
                        continue;
                    }
                }
                // Stored under the incoming spelling of the name.
                requestHeaders.put(headerName, value);
            }
            // Placeholders are replaced only in the forwarded incoming headers, before the
            // configured headers are added, so configured values are sent as written.
            requestHeaders = substitutePlaceholders(requestHeaders);
        }
        // Configured headers overwrite incoming ones with exactly the same name.
        requestHeaders.putAll(config.getAdditionalHttpHeaders());

        // Basic auth takes precedence: with both it and JWT injection on, only the Basic header is
        // sent; either one overwrites an Authorization from the additional headers, while the
        // incoming one was already filtered out.
        if (config.isBasicAuthEnabled()) {
            // Example: user "u" and password "p" give "Basic dTpw".
            String credentials = config.getBasicAuthUsername() + ":" + config.getBasicAuthPassword();
            requestHeaders.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        } else if (config.isInjectSessionJwtEnabled() && userSession != null
                && userSession.getSensitiveCustomData().get("oidc.accessToken") != null) {
            // The access token from the session's sensitive data is sent as it is after "Bearer ".
            requestHeaders.put("Authorization", "Bearer " + userSession.getSensitiveCustomData().get("oidc.accessToken"));
        }
        // Added only when the feature is on and an id is given; it overwrites an incoming or
        // configured header of the same spelling.
        if (config.isSendSessionIdEnabled() && !StringUtil.isNullOrEmpty(nonHijackableSessionId)) {
            requestHeaders.put(SESSION_ID_HEADER, nonHijackableSessionId);
        }
        return requestHeaders;
    }

    /**
     * The "httpHeaderFilter" setting: names of request headers that are not sent on.
     */
    private Set<String> getFilteredHeaderNames() {
        // Null means no filter; entries in the list that are not strings are skipped.
        List<?> httpHeaderFilters = config.getHttpHeaderFilters();
        if (httpHeaderFilters == null) {
            return Set.of();
        }
        return httpHeaderFilters.stream()
                .filter(String.class::isInstance)
                .map(name -> ((String) name).toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());
    }

    private static String removeBpcSessionCookie(String cookieHeader) {
        StringBuilder result = new StringBuilder();
        // Cookies are split on ';' and ',', trimmed and joined again with "; ", so an empty result
        // means nothing is left to send.
        for (String cookie : cookieHeader.split("[;,]")) {
            String trimmed = cookie.trim();
            // Only the exact name followed by '=' is removed; a cookie whose name merely begins
            // with that name is kept.
            if (trimmed.isEmpty() || trimmed.startsWith(BPC_SESSION_COOKIE + "=")) {
                continue;
            }
            if (result.length() > 0) {
                result.append("; ");
            }
            result.append(trimmed);
        }
        return result.toString();
    }

    /**
     * Replaces the ${license.*}/${config.*} placeholders through the core's
     * {@link HttpHeaderContentSubstitutorService}; outside OSGi the headers stay as they are.
     */
    private static Map<String, String> substitutePlaceholders(Map<String, String> requestHeaders) {
        // Outside an OSGi framework the class has no bundle, and a bundle that is not running has
        // no context; both cases skip substitution.
        Bundle bundle = FrameworkUtil.getBundle(HttpProxyCall.class);
        BundleContext bundleContext = bundle != null ? bundle.getBundleContext() : null;
        if (bundleContext == null) {
            return requestHeaders;
        }
        // The service is looked up on each call and released in finally, so no reference is held
        // between calls.
        ServiceReference<HttpHeaderContentSubstitutorService> reference = bundleContext.getServiceReference(HttpHeaderContentSubstitutorService.class);
        if (reference == null) {
            return requestHeaders;
        }
        try {
            return bundleContext.getService(reference).processHeaders(requestHeaders);
        } finally {
            bundleContext.ungetService(reference);
        }
    }

    /**
     * The backend's body is buffered, so the connection to the backend can be closed. The answer
     * stays the backend's (inbound) response, so callers can still read its entity with
     * readEntity; the headers of the connection to the backend are removed.
     */
    private static Response copyResponse(Response backendResponse) {
        // Reads the whole entity into memory before the client is closed in call.
        backendResponse.bufferEntity();
        // Names are compared in lower case; a null name is removed as well.
        backendResponse.getHeaders().keySet().removeIf(name -> name == null || RESPONSE_HEADERS_NOT_FORWARDED.contains(name.toLowerCase(Locale.ROOT)));
        return backendResponse;
    }

    /**
     * A timeout of the HttpURLConnection or of the java.net.http client, which CXF may use.
     */
    private static boolean isTimeout(Throwable throwable) {
        // Walks getCause until null; e.g. a ProcessingException caused by a SocketTimeoutException
        // counts as a timeout.
        for (Throwable cause = throwable; cause != null; cause = cause.getCause()) {
            if (cause instanceof SocketTimeoutException || cause instanceof HttpTimeoutException) {
                return true;
            }
        }
        return false;
    }
}
