package de.solnotor.bpc.core.auth.oidc;

/**
 * Mode of the OIDC provider metadata
 */
public enum OidcProviderMetadataMode {


    /**
     * Single Discovery Uri which is used for all requests
     */
    SingleDiscoveryUri,

    /**
     * Like {@link #SingleDiscoveryUri},
     * but an extension config with patterns and Discovery Uris.
     * The Discovery Uri is used according to the request uri matching one of the given patterns
     */
    MetadataDiscoveryUriConfig

}
