/*
 * Lets an identity provider be given a handler of type
 * UnsupportedIdentityProviderOperationsFallbackHandler and report it back, through a setter and
 * getter pair that implementations must supply.
 */
package de.solnotor.bpc.core.auth.idp;

import de.solnotor.bpc.core.auth.UnsupportedIdentityProviderOperationsFallbackHandler;

public interface IdentityProviderWithUnsupportedOperationsFallbackHandler {
        
    void setUnsupportedIdentityProviderOperationsFallbackHandler(UnsupportedIdentityProviderOperationsFallbackHandler fallbackHandler);
    UnsupportedIdentityProviderOperationsFallbackHandler getUnsupportedIdentityProviderOperationsFallbackHandler();
    
}
