/*
 * Sends HTTP requests to the Keycloak REST API and returns the response body as a string, or as a
 * list of maps for GET requests that return JSON arrays. The doGet, doPut, doPost and doDelete
 * helpers all funnel into callApi, which holds one static lock for the whole request. callApi
 * creates a fresh JAX-RS client for each call, adds the query parameters and the session's bearer
 * token, waits up to 60 seconds for the reply and turns any non-2xx status into a
 * KeycloakException. getRealmFromOidcDiscoveryUrl supplies the realm name that the account and
 * admin URL builders use.
 */
package de.solnotor.bpc.core.auth.keycloak;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.RestWebServiceClientFactory;
import de.solnotor.bpc.core.utils.RestWebServiceClientInitException;
import de.solnotor.bpc.util.JacksonJsonProvider;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KeycloakApi {
	private static final Logger LOGGER = LogManager.getLogger(KeycloakApi.class);
	// serializes all calls to the keycloak api
	private static final Object KEYCLOAK_CALLS_LOCK = new Object();


	static String getRealmFromOidcDiscoveryUrl(String oidcDiscoveryUrl) {
		// Takes the text between the first "/realms/" and "/.well-known/". For example,
		// base/realms/demo/.well-known/openid-configuration gives "demo". A URL missing either
		// marker makes substring throw StringIndexOutOfBoundsException.
		return oidcDiscoveryUrl.substring(oidcDiscoveryUrl.indexOf("/realms/") + "/realms/".length(), oidcDiscoveryUrl.indexOf("/.well-known/"));
	}


	static List<Map<String, Object>> doGetRequestAsList(UserSession userSession, String endpointUri, Map<String, Object> queryParams) throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
		LOGGER.info("doGetRequestAsList endpointUri={}, queryParams={}", endpointUri, queryParams);
		final String respAsString = doGetRequest(userSession, endpointUri, queryParams);

		// The body must be a JSON array; it is parsed into a list of maps, one per returned
		// entity.
		return JsonUtil.getInstance().jsonStringAsList(respAsString);
	}


	private static String doGetRequest(UserSession userSession, String endpointUri, Map<String, Object> queryParams) throws InterruptedException, ExecutionException, TimeoutException, KeycloakException, RestWebServiceClientInitException {
		LOGGER.info("doGetRequest endpointUri={}, queryParams={}", endpointUri, queryParams);
		return callApi(userSession, endpointUri, queryParams, HttpMethod.GET, null);
	}


	static String doPutRequest(UserSession userSession, String endpointUri, Map<String, Object> queryParams, Map<String, Object> jsonBody) throws InterruptedException, ExecutionException, TimeoutException, KeycloakException, RestWebServiceClientInitException {
		LOGGER.info("doPutRequest endpointUri={}, queryParams={}, jsonBody=...", endpointUri, queryParams);
		return callApi(userSession, endpointUri, queryParams, HttpMethod.PUT, Entity.json(jsonBody));
	}


	static String doDeleteRequest(UserSession userSession, String endpointUri, Map<String, Object> queryParams) throws InterruptedException, ExecutionException, TimeoutException, KeycloakException, RestWebServiceClientInitException {
		LOGGER.info("doDeleteRequest endpointUri={}, queryParams={}", endpointUri, queryParams);
		return callApi(userSession, endpointUri, queryParams, HttpMethod.DELETE, null);
	}


	static String doPostRequest(UserSession userSession, String endpointUri, Map<String, Object> queryParams, Map<String, Object> jsonBody) throws InterruptedException, ExecutionException, TimeoutException, KeycloakException, RestWebServiceClientInitException {
		LOGGER.info("doPostRequest endpointUri={}, queryParams={}, jsonBody=...", endpointUri, queryParams);
		return callApi(userSession, endpointUri, queryParams, HttpMethod.POST, Entity.json(jsonBody));
	}


	private static String callApi(UserSession userSession, String endpointUri, Map<String, Object> queryParams, String method, Entity<?> body) throws InterruptedException, ExecutionException, TimeoutException, KeycloakException, RestWebServiceClientInitException {
		LOGGER.info("callApi endpointUri={}, queryParams={}, method={}", endpointUri, queryParams, method);

		// The lock is held until the response has been read, so a slow request keeps every other
		// Keycloak call waiting for up to the 60-second timeout.
		synchronized (KEYCLOAK_CALLS_LOCK) { // more than one thread must not call the keycloak api at the same time
			Client client = null;
			try {
				client = RestWebServiceClientFactory.newClient(false); // TODO store clients?
				client.register(JacksonJsonProvider.class);

				final UriBuilder uriBuilder = UriBuilder.fromUri(endpointUri);
				// A null map adds no query string. Each entry is appended in the map's iteration
				// order, and the builder encodes the values.
				if (queryParams != null) {
					for (String queryParamName : queryParams.keySet()) {
						final Object queryParamValue = queryParams.get(queryParamName);
						uriBuilder.queryParam(queryParamName, queryParamValue);
					}
				}

				final WebTarget target = client.target(uriBuilder);
				final Invocation.Builder invocationBuilder;
				invocationBuilder = target.request(new String[]{MediaType.APPLICATION_JSON});
				invocationBuilder.accept(new String[]{MediaType.APPLICATION_JSON});
				// The token is read from the session's sensitive data on every call, so a
				// refreshed token is picked up by the next request.
				invocationBuilder.header("Authorization", "Bearer " + userSession.getSensitiveCustomData().get("oidc.accessToken"));

				final Future<Response> response = invocationBuilder
						.build(method, body)
						.submit(Response.class);

				// The request is submitted asynchronously but waited for right away; past 60
				// seconds this throws TimeoutException, and transport failures arrive as
				// ExecutionException.
				final Response r = response.get(60, TimeUnit.SECONDS);
				if (Response.Status.Family.SUCCESSFUL != r.getStatusInfo().getFamily()) {
					// The error body is logged before the exception is thrown, because only a 403
					// passes any detail on, namely the endpoint URL.
					LOGGER.warn("Error Status={} Response: {}", r.getStatus(), r.readEntity(String.class));

					if (Response.Status.FORBIDDEN.getStatusCode() == r.getStatus()) {
						throw new KeycloakException(CoreErrorCode.IDENTITY_PROVIDER_FORBIDDEN, "CORE_ERROR_IDENTITY_PROVIDER_API_FORBIDDEN", MapUtil.mapOf("url", endpointUri));
					} else {
						throw new KeycloakException(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR, "CORE_ERROR_IDENTITY_PROVIDER_API_ERROR");
					}
				}

				String responseAsString = r.readEntity(String.class);
				LOGGER.info("callApi response status: {}", r.getStatus());
				LOGGER.debug("callApi response body:{}", responseAsString);

				return responseAsString;
			} finally {
				// Closing in finally frees the per-call client on success, on error status and on
				// timeout alike; the null check covers a failure inside newClient.
				if (client != null) {
					client.close();
				}
			}
		}
	}
}
