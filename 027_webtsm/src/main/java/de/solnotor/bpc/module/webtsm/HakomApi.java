/*
 * Builds and sends authenticated HTTP requests to one configured remote API endpoint and returns
 * the replies either raw or wrapped as JAX-RS responses. A Builder resolves the API id and
 * ApiConfig, merges the configured headers into the caller's headers, and joins the base URL with
 * a target path. Every run method goes through sendWithRetry, which asks getRequestBuilder for a
 * request carrying Basic, API-key or OAuth2 token authorization. With token auth, access tokens
 * come from a static cache shared by all instances and threads. A 401 reply leads to one more
 * attempt with a freshly fetched token.
 */
package de.solnotor.bpc.module.webtsm;

import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.ClientCredentialsGrant;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.AccessToken;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The constructor is private, so instances come only from Builder.build, which sets every field
 * before handing the object out.
 */
public class HakomApi {

    private static final Logger LOGGER = LogManager.getLogger(HakomApi.class);

    private static final String HEADER_AUTH_NAME = "Authorization";
	private static final String HEADER_ACCEPT_NAME = "Accept";
    private static final String HEADER_CONTENT_TYPE_NAME = "Content-Type";

	public static final String HEADER_CONTENT_TYPE_DEFAULT_VALUE = "application/json";

	private String requestUrl;

	/**
	 * Holds the caller's headers plus the configured ones; values may be Strings, Lists or other
	 * objects, and getRequestBuilder formats each kind differently.
	 */
	private Map<String, Object> additionalHttpHeaders = null;
	private String requestBody = null;
    private String apiId = null;

	private ApiConfig apiConfig = null;

	private HttpClient httpClient = null;

    /**
     * expiresAt is computed locally as fetch time plus the token's lifetime in seconds, not read
     * from the token itself.
     */
    public static record CachedAccessToken(AccessToken token, Instant expiresAt) {}

    /**
     * Static and keyed by TokenAuthData.cacheKey(), so every HakomApi whose config gives the same
     * key shares one token across threads.
     */
    private static final Map<String, CachedAccessToken> accessTokenCache = new ConcurrentHashMap<>();

    private HakomApi() {
    }

	/**
	 * Afterwards the next token-authenticated request fetches a new token for its key.
	 */
	public static void clearAccessTokenCache() {
		accessTokenCache.clear();
	}

	public String getRequestUrl() {
		return requestUrl;
	}


    /**
     * Collects settings for one request; either instanceId or apiId with apiConfig must be
     * supplied, because build reads apiConfig without a null check.
     */
    public static class Builder {

        private String instanceId;

        private String apiId;
        private ApiConfig apiConfig;

		private String apiPath;
		private Boolean withApplication = false;
        private UserSession session = null;
        private String requestBody = null;

		private Map<String, Object> additionalHttpHeaders = null;

        /**
         * With this constructor, build looks up the viewer instance for the session passed to
         * checkSessionFromHeaders, so that call must come before build.
         */
        public Builder(String instanceId) {
            this.instanceId = instanceId;
        }

        public Builder(String apiId, ApiConfig apiConfig) {
            this.apiId = apiId;
            this.apiConfig = apiConfig;
        }

		/**
		 * apiPath and applicationApiPath share one field, so whichever is called last decides both
		 * the path and how build resolves it.
		 */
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

        public Builder checkSessionFromHeaders(UserSession session) {
            this.session = session;
            return this;
        }

        public Builder setRequestBody(String jsonString) {
            this.requestBody = jsonString;
            return this;
        }

