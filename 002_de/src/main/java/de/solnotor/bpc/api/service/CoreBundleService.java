/*
 * Declares request-level checks and lookups for the core bundle: server UUID, master or slave
 * role, maintenance mode, session validity, the user-flow identity provider's in-use flag,
 * callback detection and login redirect, and theme settings. All but
 * isUserFlowIdentityProviderCallback declare ServiceNotFoundException, so callers must handle that
 * case for nearly every call.
 */
package de.solnotor.bpc.api.service;

import de.solnotor.bpc.core.exception.IdentityProviderException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.exception.UserFlowIdentityProviderResponseException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface CoreBundleService
{
    String getServerUUID() throws ServiceNotFoundException;

    /**
     * isMaster and isSlave are separate calls, and nothing in this interface ties one to the
     * negation of the other, so query the one you actually need.
     */
    boolean isMaster() throws ServiceNotFoundException;

    boolean isSlave() throws ServiceNotFoundException;

    boolean isMaintenanceModeEnabled() throws ServiceNotFoundException;

    boolean hasValidUserSession(HttpServletRequest httpRequest) throws ServiceNotFoundException;

    boolean isUserFlowIdentityProviderInUse() throws ServiceNotFoundException, ModuleNotFoundException;

    /**
     * Declares only UserFlowIdentityProviderResponseException, so unlike its neighbours it never
     * reports a missing service through a checked ServiceNotFoundException.
     */
    boolean isUserFlowIdentityProviderCallback(HttpServletRequest httpRequest) throws UserFlowIdentityProviderResponseException;

    String getUserFlowIdentityProviderLoginRedirectUrl(HttpServletRequest httpRequest) throws ServiceNotFoundException, ModuleNotFoundException, IdentityProviderException;

    Map<String, Object> getThemeConfig(HttpServletRequest httpRequest) throws ServiceNotFoundException, ModuleNotFoundException;
}
