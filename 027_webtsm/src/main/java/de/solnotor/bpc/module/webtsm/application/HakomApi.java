/*
 * Wraps HTTP calls to a Hakom API endpoint described by an ApiConfig. A caller sets up the nested
 * Builder, then calls build. The Builder starts either from an instance id, which is resolved to a
 * module instance, checked against the session and mapped to its ApiConfig, or directly from an
 * ApiConfig. The built object holds the module's shared HttpClient, the full target path, extra
 * headers, session and body. Each run method joins the base URL and path and sends the request. It
 * then either wraps the outcome in a JAX-RS Response or hands back the raw HttpResponse. runPost
 * and runDelete first require canEdit.
 */
package de.solnotor.bpc.module.webtsm.application;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.module.webtsm.ApiConfig;
import de.solnotor.bpc.module.webtsm.WebtsmModule;
import de.solnotor.bpc.module.webtsm.WebtsmModuleInstance;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HakomApi {

    private static final Logger LOGGER = LogManager.getLogger(HakomApi.class);

    /**
     * Full target path already produced by ApiConfig in build; getRequestUrl appends it to the
     * configured base URL.
     */
    private String apiPath;

    private Map<String, Object> additionalHttpHeaders = null;
    private UserSession session = null;
    private String requestBody = null;
    private ApiConfig apiConfig = null;
    private HttpClient httpClient = null;

    /**
     * Private so instances come only from Builder.build, which assigns all six fields.
     */
    private HakomApi() {}

    /**
     * Which constructor is used decides the route: the instance-id one leaves apiConfig null until
     * build resolves it, the ApiConfig one leaves instanceId null.
     */
    public static class Builder {
        private String instanceId;
        private ApiConfig apiConfig;
        private String apiPath;
        /**
         * Whichever of apiPath or applicationApiPath is called last sets both the path and this
         * flag, which picks the ApiConfig path builder in build.
         */
        private Boolean withApplication = false;
        private UserSession session = null;
        private String requestBody = null;
        private Map<String, Object> additionalHttpHeaders = null;

        public Builder(String instanceId) {
            this.instanceId = instanceId;
        }

        public Builder(ApiConfig apiConfig) {
            this.apiConfig = apiConfig;
        }

        public Builder apiPath(String apiPath) {
            this.apiPath = apiPath;
            this.withApplication = false;
            return this;
        }

        public Builder additionalHttpHeaders(Map<String, Object> additionalHttpHeaders) {
            this.additionalHttpHeaders = additionalHttpHeaders;
            return this;
        }

        public Builder applicationApiPath(String apiPath) {
            this.apiPath = apiPath;
            this.withApplication = true;
            return this;
        }

        /**
         * Must be called before build on the instance-id route, because build passes this session
         * to the access check; canEdit later reads it too.
         */
        public Builder checkSessionFromHeaders(UserSession session) {
            this.session = session;
            return this;
        }

        public Builder setRequestBody(String jsonString) {
            requestBody = jsonString;
            return this;
        }

        public HakomApi build() throws SystemException, NoSuchAlgorithmException, KeyManagementException {
            // Only the instance-id route looks up the instance and checks access; a Builder made
            // from an ApiConfig skips both checks.
            if(instanceId != null) {
                WebtsmModuleInstance mi = WebtsmModule.getInstance().getViewerInstanceByInstanceId(this.instanceId);
                if (mi == null) {
                    throw new SystemException(BpcErrorCode.MODULE_CONFIGURATION_MISSING, "instance does not exist");
                }

                if(!WebtsmModule.getInstance().accessGrantedForInstance(this.instanceId, this.session)) {
                    throw new SystemException(BpcErrorCode.MODULE_CONFIGURATION_MISSING, "instance access not granted");
                }

                apiConfig = mi.getApiConfig();
                if (apiConfig == null)
                    throw new SystemException(BpcErrorCode.MODULE_CONFIGURATION_MISSING, "api configuration of instance '" + this.instanceId + "' does not exist");
            }

            HakomApi api = new HakomApi();

            api.httpClient = WebtsmModule.getInstance().getHttpClient();

            // Example: applicationApiPath("x") sets withApplication to true, so the path comes
            // from buildHakomApplicationApiTargetPath("x").
            api.apiPath = withApplication ? apiConfig.buildHakomApplicationApiTargetPath(apiPath) : apiConfig.buildHakomApiTargetPath(apiPath);
            api.additionalHttpHeaders = additionalHttpHeaders;
            api.session = session;
            api.requestBody = requestBody;
            api.apiConfig = apiConfig;

            return api;
        }
    }

    /**
     * Grants editing when the session has a role named bpcadmin or a right named webtsm_admin or
     * webtsm_edit, all compared case-insensitively; a null session yields false. Rights are
     * scanned only when no role matched. Example: a session whose only right is "WEBTSM_EDIT"
     * finds nothing in the role loop, then returns true from the rights loop.
     */
    public Boolean canEdit() {
        boolean canEdit = false;
        if (session != null) {
            List<Role> roles = session.getRoles();
            for (Role role: roles) {
                String roleName = role.getName();
                if (roleName != null && roleName.equalsIgnoreCase("bpcadmin")) {
                    canEdit = true;
                    break;
                }
            }

            if(!canEdit) {
                List<Right> rights = session.getRights();
                for (Right right: rights) {
                    String rightName = right.getName();
                    if (rightName != null) {
                        if (rightName.equalsIgnoreCase("webtsm_admin") || rightName.equalsIgnoreCase("webtsm_edit")) {
                            canEdit = true;
                            break;
                        }
                    }
                }
            }
        }

        return canEdit;
    }

    /**
     * Run GET request against Hakom API and return the response body as JSON.
     * @return Response
     * @throws IOException
     * @throws InterruptedException
     */
    public Response runGet() throws IOException, InterruptedException {
        // A null body maps to a 500 with no entity; any other body is returned as 200 JSON
        // whatever the upstream status code was.
        String apiResponse = runGetAsString();
        if(apiResponse == null)
            return Response.noContent().status(Response.Status.INTERNAL_SERVER_ERROR).build();

        return Response.ok(apiResponse, "application/json").build();
    }

    /**
     * Run GET request against Hakom API and return the raw Hakom Response as String
     * @return Hakom Response as String
     * @throws IOException
     * @throws InterruptedException
     */
    public String runGetAsString() throws IOException, InterruptedException {
        String url = getRequestUrl();
        HttpRequest request = getRequest(url, "GET", null);
        // Blocks until the whole body has been read into a String.
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

        return response != null? response.body() : null;
    }

    public Response runPost() throws IOException {
        // The permission check comes first, so a forbidden caller gets 403 even when no body was
        // set.
        if(!canEdit()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        if(requestBody == null) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

        String url = getRequestUrl();
        HttpResponse<String> response = null;
        try {
            HttpRequest request = getRequest(url, "POST", HttpRequest.BodyPublishers.ofString(requestBody));
            response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            LOGGER.error("Error", e);
            Thread.currentThread().interrupt();
        }
        // The upstream status appears only inside the map as responseCode, not as this Response's
        // status.
        return Response.ok(toWebTSMResponse(url, response), "application/json").build();
    }

    /**
     * Shared by the String-returning and POST/DELETE stream methods: fixed two-minute timeout,
     * JSON content type, and the config's Accept and Authorization values; a null publisher
     * becomes an empty body.
     */
    private HttpRequest getRequest(String url, String method, HttpRequest.BodyPublisher bodyPublisher) {
        HttpRequest.Builder httpRequestBuilder = HttpRequest.newBuilder()
                .method(method, bodyPublisher == null ? HttpRequest.BodyPublishers.noBody() : bodyPublisher)
                .uri(URI.create(url))
                .timeout(Duration.ofMinutes(2))
                .header("Accept", apiConfig.acceptHeaderValue())
                .header("Authorization", apiConfig.basicAuthHeaderValue())
                .header("Content-Type", "application/json");
        // HttpRequest.Builder.header appends values, so extra headers add to the ones above. A
        // List value goes through StringUtil.implode with a comma separator. Any other value goes
        // through String.valueOf, which turns null into "null".
        if(additionalHttpHeaders != null) {
            additionalHttpHeaders.forEach((key, values) -> {
                if (values instanceof List valuesAsList) {
                    httpRequestBuilder.header(key, StringUtil.implode(",", valuesAsList));
                } else {
                    httpRequestBuilder.header(key, String.valueOf(values));
                }
            });
        }
        return httpRequestBuilder.build();
    }

    public String getRequestUrl() {
        // Joins the config's base URL and the target path with '/' through StringUtil.glue.
        return StringUtil.glue(apiConfig.getUrl(), apiPath, '/');
    }

    /**
     * requestBody holds the number -1 when no body exists, as for DELETE; requestSuccess only
     * tells whether any response arrived. The body and status code are added just in that case.
     */
    private Map<String, Object>  toWebTSMResponse(String url, HttpResponse<String> response) {
        Map<String, Object> m = new HashMap<>();
        m.put("requestUrl", url);
        m.put("requestBody", requestBody == null ? -1 : requestBody);
        m.put("requestSuccess", response != null);
        if(response != null) {
            m.put("responseString", response.body());
            m.put("responseCode", response.statusCode());
        }
        return m;
    }

    public Response runDelete() throws IOException {
        if(!canEdit()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        String url = getRequestUrl();
        HttpResponse<String> response = null;
        try {
            HttpRequest request = getRequest(url, "DELETE", null);
            response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            LOGGER.error("Error", e);
            Thread.currentThread().interrupt();
        }
        return Response.ok(toWebTSMResponse(url, response), "application/json").build();
    }

    /**
     * Unlike getRequest, this uses the configured timeout in minutes and sends no Content-Type. It
     * relies on the builder's default GET method. The caller owns the returned stream and must
     * read or close it.
     */
    public HttpResponse<InputStream> runGetAndReturnHakomResponseAsInputStream() throws IOException, InterruptedException {
        String url = getRequestUrl();
        HttpRequest.Builder httpRequestBuilder = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofMinutes(apiConfig.getTimeoutInMinutes()))
                .header("Accept", apiConfig.acceptHeaderValue())
                .header("Authorization", apiConfig.basicAuthHeaderValue());
        if(additionalHttpHeaders != null) {
            additionalHttpHeaders.forEach((key, values) -> {
                if (values instanceof List valuesAsList) {
                    httpRequestBuilder.header(key, StringUtil.implode(",", valuesAsList));
                } else {
                    httpRequestBuilder.header(key, String.valueOf(values));
                }
            });
        }

        return httpClient.send(httpRequestBuilder.build(), HttpResponse.BodyHandlers.ofInputStream());
    }

    /**
     * Returns the Hakom response unwrapped; checking the status code is left to the caller.
     */
    public HttpResponse<InputStream> runPostAndReturnHakomResponseAsInputStream() throws IOException, InterruptedException {
        String url = getRequestUrl();
        HttpRequest request = getRequest(url, "POST", HttpRequest.BodyPublishers.ofString(requestBody));
        return httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
    }

    public HttpResponse<InputStream> runDeleteAndReturnHakomResponseAsInputStream() throws IOException, InterruptedException {
        String url = getRequestUrl();
        HttpRequest request = getRequest(url, "DELETE", null);
        return httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
    }
}
