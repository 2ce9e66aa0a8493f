/*
 * Updates the signed-in user's own attributes through the Keycloak account endpoint of the realm
 * named in an OIDC discovery URL. The account URL is built from the discovery URL, and the request
 * goes out through KeycloakApi.doPostRequest using the session's bearer token.
 */
package de.solnotor.bpc.core.auth.keycloak;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.core.auth.UserNotFoundException;
import de.solnotor.bpc.core.utils.RestWebServiceClientInitException;
import de.solnotor.bpc.util.MapUtil;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KeycloakAccountApi {
	private static final Logger LOGGER = LogManager.getLogger(KeycloakAccountApi.class);

	
	/**
	 * The body sends the given attributes plus first name, last name and email taken from the
	 * session, not read back from Keycloak; userId only appears in the log line.
	 */
	public static void updateUserAttributes(String oidcDiscoveryUrl, UserSession userSession, String userId, Map<String, Object> userAttributes) throws UserNotFoundException, KeycloakException, ExecutionException, InterruptedException, RestWebServiceClientInitException, TimeoutException {
		LOGGER.info("updateUserAttributes oidcDiscoveryUrl={}, userSession={}, userId={}, userAttributes={}", oidcDiscoveryUrl, userSession, userId, userAttributes);
		KeycloakApi.doPostRequest(userSession, getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl), null
								  , MapUtil.mapOf("attributes", userAttributes, "firstName", userSession.getFirstName(), "lastName", userSession.getLastName(), "email", userSession.getEmail())
		);
	}


	/**
	 * Keeps everything before the first "/realms/", then appends the realm and "/account/". For
	 * example, base/realms/demo/.well-known/openid-configuration becomes
	 * base/realms/demo/account/. Throws StringIndexOutOfBoundsException when "/realms/" is absent.
	 */
	static String getServerUrlFromOidcDiscoveryUrl(String oidcDiscoveryUrl) {
		return oidcDiscoveryUrl.substring(0, oidcDiscoveryUrl.indexOf("/realms/")) + "/realms/" + KeycloakApi.getRealmFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/account/";
	}
}