		/**
		 * Resolves the config, merges headers, resolves the target path and copies everything into
		 * a new HakomApi.
		 */
		public HakomApi build() throws SystemException, NoSuchAlgorithmException, KeyManagementException {

            // When an instanceId is present it overrides any apiId and apiConfig already set.
            if (this.instanceId != null) {
                WebtsmModuleInstance mi = WebtsmModule.getInstance().getViewerInstanceForUser(this.instanceId, this.session);
                this.apiId = mi.getApiId();
                this.apiConfig = mi.getApiConfig();
            }

			// A caller-supplied map is not copied, so putAll writes the configured headers into
			// that same map, and configured values replace caller values stored under the same
			// key.
			if (this.additionalHttpHeaders == null) {
				// Build was called without Headers, so we must create the Map
				this.additionalHttpHeaders = new HashMap<>();
			}
			// Add the Headers from the Config as Header
			this.additionalHttpHeaders.putAll(WebtsmModule.getInstance().prepareAdditionalHttpHeaders(this.apiConfig.getAdditionalHttpHeaders()));

			// The complete relative Path
			String resolvedHakomApiTargetPath;
			// Application paths and plain paths are resolved by different ApiConfig methods.
			if (this.withApplication) {
				resolvedHakomApiTargetPath = this.apiConfig.buildHakomApplicationApiTargetPath(this.apiPath);
			} else {
				resolvedHakomApiTargetPath = this.apiConfig.buildHakomApiTargetPath(this.apiPath);
			}

			HakomApi api = new HakomApi();

            // The HttpClient comes from the module and is not created here.
            api.httpClient = WebtsmModule.getInstance().getHttpClient();

            // StringUtil.glue joins the base URL and the resolved path with '/' as separator.
            api.requestUrl = StringUtil.glue(this.apiConfig.getUrl(), resolvedHakomApiTargetPath,'/');
			api.additionalHttpHeaders = this.additionalHttpHeaders;
            api.requestBody = this.requestBody;
            api.apiId = this.apiId;
            api.apiConfig = this.apiConfig;

			return api;
        }
    }

