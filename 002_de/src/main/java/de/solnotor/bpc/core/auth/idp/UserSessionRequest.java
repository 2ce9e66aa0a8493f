/*
 * Declares no methods; it only types the argument of IdentityProvider.requestUserSession.
 */
package de.solnotor.bpc.core.auth.idp;

public interface UserSessionRequest {
	
}
