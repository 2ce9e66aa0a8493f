/*
 * Identity manager error raised when an organisation name cannot be found. It carries the code
 * IM_ORG_NOT_FOUND, a message key and the name under "orgName".
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;

public class OrganisationNotFoundException extends IdentityManagerException {

  public OrganisationNotFoundException(String orgName) {
    super(CoreErrorCode.IM_ORG_NOT_FOUND,
            "CORE_ERROR_IDENTITY_PROVIDER_ORGANISATION_NOT_FOUND",
            MapUtil.mapOf("orgName", orgName));
  }

}
