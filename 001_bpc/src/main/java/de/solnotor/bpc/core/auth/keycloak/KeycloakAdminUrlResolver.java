/*
 * Picks the Keycloak admin realm URL from the identityProvider_keycloak_adminUri list. An empty or
 * absent list falls back to deriving the URL from the OIDC discovery URL. Otherwise the list is
 * parsed into an OidcUri, and one entry is chosen either by request URL or by discovery pattern.
 * Parse failures and unmatched lookups become IdentityProviderException with the
 * IDENTITY_PROVIDER_CONFIG code, and every result taken from the list has its trailing slashes
 * removed.
 */
package de.solnotor.bpc.core.auth.keycloak;

import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.core.auth.oidc.OidcUri;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class KeycloakAdminUrlResolver {

  private static final Logger LOGGER = LogManager.getLogger(KeycloakAdminUrlResolver.class);

  private KeycloakAdminUrlResolver() {
  }

  static String resolveAdminRealmUrl(List<Map<String, Object>> adminUriConfig, String requestUrl, String oidcDiscoveryUrl)
          throws IdentityProviderException {
    if (adminUriConfig == null || adminUriConfig.isEmpty()) {
      String adminRealmUrl = KeycloakAdminApi.getServerUrlFromOidcDiscoveryUrl(oidcDiscoveryUrl);
      LOGGER.debug("Using the admin realm URL {} derived from the OIDC discovery URL.", adminRealmUrl);
      return adminRealmUrl;
    }

    // The list is parsed again on every call. If no entry matches the request URL, the error
    // reports that URL.
    URI adminUri = parseAdminUriConfig(adminUriConfig).getURIforRequestUrl(requestUrl);
    if (adminUri == null) {
      throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
              "CORE_ERROR_IDENTITY_PROVIDER_KEYCLOAK_ADMIN_URL_NOT_DETERMINED",
              MapUtil.mapOf("field", "identityProvider_keycloak_adminUri", "url", requestUrl));
    }

    String adminRealmUrl = removeTrailingSlashes(adminUri.toString());
    LOGGER.debug("Using the admin realm URL {} from the setting {}.", adminRealmUrl, "identityProvider_keycloak_adminUri");
    return adminRealmUrl;
  }

  static String resolveAdminRealmUrlForDiscoveryPattern(List<Map<String, Object>> adminUriConfig, String discoveryPattern,
                                                        String oidcDiscoveryUrl) throws IdentityProviderException {
    // Matching by discovery pattern is only needed when more than one admin URI is configured
    if (adminUriConfig == null || adminUriConfig.size() <= 1) {
      // With zero or one entries, the call delegates with a null request URL. That means an empty
      // list uses the discovery-URL derivation, and a single entry goes through
      // getURIforRequestUrl(null).
      return resolveAdminRealmUrl(adminUriConfig, null, oidcDiscoveryUrl);
    }

    URI adminUri = parseAdminUriConfig(adminUriConfig).getURIforPattern(discoveryPattern);
    if (adminUri == null) {
      // This error reports the discovery URL instead of a request URL and uses a separate message
      // key.
      throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
              "CORE_ERROR_IDENTITY_PROVIDER_KEYCLOAK_CLIENT_TOKEN_ADMIN_URL_NOT_DETERMINED",
              MapUtil.mapOf("field", "identityProvider_keycloak_adminUri", "discoveryUrl", oidcDiscoveryUrl));
    }

    String adminRealmUrl = removeTrailingSlashes(adminUri.toString());
    LOGGER.debug("Using the admin realm URL {} with the pattern {} of the discovery URL {}.",
            adminRealmUrl, discoveryPattern, oidcDiscoveryUrl);
    return adminRealmUrl;
  }

  /**
   * Wraps URISyntaxException into a configuration error naming the setting field, and keeps the
   * cause.
   */
  private static OidcUri parseAdminUriConfig(List<Map<String, Object>> adminUriConfig) throws IdentityProviderException {
    try {
      return new OidcUri(adminUriConfig);
    } catch (URISyntaxException ex) {
      throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
              "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_URL_SYNTAX_RELATED",
              MapUtil.mapOf("field", "identityProvider_keycloak_adminUri", "error", ex.getMessage()), ex);
    }
  }

  /**
   * Removes every trailing slash, not only one. An all-slash input such as "///" becomes "", and
   * an empty string comes back unchanged.
   */
  private static String removeTrailingSlashes(String url) {
    String result = url;
    while (result.endsWith("/")) {
      result = result.substring(0, result.length() - 1);
    }
    return result;
  }

}
