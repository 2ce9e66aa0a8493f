/*
 * Identity-manager exception for Keycloak errors that hands the error code, message and
 * error-response map unchanged to its parent.
 */
package de.solnotor.bpc.core.auth.oidc;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.identityManagement.IdentityManagerException;

import java.util.Map;

@SuppressWarnings("serial")
public class KeycloakException extends IdentityManagerException {

    public KeycloakException(ErrorCode errorCode, String message, Map<String, Object> errorRespMap) {
        super(errorCode, message, errorRespMap);
    }

}
