/*
 * Identity-manager error for an unknown user, carrying the IM_USER_NOT_FOUND code, a message key
 * and the user name under the key "user".
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;

public class UserNotFoundException extends IdentityManagerException {
    public UserNotFoundException(String userName) {
        super(CoreErrorCode.IM_USER_NOT_FOUND, "CORE_ERROR_IDENTITY_PROVIDER_USER_NOT_FOUND", MapUtil.mapOf("user", userName));
    }
}