    /**
     * A null body from runGetAsString becomes a 500 with no entity; any other body is returned as
     * 200 JSON whatever status the remote API gave.
     */
    public Response runGet() throws IOException, InterruptedException, URISyntaxException, ParseException {
		String apiResponse = runGetAsString();
		if (apiResponse == null) {
			return Response.noContent().status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
		return Response.ok(apiResponse, MediaType.APPLICATION_JSON).build();

    }

	public String runGetAsString() throws IOException, InterruptedException, URISyntaxException, ParseException {
    	HttpResponse<String> response = this.sendWithRetry(
                "GET",
                this.requestUrl,
                apiConfig.getGeneralRequestTimeout(),
                null,
                HttpRequest.BodyPublishers.noBody(),
                HttpResponse.BodyHandlers.ofString()
        );
		// Only the body is returned, so the remote status code is lost to callers of this method.
		return response != null ? response.body() : null;
    }


	/**
	 * The body set with setRequestBody is sent as a string, or no body at all when it is null.
	 */
	public Response runPost() throws IOException, URISyntaxException, ParseException, InterruptedException {

		HttpRequest.BodyPublisher bodyPublisher = this.requestBody == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(this.requestBody);

		HttpResponse<String> response = this.sendWithRetry(
				"POST",
				this.requestUrl,
				apiConfig.getGeneralRequestTimeout(),
				null,
				bodyPublisher,
				HttpResponse.BodyHandlers.ofString()
		);
		return toWebTSMResponse(response);
	}

	public Response runDelete() throws IOException, URISyntaxException, ParseException, InterruptedException {

		HttpResponse<String> response = this.sendWithRetry(
				"DELETE",
				this.requestUrl,
				apiConfig.getGeneralRequestTimeout(),
				null,
				HttpRequest.BodyPublishers.noBody(),
				HttpResponse.BodyHandlers.ofString()
		);
		return toWebTSMResponse(response);
	}

	/**
	 * Package-private so other classes in the package can wrap replies the same way.
	 */
	static Response toWebTSMResponse(HttpResponse<String> response) {
		Map<String, Object> m = new HashMap<>();
		// requestSuccess is true in every case; the remote status is passed on separately as
		// responseCode.
		m.put("requestSuccess", true);
		m.put("responseString", response.body());
		m.put("responseCode", response.statusCode());

		// For example a remote 204 goes out as 200, and a remote 401 or 403 goes out as 502, so
		// the client's own session is not taken to be unauthorized; all other codes pass through
		// unchanged.
		int status = response.statusCode();
		if (status == Response.Status.NO_CONTENT.getStatusCode()) {
			status = Response.Status.OK.getStatusCode();
		} else if (status == Response.Status.UNAUTHORIZED.getStatusCode() || status == Response.Status.FORBIDDEN.getStatusCode()) {
			status = Response.Status.BAD_GATEWAY.getStatusCode();
		}

		return Response.status(status).entity(m).type(MediaType.APPLICATION_JSON).build();
	}


    /**
     * Uses the configured general timeout and no request-specific headers.
     */
    public HttpResponse<InputStream> runGetAndReturnHakomResponseAsInputStream() throws IOException, InterruptedException, URISyntaxException, ParseException {
		return this.runGetAndReturnHakomResponseAsInputStream(
				this.apiConfig.getGeneralRequestTimeout(),
				null
		);
    }

	/**
	 * The caller owns the returned stream and has to close it.
	 */
	public HttpResponse<InputStream> runGetAndReturnHakomResponseAsInputStream(Duration requestTimeout, Map<String, String> additionalRequestSpecificHeaders) throws IOException, InterruptedException, URISyntaxException, ParseException {
		return this.sendWithRetry(
				"GET",
				this.requestUrl,
				requestTimeout,
				additionalRequestSpecificHeaders,
				HttpRequest.BodyPublishers.noBody(),
				HttpResponse.BodyHandlers.ofInputStream()
		);
	}

    public HttpResponse<InputStream> runPostAndReturnHakomResponseAsInputStream() throws IOException, InterruptedException, URISyntaxException, ParseException {
		HttpRequest.BodyPublisher bodyPublisher = this.requestBody == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(this.requestBody);
		return this.sendWithRetry(
				"POST",
				this.requestUrl,
				apiConfig.getGeneralRequestTimeout(),
				null,
				bodyPublisher,
				HttpResponse.BodyHandlers.ofInputStream()
		);
    }

    /**
     * Like the POST variant but with the PUT method; the body comes from setRequestBody.
     */
    public HttpResponse<InputStream> runPutAndReturnHakomResponseAsInputStream() throws IOException, InterruptedException, URISyntaxException, ParseException {
        HttpRequest.BodyPublisher bodyPublisher = this.requestBody == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(this.requestBody);
        return this.sendWithRetry(
                "PUT",
                this.requestUrl,
                apiConfig.getGeneralRequestTimeout(),
                null,
                bodyPublisher,
                HttpResponse.BodyHandlers.ofInputStream()
        );
    }

    public HttpResponse<InputStream> runDeleteAndReturnHakomResponseAsInputStream() throws IOException, InterruptedException, URISyntaxException, ParseException {
		return this.sendWithRetry(
				"DELETE",
				this.requestUrl,
				apiConfig.getGeneralRequestTimeout(),
				null,
				HttpRequest.BodyPublishers.noBody(),
				HttpResponse.BodyHandlers.ofInputStream()
		);
    }

	/**
	 * Main helper method for http:
	 * 1. Prepare the http request with the parameters (method, url, accept header, authentication header)
	 * 2. Send the Request
	 * 3. If the received response will be 401 -> request new Access Token and try again with the new retrieved Token
	 * @param method GET | POST | ...
	 * @param url The Endpoint to request
	 * @param requestTimeout the RequestTimeout as Duration
	 * @param additionalRequestSpecificHeaders Additional Header specific for that single request.
	 * @param requestBodyPublisher the Request Body to send to the Endpoint if necessary
	 * @param responseBodyHandler the ResponseBodyHandler which allows the Method to dynamically set different response body types
	 * @return the typed HttpResponse<T> . can be whatever is defined as responseBodyHandler
	 * @param <T> the concrete Body type of the HttpResponse this method will return
	 */
	private <T> HttpResponse<T> sendWithRetry(
			String method,
			String url,
			Duration requestTimeout,
			Map<String, String> additionalRequestSpecificHeaders,
			HttpRequest.BodyPublisher requestBodyPublisher,
			HttpResponse.BodyHandler<T> responseBodyHandler
	) throws IOException, InterruptedException, URISyntaxException, ParseException {

		LOGGER.debug("{}: Sending {} request to {}", this.apiId, method, url);

		// Create the inital request without force new AccessToken
		HttpRequest.Builder requestBuilder = this.getRequestBuilder(url, method, requestTimeout, additionalRequestSpecificHeaders, requestBodyPublisher, false);

		// Send the inital request
		HttpResponse<T> response = this.httpClient.send(requestBuilder.build(), responseBodyHandler);

		// The retry happens at most once and only when token auth is active; a 401 under Basic or
		// API-key auth is returned as it is.
		if (response.statusCode() == 401 && this.apiConfig.isTokenAuthActive()) {
			// Unauthorized in connection to the given Token Api
			// Retry and build the Request again, but forces to request a new AccessToken
			LOGGER.debug("{}: Received 401 unauthorized on sending the {} request to {}. Forcing access token refresh and retrying the request once.", this.apiId, method, url);
			// The true flag bypasses the cache, so the new token replaces the cached one for every
			// instance sharing the cache key.
			requestBuilder = this.getRequestBuilder(url, method, requestTimeout, additionalRequestSpecificHeaders, requestBodyPublisher, true);
			// Release the first response's stream before resending
			if (response.body() instanceof InputStream discardedBody) {
				discardedBody.close();
			}
			// Resend request
			response = this.httpClient.send(requestBuilder.build(), responseBodyHandler);
		}

		// The returned response may still be a 401 when the refreshed token is rejected as well.
		return response;
	}

    /**
     * Builds a fresh request each call, so the token lookup runs again whenever sendWithRetry
     * retries.
     */
    private HttpRequest.Builder getRequestBuilder(
            String url,
            String method,
            Duration requestTimeout,
            Map<String, String> additionalRequestSpecificHeaders,
            HttpRequest.BodyPublisher bodyPublisher,
            boolean forceTokenRefresh
    ) throws URISyntaxException, IOException, ParseException {

        // Content-Type is always application/json, even for GET and DELETE without a body.
        HttpRequest.Builder httpRequestBuilder = HttpRequest.newBuilder()
                .method(method, bodyPublisher)
                .uri(URI.create(url))
                .timeout(requestTimeout)
                .header(HEADER_ACCEPT_NAME, this.apiConfig.acceptHeaderValue())
                .header(HEADER_CONTENT_TYPE_NAME, HEADER_CONTENT_TYPE_DEFAULT_VALUE);

        // Only one auth scheme is applied, checked in this order: Basic, then API key, then token;
        // with none active no Authorization header is sent.
        if (this.apiConfig.isBasicAuthActive()) {
            // Basic Auth
            httpRequestBuilder.header(HEADER_AUTH_NAME, this.apiConfig.basicAuthHeaderValue());
        } else if (this.apiConfig.isApiKeyAuthActive()) {
            // API KEY Auth
            httpRequestBuilder.header(HEADER_AUTH_NAME, this.apiConfig.apiKeyAuthHeaderValue());
        } else if (this.apiConfig.isTokenAuthActive()) {
            // May perform a network call to the token endpoint and throws IOException when that
            // endpoint reports an error.
            AccessToken accessToken = this.getValidAccessToken(forceTokenRefresh);
            // OAuth2 Token Authorization
            httpRequestBuilder.header(HEADER_AUTH_NAME, this.apiConfig.tokenAuthHeaderValue(accessToken.getValue()));
        }

        // Append the additional Headers (given ones and those of the Config)
        this.additionalHttpHeaders.forEach((key, values) -> {
            // HttpRequest.Builder.header adds values rather than replacing them, so a name
            // repeated in the request-specific map gives the request several values for it.
            if (values instanceof String valuesAsString) {
                httpRequestBuilder.header(key, valuesAsString);
            } else if (values instanceof List valuesAsList) {
                httpRequestBuilder.header(key, StringUtil.implode(",", valuesAsList));
            } else {
                // Any other type is sent as its String.valueOf text, so a null value becomes the
                // text "null".
                httpRequestBuilder.header(key, String.valueOf(values));
            }
        });

        // These go last and are not merged into additionalHttpHeaders, so they affect only this
        // request.
        if (additionalRequestSpecificHeaders != null) {
            // Append the headers specific for this single request
            additionalRequestSpecificHeaders.forEach((key, value) -> {
                httpRequestBuilder.header(key, value);
            });
        }

        return httpRequestBuilder;
    }




    /**
     * Retrieve a valid Oauth2 AccessToken used for the Authentication Header of any following request based on the
     * given ApiConfig for the set HakomApi request.
     * Before anything the cache will be checked for existing valid AccessTokens or if the current needs a Refresh
     * because of set forceRefresh.
     * @param forceRefresh true to ignore the cache and fetch a new AccessToken
     * @return the concrete AccessToken
     */
    private AccessToken getValidAccessToken(boolean forceRefresh) throws URISyntaxException, IOException, ParseException {
        // The cache key comes from the token config, so configs that give the same key reuse the
        // same token.
        ApiConfig.TokenAuthData tokenAuthData = this.apiConfig.getTokenAuthData();
        String cacheKey = tokenAuthData.cacheKey();

        // Try to return the valid cached AccessToken if given
        CachedAccessToken cachedAccessToken = accessTokenCache.get(cacheKey);
        // A forced refresh ignores the cache, but still stores the new token below.
        if (!forceRefresh && cachedAccessToken != null) {
            // A cached token counts as valid only with more than 5 seconds left; for example a
            // token expiring 4 seconds from now is fetched again.
            if (Instant.now().plusSeconds(5).isBefore(cachedAccessToken.expiresAt)) {
                return cachedAccessToken.token;
            }
        }

        // Concurrent callers that miss the cache at the same moment each fetch their own token;
        // the last put wins.
        AccessToken fetchedAccessToken = this.fetchAccessToken(tokenAuthData);
        long lifetimeSeconds = fetchedAccessToken.getLifetime();
        // Tokens with a lifetime of 5 seconds or less, including a lifetime of 0, are never
        // cached, so each request fetches a new one; a lifetime of 3600 is served from the cache
        // for about 3595 seconds.
        if (lifetimeSeconds > 5) {
            Instant expiresAt = Instant.now().plusSeconds(lifetimeSeconds);
            accessTokenCache.put(cacheKey, new CachedAccessToken(fetchedAccessToken, expiresAt));
        }
        return fetchedAccessToken;
    }

    /**
     * Runs an OAuth2 client-credentials grant against the configured token endpoint using the
     * Nimbus SDK.
     */
    private AccessToken fetchAccessToken(ApiConfig.TokenAuthData tokenAuthData) throws URISyntaxException, IOException, ParseException {
        URI accessTokenEndpoint = new URI(tokenAuthData.accessTokenUrl());

        ClientID clientID = new ClientID(tokenAuthData.clientID());
        Secret clientSecret = new Secret(tokenAuthData.clientSecret());
        // The client id and secret are sent with HTTP Basic client authentication, not in the form
        // body.
        ClientAuthentication clientAuth = new ClientSecretBasic(clientID, clientSecret);

        AuthorizationGrant clientGrant = new ClientCredentialsGrant();
        Scope scope = new Scope(tokenAuthData.scopeAsArray());
        TokenRequest accessTokenRequest = new TokenRequest(accessTokenEndpoint, clientAuth, clientGrant, scope);

        // The request is sent synchronously through the SDK's own HTTP support, not through the
        // shared HttpClient.
        TokenResponse accessTokenResponse = TokenResponse.parse(accessTokenRequest.toHTTPRequest().send());

        // Any error reply becomes an IOException carrying the error description, so callers see
        // token failures as I/O failures.
        if (!accessTokenResponse.indicatesSuccess()) {
            TokenErrorResponse errorResponse = accessTokenResponse.toErrorResponse();
            throw new IOException(errorResponse.getErrorObject().getDescription());
        }
        AccessTokenResponse successResponse = accessTokenResponse.toSuccessResponse();
        return successResponse.getTokens().getAccessToken();
    }

}
