package de.solnotor.bpc.core.auth.oidc;

import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.IdentityProviderException;
import de.solnotor.bpc.core.utils.MapUtil;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.logging.Logger;

/**
 * Provides an OIDC provider metadata instance by a given request URL.
 */
public class OidcProviderMetadata {

    private static final Logger LOG = Logger.getLogger(OidcProviderMetadata.class.getName());

    private final OidcProviderMetadataMode mode;
    private final OidcUri discoveryUri;
    /**
     * Holds the raw discovery JSON per discovery URI. It is parsed on every lookup, so each caller
     * gets its own parsed instance.
     */
    private final Map<URI, String> providerMetadatas;

    public OidcProviderMetadata(String discoveryUriValue, Object config, OidcProviderMetadataMode mode) throws URISyntaxException, IdentityProviderException {
        this.mode = mode;
        // In SingleDiscoveryUri mode only the string is used and config is ignored. In the other
        // mode only config is used.
        if (mode == OidcProviderMetadataMode.SingleDiscoveryUri) {
            discoveryUri = new OidcUri(discoveryUriValue);
        } else {
            discoveryUri = new OidcUri(config);
        }

        // fetch URLs -OIDC-Provider-Metadata documents on class init
        providerMetadatas = new HashMap<>();
        // Every configured discovery document is fetched eagerly, so one unreachable provider
        // makes construction fail with IdentityProviderException.
        for (URI discoveryURI : discoveryUri.getURIs()) {
            providerMetadatas.put(discoveryURI, fetchOIDCProviderMetadata(discoveryURI));
        }
    }


    /**
     * Gets provider metadata of this Identity Provider instance for a given request URL.
     *
     * @return the provider metadata of this Identity Provider instance for a given request URL
     */
    public OIDCProviderMetadata getOIDCProviderMetadataForRequestUrl(String url) throws IdentityProviderException {
        LOG.info("getOIDCProviderMetadataForRequestUrl url=" + url);

        URI discoveryURI = discoveryUri.getURIforRequestUrl(url);
        // Null means no pattern matched, or the url was null or empty in pattern mode.
        if (discoveryURI == null) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_OIDC_DISCOVERY_URL", MapUtil.mapOf("url", url));
        }

        // A failed fetch throws before anything is stored, so the next request for the same URI
        // tries again.
        if (!providerMetadatas.containsKey(discoveryURI)) {
            // No cached entry for this discovery URI yet. Let's fetch it now ...
            providerMetadatas.put(discoveryURI, fetchOIDCProviderMetadata(discoveryURI));
        }

        try {
            // Get cached data
            String providerMetadataString = this.providerMetadatas.get(discoveryURI);

            // Create provider metadata instance and return it
            OIDCProviderMetadata providerMetadata = OIDCProviderMetadata.parse(providerMetadataString);
            LOG.info("Provider metadata: " + providerMetadata);
            return providerMetadata;

        } catch (Exception e) {
            // Parse failures, including those from an empty body, use the same message key as
            // fetch failures.
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_OIDC_DISCOVER_METADATA", e);
        }
    }


    /**
     * Fetches (= loads the URL) and gets the OIDC provider metadata (Discovery) of this identity provider.
     *
     * @return The metadata as JSON string
     */
    protected String fetchOIDCProviderMetadata(URI oidcDiscoveryURI) throws IdentityProviderException {
        LOG.info("fetchOIDCProviderMetadata oidcDiscoveryURI=" + oidcDiscoveryURI);

        try {

            // Load URL and get body
            try (InputStream stream = oidcDiscoveryURI.toURL().openStream()) {
                try (Scanner s = new Scanner(stream)) {
                    // The "\A" delimiter turns the whole stream into one token. An empty body
                    // yields "".
                    String providerMetadata = s.useDelimiter("\\A").hasNext() ? s.next() : "";
                    return providerMetadata;
                }
            }

        } catch (Exception e) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_OIDC_DISCOVER_METADATA", e);
        }
    }
}
