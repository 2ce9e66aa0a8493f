/*
 * Loads and caches OpenID Connect provider discovery documents for one or several discovery URIs
 * and parses them on demand. The constructor builds an OidcUri from the configuration entries and
 * eagerly fetches the raw JSON for each URI it yields, storing it as a string keyed by URI.
 * Lookups first resolve a request URL to a discovery URI through that OidcUri, fetch the document
 * if it is not cached yet, and then parse a fresh OIDCProviderMetadata from the cached string on
 * every call. Fetches go through the shared trust store with fixed timeouts, and failures surface
 * as IdentityProviderException.
 */
package de.solnotor.bpc.core.auth.oidc;

import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.BpcTrustStore;
import de.solnotor.bpc.util.MapUtil;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is only a wrapper around the {@link OIDCProviderMetadata} class. It adds a class via
 * which we can retrieve the provider metadata more than one time. Additionally we can fetch
 * URL-specific metadata depending on the client URL.
 */
public class OidcProviderMetadata {

    private static final Logger LOGGER = LogManager.getLogger(OidcProviderMetadata.class);
    private final OidcUri metadataDiscoveryUri;
    /**
     * Raw discovery documents keyed by discovery URI; only the unparsed JSON text is kept, so each
     * lookup parses it again.
     */
    private final Map<URI, String> providerMetadatas;

    public OidcProviderMetadata(List<Map<String, Object>> configEntries)
            throws URISyntaxException, IdentityProviderException {

        Objects.requireNonNull(configEntries, "configEntries cannot be null");
        // The whole list is handed to OidcUri, which treats a list holding exactly one map as a
        // single URI and any other list as pattern entries.
        metadataDiscoveryUri = new OidcUri(configEntries);
        providerMetadatas = new HashMap<>();

        for (URI discoveryURI : metadataDiscoveryUri.getURIs()) {
            // Eager fetch: one unreachable discovery URI makes the whole constructor fail with
            // IdentityProviderException.
            providerMetadatas.put(discoveryURI, fetchOIDCProviderMetadata(discoveryURI));
        }
    }

    /**
     * Resolves the discovery URL without a request URL, which only succeeds for a single discovery URI.
     * @return the single discover URI
     * @throws IdentityProviderException if something broke
     */
    public String getBuggyOidcDiscoveryUrl() throws IdentityProviderException {
        return getOidcDiscoveryUrl(null);
    }

    public List<URI> getAllOidcDiscoveryURIs() {
        return new ArrayList<>(metadataDiscoveryUri.getURIs());
    }

    public String getOidcDiscoveryUrl(String requestURL) throws IdentityProviderException {
        return getOidcDiscoveryURI(requestURL).toString();
    }


    public URI getOidcDiscoveryURI(String requestURL) throws IdentityProviderException {
        // With a single URI the request URL is ignored, so a null request URL works here.
        if (metadataDiscoveryUri.isSingle()) {
            return metadataDiscoveryUri.getURIs().iterator().next();
        }

        // Yields null for a null or empty request URL or when no pattern matches, which leads to
        // the exception below.
        URI discoveryURI = metadataDiscoveryUri.getURIforRequestUrl(requestURL);

        if (discoveryURI == null) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_OIDC_DISCOVERY_URL", MapUtil.mapOf("url", requestURL));
        }

        return discoveryURI;
    }

    /**
     * Resolves the provider metadata without a request URL, which only succeeds for a single discovery URI.
     * @return the single {@link OIDCProviderMetadata}
     * @throws IdentityProviderException
     */
    public OIDCProviderMetadata getBuggyOIDCProviderMetadataForRequestUrl() throws IdentityProviderException {
        return getOIDCProviderMetadataForRequestUrl(null);
    }

    public OIDCProviderMetadata getOIDCProviderMetadataForRequestUrl(String url) throws IdentityProviderException {
        LOGGER.info("getOIDCProviderMetadataForRequestUrl url={}", url);
        URI discoveryURI = getOidcDiscoveryURI(url);

        // Fills the cache lazily for a URI that has not been fetched yet.
        if (!providerMetadatas.containsKey(discoveryURI)) {
            providerMetadatas.put(discoveryURI, fetchOIDCProviderMetadata(discoveryURI));
        }

        try {
            String providerMetadataString = providerMetadatas.get(discoveryURI);
            OIDCProviderMetadata providerMetadata = OIDCProviderMetadata.parse(providerMetadataString);
            LOGGER.info("Provider metadata: " + providerMetadata);
            return providerMetadata;
        } catch (Exception e) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_OIDC_DISCOVER_METADATA", e);
        }
    }

    protected String fetchOIDCProviderMetadata(URI oidcDiscoveryURI) throws IdentityProviderException {
        LOGGER.info("fetchOIDCProviderMetadata oidcDiscoveryURI={}", oidcDiscoveryURI);
        try {
            URLConnection conn = oidcDiscoveryURI.toURL().openConnection();
            BpcTrustStore.getInstance().setTo(conn);
            // Connect timeout of 60 seconds and read timeout of 30 seconds, that is 60000 and
            // 30000 milliseconds.
            conn.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(60));
            conn.setReadTimeout((int) TimeUnit.SECONDS.toMillis(30));

            try (InputStream stream = conn.getInputStream(); Scanner s = new Scanner(stream)) {
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // stream as one token; an empty response yields the empty string.
                s.useDelimiter("\\A");
                return s.hasNext() ? s.next() : "";
            }
        } catch (Exception e) {
            LOGGER.error("Failed to fetch the OIDC provider metadata from the URL: {}", oidcDiscoveryURI, e);
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_OIDC_DISCOVER_METADATA", e);
        }
    }
}
