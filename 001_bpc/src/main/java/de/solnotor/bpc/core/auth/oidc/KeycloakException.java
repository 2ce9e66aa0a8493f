/*
 * Reports failed Keycloak admin calls as identity-manager errors. Each constructor passes an error
 * code and a message, optionally with a map of values, straight to the superclass.
 */
package de.solnotor.bpc.core.auth.oidc;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.identityManagement.IdentityManagerException;

import java.util.Map;

public class KeycloakException extends IdentityManagerException {

    public KeycloakException(ErrorCode errorCode, String message, Map<String, Object> values) {
        super(errorCode, message, values);
    }

    public KeycloakException(ErrorCode errorCode, String errorMessageTemplate) {
        super(errorCode, errorMessageTemplate);
    }
}
