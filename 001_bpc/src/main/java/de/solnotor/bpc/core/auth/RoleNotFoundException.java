/*
 * Identity manager error raised when a role name cannot be found. It carries the code
 * IM_ROLE_NOT_FOUND, a message key and the name under "roleName".
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;

public class RoleNotFoundException extends IdentityManagerException {

  public RoleNotFoundException(String roleName) {
    super(CoreErrorCode.IM_ROLE_NOT_FOUND,
            "CORE_ERROR_IDENTITY_PROVIDER_ROLE_NOT_FOUND",
            MapUtil.mapOf("roleName", roleName));
  }

}
