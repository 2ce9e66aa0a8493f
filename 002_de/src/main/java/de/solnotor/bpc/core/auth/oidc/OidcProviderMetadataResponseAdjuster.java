/*
 * Keeps one OIDC metadata response string and returns copies of it with every literal occurrence
 * of a value replaced; the kept string is never modified.
 */
package de.solnotor.bpc.core.auth.oidc;

/**
 * Helper class for manipulating the OIDC provider metadata response.
 */
public class OidcProviderMetadataResponseAdjuster {

    private final String oidcMetadataResponse;


    public OidcProviderMetadataResponseAdjuster(String oidcMetadataResponse) {
        this.oidcMetadataResponse = oidcMetadataResponse;
    }


    public String replace(String thisValue, String thatValue) {
        return oidcMetadataResponse.replace(thisValue, thatValue);
    }

}
