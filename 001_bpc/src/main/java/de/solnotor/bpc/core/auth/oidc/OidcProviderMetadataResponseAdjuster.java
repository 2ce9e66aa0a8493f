/*
 * Wraps a provider metadata response string and returns copies with every literal occurrence of
 * one value replaced; the stored text never changes, so successive calls do not accumulate.
 */
package de.solnotor.bpc.core.auth.oidc;

public class OidcProviderMetadataResponseAdjuster {

    private final String oidcMetadataResponse;

    public OidcProviderMetadataResponseAdjuster(String oidcMetadataResponse){
        this.oidcMetadataResponse = oidcMetadataResponse;
    }

    public String replace(String thisValue, String thatValue) {
        return oidcMetadataResponse.replace(
                thisValue,
                thatValue);
    }


}
