/*
 * Core server queries used around HTTP requests: available themes, the server UUID, the master or
 * slave role, and maintenance mode. It also checks for a valid user session and handles the user
 * flow identity provider: whether it is in use, whether a request is its callback, and its login
 * context. Theme settings are resolved per request. Most methods throw ServiceNotFoundException or
 * ModuleNotFoundException when a backing service or module is missing.
 */
package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.auth.UserFlowLoginContext;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.exception.UserFlowIdentityProviderResponseException;
import de.solnotor.bpc.api.response.BpcTheme;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface CoreBundleService {

    List<BpcTheme> getThemeBundles();

    String getServerUUID() throws ServiceNotFoundException;

    boolean isMaster() throws ModuleNotFoundException;

    boolean isSlave() throws ModuleNotFoundException;

    boolean isMaintenanceModeEnabled() throws ServiceNotFoundException;

    boolean hasValidUserSession(HttpServletRequest request) throws ServiceNotFoundException;

    boolean isUserFlowIdentityProviderInUse() throws ServiceNotFoundException, ModuleNotFoundException;

    /**
     * Throws UserFlowIdentityProviderResponseException instead of returning false when the
     * request's provider response cannot be handled.
     */
    boolean isUserFlowIdentityProviderCallback(HttpServletRequest request) throws UserFlowIdentityProviderResponseException;

    UserFlowLoginContext getUserFlowIdentityProviderLoginContext(HttpServletRequest request) throws ServiceNotFoundException, ModuleNotFoundException, IdentityProviderException;

    Map<String, Object> getThemeConfig(HttpServletRequest request) throws ServiceNotFoundException, ModuleNotFoundException;
}
