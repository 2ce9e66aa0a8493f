/*
 * An identity-manager error raised for Keycloak API failures, with an error code, a message key
 * and an optional map of extra detail such as the failing URL.
 */
package de.solnotor.bpc.core.auth.keycloak;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.identityManagement.IdentityManagerException;

import java.util.Map;

public class KeycloakException extends IdentityManagerException {
	public KeycloakException(ErrorCode errorCode, String message, Map<String, Object> errorRespMap) {
		super(errorCode, message, errorRespMap);
	}


	public KeycloakException(ErrorCode errorCode, String message) {
		super(errorCode, message);
	}
}
