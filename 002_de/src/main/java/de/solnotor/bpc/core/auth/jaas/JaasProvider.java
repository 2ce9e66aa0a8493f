/*
 * Authenticates users through a JAAS login context, keeps the resulting sessions in an in-memory
 * map keyed by session id, and forwards user, organisation, role, right and password
 * administration to a Karaf BackingEngine. The engine is looked up again on every call by matching
 * the package of the configured login module against the package of each registered
 * BackingEngineFactory service. Engines that implement IdentityManager receive each request
 * directly. Other engines are driven through the plain BackingEngine API,
 * BackingEngineDataConverter or reflection. An optional fallback handler, set after construction,
 * can take over unsupported operations and contributes extra principals at login.
 */
package de.solnotor.bpc.core.auth.jaas;

import de.solnotor.bpc.api.identityManagement.IdentityManager;
import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.auth.ExtBackingEngine;
import de.solnotor.bpc.auth.FrontendBlockerRole;
import de.solnotor.bpc.auth.Organisation;
import de.solnotor.bpc.auth.Right;
import de.solnotor.bpc.auth.RightPrincipal;
import de.solnotor.bpc.auth.Role;
import de.solnotor.bpc.auth.User;
import de.solnotor.bpc.core.auth.UnsupportedIdentityProviderOperationsFallbackHandler;
import de.solnotor.bpc.core.auth.idp.HttpUserSessionRequest;
import de.solnotor.bpc.core.auth.idp.IdentityProvider;
import de.solnotor.bpc.core.auth.idp.IdentityProviderWithUnsupportedOperationsFallbackHandler;
import de.solnotor.bpc.core.auth.idp.UserSessionRequest;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.IdentityProviderException;
import de.solnotor.bpc.core.utils.Generic;
import de.solnotor.bpc.core.utils.MapUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.karaf.jaas.boot.principal.GroupPrincipal;
import org.apache.karaf.jaas.boot.principal.RolePrincipal;
import org.apache.karaf.jaas.modules.BackingEngine;
import org.apache.karaf.jaas.modules.BackingEngineFactory;
import org.apache.karaf.jaas.modules.encryption.EncryptionSupport;
import org.apache.karaf.jaas.modules.properties.PropertiesBackingEngine;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * One instance serves one JAAS configuration entry, named by loginContextId. Its session cache
 * lives only in memory, so a session unknown to this instance is accepted only if an
 * ExtBackingEngine can return it by id in checkSession.
 */
public class JaasProvider implements IdentityProvider, IdentityManager, IdentityProviderWithUnsupportedOperationsFallbackHandler {
    private final static Logger LOG = Logger.getLogger(JaasProvider.class.getName());

    /**
     * Appended to sessionIdNamePrefix in getSessionIdName; with the prefix "BPC" the session id
     * name becomes "BPC_J_S".
     */
    private final static String SESSION_ID_SUFFIX = "_J_S";

    public static final String KARAF = "karaf";

    public static final String INUBIT = "inubit";
    public static final String JDBC = "jdbc";

    /**
     * Used to find the BackingEngineFactory services and to get and release each of them during
     * the engine lookup.
     */
    private final BundleContext bundleContext;

    /**
     * Maps a session id to its session. The synchronized wrapper makes each single get, put or
     * remove thread-safe. Sequences of calls, such as the lookup followed by a removal in
     * checkSession, are not atomic as a whole.
     */
    private final Map<String, UserSession> sessionMap;
    private final String sessionIdNamePrefix;
    /**
     * Not final, because setSessionExpirationInMinutes can change it. It is read only when login
     * builds a JaasSession, so sessions that already exist keep the lifetime they were given.
     */
    private int sessionExpirationInMinutes;

    /**
     * Name of the JAAS application configuration entry. It selects the login modules used by
     * LoginContext and also the entries scanned to find the backing engine.
     */
    private final String loginContextId;

    /**
     * Optional; null means there is no fallback. It is read in login and in the catch blocks of
     * the organisation, role and right queries and of the per-user add and delete methods for
     * these items.
     */
    private UnsupportedIdentityProviderOperationsFallbackHandler unsupportedIdentityProviderOperationsFallbackHandler;

    /**
     * Only stores its arguments. No JAAS configuration or OSGi service is touched until the first
     * call that needs one, so configuration problems surface at that call.
     */
    public JaasProvider(BundleContext bundleContext, String loginContextId, String sessionIdNamePrefix, int sessionExpirationInMinutes) {
        LOG.info("JaasProvider bundleContext=" + bundleContext + ", loginContextId=" + loginContextId + ", sessionIdNamePrefix=" + sessionIdNamePrefix + ", sessionExpirationInMinutes=" + sessionExpirationInMinutes);

        this.bundleContext = bundleContext;
        this.sessionMap = Collections.synchronizedMap(new HashMap<>());
        this.loginContextId = loginContextId;
        this.sessionIdNamePrefix = sessionIdNamePrefix;
        this.sessionExpirationInMinutes = sessionExpirationInMinutes;
    }

    /**
     * Only logs. Cached sessions are neither removed nor destroyed here.
     */
    public void destroy() {
        LOG.info("destroy");
    }

    public String getLoginContextId() {
        return loginContextId;
    }


    public UnsupportedIdentityProviderOperationsFallbackHandler getUnsupportedIdentityProviderOperationsFallbackHandler() {
        return unsupportedIdentityProviderOperationsFallbackHandler;
    }

    /**
     * Each method reads this field when it runs, so setting or replacing the handler affects only
     * later calls.
     */
    public void setUnsupportedIdentityProviderOperationsFallbackHandler(UnsupportedIdentityProviderOperationsFallbackHandler unsupportedIdentityProviderOperationsFallbackHandler) {
        this.unsupportedIdentityProviderOperationsFallbackHandler = unsupportedIdentityProviderOperationsFallbackHandler;
    }

    public void setSessionExpirationInMinutes(int sessionExpirationInMinutes) {
        this.sessionExpirationInMinutes = sessionExpirationInMinutes;
    }

    /**
     * A null session yields null. Otherwise the session's id is passed to the private overload,
     * which decides validity and may return the cached instance stored for that id instead of the
     * object passed in.
     */
    @Override
    public UserSession checkSession(UserSession userSession, long sessionCheckIntervalInSeconds) {
        LOG.log(Level.FINEST, "checkSession userSession=..., sessionCheckIntervalInSeconds=" + sessionCheckIntervalInSeconds);
        if (userSession == null) {
            return null;
        }

        String sessionId = userSession.getSessionId();
        return checkSession(sessionId);
    }

    /**
     * Returns the live session for an id, or null. A cached session is dropped once it has
     * expired; otherwise it is re-validated when the engine is an ExtBackingEngine. An id missing
     * from the cache may be restored from such an engine. Engine errors and unsupported operations
     * are logged at FINEST and leave the current result unchanged, so a cached, unexpired session
     * stays valid when the engine cannot answer.
     */
    private UserSession checkSession(String sessionId) {
        LOG.log(Level.FINEST, "checkSession");
        if (sessionId == null) {
            return null;
        }
        // check session
        UserSession userSession = sessionMap.get(sessionId);
        if (userSession != null) {
            // Milliseconds left until expiry. For example, an expiry of 12:00:00.000 checked at
            // 12:00:00.000 gives 0, which already counts as expired.
            long diff = userSession.getExpirationDate().getTime() - new Date().getTime();
            if (diff <= 0) {
                LOG.log(Level.FINEST, "session expired");
                // Expired sessions are removed here without calling destroy(), unlike in logout.
                sessionMap.remove(sessionId);
                userSession = null;
            } else {
                LOG.log(Level.FINEST, "try to check via BackingEngine");
                try {
                    BackingEngine backingEngine = getBackingEngine();
                    // Only an ExtBackingEngine can veto a session. With any other engine, or with
                    // no engine at all, a cached unexpired session is accepted as it is.
                    if (backingEngine instanceof ExtBackingEngine) {
                        ExtBackingEngine extBackingEngine = (ExtBackingEngine) backingEngine;
                        boolean sessionOk = extBackingEngine.checkSession(sessionId);
                        if (!sessionOk) {
                            LOG.log(Level.INFO, "BackingEngine returned false on session check; Session will be destroyed");
                            // The id leaves the cache, so the next check for it takes the
                            // not-cached branch and asks the engine for the session again.
                            sessionMap.remove(sessionId);
                            userSession = null;
                        } else {
                            LOG.log(Level.FINEST, "session is ok");
                        }
                    } else {
                        LOG.log(Level.FINEST, "didn't find appropriate ExtBackingEngine");
                    }
                } catch (IdentityProviderException ipe) {
                    LOG.log(Level.FINEST, "IdentityProviderException", ipe);
                } catch (UnsupportedOperationException uoe) {
                    LOG.log(Level.FINEST, "session check not supported by BackingEngine");
                }
            }
        } else {
            LOG.log(Level.FINEST, "no session found in cache, check BackingEngine");
            try {
                BackingEngine backingEngine = getBackingEngine();
                if (backingEngine instanceof ExtBackingEngine) {
                    ExtBackingEngine extBackingEngine = (ExtBackingEngine) backingEngine;
                    // A session returned by the engine is cached under the requested id. Later
                    // checks then take the cached branch and honour its expiration date.
                    userSession = extBackingEngine.getSession(sessionId);
                    if (userSession != null) {
                        LOG.log(Level.INFO, "BackingEngine returned an session ; Session will be added");
                        sessionMap.put(sessionId, userSession);
                    } else {
                        LOG.log(Level.FINEST, "no session from BackingEngine");
                    }
                } else {
                    LOG.log(Level.FINEST, "didn't find appropriate ExtBackingEngine");
                }
            } catch (IdentityProviderException ipe) {
                LOG.log(Level.FINEST, "IdentityProviderException", ipe);
            } catch (UnsupportedOperationException uoe) {
                LOG.log(Level.FINEST, "session check not supported by BackingEngine");
            }
        }

        return userSession;
    }

    @Override
    public UserSession login(String tenant, String username, String password) throws IdentityProviderException {
        LOG.log(Level.FINEST, "login");
        BpcCallbackHandler cbh = new BpcCallbackHandler();
        cbh.setPassword(password.toCharArray());
        cbh.setUsername(username);
        cbh.setTenant(tenant);
        return login(cbh);
    }

    @Override
    public UserSession login(BpcCallbackHandler bpcCallbackHandler) throws IdentityProviderException {
        LOG.log(Level.FINEST, "login");
        try {
            // A new LoginContext is created for each attempt. The callback handler supplies the
            // username, password and tenant to the configured modules.
            LoginContext lc = new LoginContext(loginContextId, bpcCallbackHandler);
            // auth
            lc.login();

            // Principals are added after lc.login(), because for a context created without a
            // Subject, getSubject() returns null until a login has succeeded. Organisations become
            // GroupPrincipal, roles become RolePrincipal and rights become RightPrincipal, each
            // named after the item.
            if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
                // Each returned set is iterated directly. A null set from the handler would raise
                // NullPointerException, which the last catch reports as UNEXPECTED.
                Set<Organisation> userOrganisations = unsupportedIdentityProviderOperationsFallbackHandler.getUserOrganisations(bpcCallbackHandler.getUsername());
                for (Organisation userOrganisation : userOrganisations) {
                    lc.getSubject().getPrincipals().add(new GroupPrincipal(userOrganisation.getName()));
                }
                Set<Role> userRoles = unsupportedIdentityProviderOperationsFallbackHandler.getUserRoles(bpcCallbackHandler.getUsername());
                for (Role userRole : userRoles) {
                    lc.getSubject().getPrincipals().add(new RolePrincipal(userRole.getName()));
                }
                Set<Right> userRights = unsupportedIdentityProviderOperationsFallbackHandler.getUserRights(bpcCallbackHandler.getUsername());
                for (Right userRight : userRights) {
                    lc.getSubject().getPrincipals().add(new RightPrincipal(userRight.getName()));
                }
            }
            // Built after the extra principals were added, so the session receives the login
            // context with its complete subject, together with the current backing engine and
            // expiration.
            JaasSession session = new JaasSession(lc, bpcCallbackHandler, getBackingEngine(), sessionExpirationInMinutes);

            // The check runs after authentication but before caching, so no session of a denied
            // user ever enters sessionMap.
            if (session.hasRole(FrontendBlockerRole.NAME)) {
                LOG.warning("Login denied because user has role " + FrontendBlockerRole.NAME);
                throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_ROLE_CHECK_FAILED, "CORE_ERROR_IDENTITY_PROVIDER_LOGIN_FAILED_USER_HAS_ROLE", MapUtil.mapOf("role", FrontendBlockerRole.NAME));
            }
            // Cached under the session's own id. Callers send this id back, for example as the
            // cookie that requestUserSession reads.
            sessionMap.put(session.getSessionId(), session);

            return session;
        } catch (IdentityProviderException ex) {
            throw ex;
        } catch (LoginException ex) {
            LOG.log(Level.SEVERE, "Error login", ex);
            throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_LOGIN_FAILED, "CORE_ERROR_IDENTITY_PROVIDER_LOGIN_FAILED", ex);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Unexpected error login", ex);
            throw new IdentityProviderException(CoreErrorCode.UNEXPECTED, "CORE_ERROR_IDENTITY_PROVIDER_LOGIN_FAILED", ex);
        }
    }

    @Override
    public UserSession updateSession(UserSession oldSession, String newTenant) throws IdentityProviderException {
        LOG.log(Level.FINEST, "updateSession");
        if (!(oldSession instanceof JaasSession)) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_JAAS_SESSION_UPDATE_FAILED");
        }

        JaasSession oldJaasSession = (JaasSession) oldSession;
        BpcCallbackHandler bpcCallbackHandler = oldJaasSession.getBpcCallbackHandler();
        // The tenant is set on the old session's own handler object, so that object holds
        // newTenant from here on, even if the new login fails.
        bpcCallbackHandler.setTenant(newTenant);
        UserSession newSession = login(bpcCallbackHandler);
        // The old id is removed only after the new login has succeeded; if the login throws, the
        // old session stays cached. It is removed without calling destroy().
        sessionMap.remove(oldSession.getSessionId());
        return newSession;
    }

    @Override
    public void logout(String sessionId) {
        LOG.log(Level.FINEST, "logout");
        UserSession session = sessionMap.remove(sessionId);
        if (session != null) {
            session.destroy();
        }
    }

    @Override
    public String getSessionIdName() {
        LOG.log(Level.FINEST, "getSessionIdName");
        return sessionIdNamePrefix.concat(SESSION_ID_SUFFIX);
    }

    @Override
    public boolean canUpdateUserPasswords() throws IdentityProviderException {
        LOG.info("canUpdateUserPasswords");
        BackingEngine backingEngine = getBackingEngine();
        if (backingEngine == null) {
            return false;
        }
        // The properties engine is checked and updated through the private helpers below, so it
        // needs no method check.
        if (backingEngine instanceof PropertiesBackingEngine) {
            return true;
        }

        try {
            boolean checkPasswordMethodExists = backingEngine.getClass().getDeclaredMethod("checkPassword", String.class, String.class) != null;
            boolean updatePasswordMethodExists = backingEngine.getClass().getDeclaredMethod("updatePassword", String.class, String.class) != null;
            return checkPasswordMethodExists && updatePasswordMethodExists;
        } catch (NullPointerException | NoSuchMethodException ex) {
            return false;
        }
    }

    @Override
    public void updateUserPassword(String userName, String oldPassword, String newPassword) throws IdentityProviderException {
        LOG.info("updateUserPassword userName=" + userName + ", oldPassword=..., newPassword=...");
        try {
            BackingEngine backingEngine = getBackingEngine();
            if (backingEngine == null) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_BACKING_ENGINE_MISSING");
            }
            if (backingEngine instanceof PropertiesBackingEngine) {
                PropertiesBackingEngine propertiesBackingEngine = (PropertiesBackingEngine) backingEngine;
                // The old password must match before the new one is written. A mismatch throws
                // AUTHENTICATION_UNAUTHORIZED and nothing is changed.
                if (!checkUserPassword(propertiesBackingEngine, userName, oldPassword)) {
                    throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD_DOES_NOT_MATCH");
                }
                updateUserPassword(propertiesBackingEngine, userName, newPassword);
            } else {
                // A missing method throws NoSuchMethodException, which ends in the generic catch
                // as UNEXPECTED rather than as unsupported. Exceptions thrown inside an invoked
                // method arrive wrapped in InvocationTargetException, so an
                // UnsupportedOperationException from the engine is also reported as UNEXPECTED.
                Method checkPasswordMethod = backingEngine.getClass().getDeclaredMethod("checkPassword", String.class, String.class);
                // The boxed result is compared with false, so a Boolean false rejects the change
                // and true lets it proceed. A null result throws NullPointerException, which is
                // reported as UNEXPECTED.
                if (checkPasswordMethod.invoke(backingEngine, userName, oldPassword).equals(false)) {
                    throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD_DOES_NOT_MATCH");
                }
                Method updatePasswordMethod = backingEngine.getClass().getDeclaredMethod("updatePassword", String.class, String.class);
                updatePasswordMethod.invoke(backingEngine, userName, newPassword);
            }
        } catch (IdentityProviderException ex) {
            throw ex;
        } catch (UnsupportedOperationException ex) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_UNSUPPORTED_OPERATION, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD_UNSUPPORTED");
        } catch (Exception ex) {
            throw new IdentityProviderException(CoreErrorCode.UNEXPECTED, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD", ex);
        }
    }

    @Override
    public UserSession requestUserSession(UserSessionRequest userSessionRequest) throws IdentityProviderException {
        LOG.finest("requestUserSession");
        // Requests of any other type raise IllegalArgumentException, which is not wrapped in
        // IdentityProviderException.
        if (!(userSessionRequest instanceof HttpUserSessionRequest)) {
            throw new IllegalArgumentException("only support HttpUserSessionRequest");
        }
        HttpUserSessionRequest httpUserSessionRequest = (HttpUserSessionRequest) userSessionRequest;
        // check if a session exist
        String sessionId = httpUserSessionRequest.getCookieValue(getSessionIdName());
        // checkSession(null) returns null, so a request without the cookie goes straight to the
        // form login.
        UserSession userSession = checkSession(sessionId);
        if (userSession == null) {
            // try to login
            // search if a username and password is posted
            String username = httpUserSessionRequest.getFormParam("username");
            String password = httpUserSessionRequest.getFormParam("password");
            // Both username and password must be posted. tenantname goes through
            // Generic.getValueOrDefault with an empty-string default.
            if (username != null && password != null) {
                userSession = login(Generic.getValueOrDefault(httpUserSessionRequest.getFormParam("tenantname"), ""), username, password);
            }
        }

        return userSession;
    }


    /*
        Get the specific BackingEngine of the jaas configuration specified by the loginContextId.

        The engine is detected by checking if the loginModule implementation is within the package of the BackingEngine service
      */
    private BackingEngine getBackingEngineOfCurrentLoginModule() throws InvalidSyntaxException {
        LOG.log(Level.FINEST, "getBackingEngineOfCurrentLoginModule");

        // A null result ends the lookup with null. With an empty collection the loops below match
        // nothing and null is returned as well. Callers treat a null engine as a missing backing
        // engine.
        Collection<ServiceReference<BackingEngineFactory>> backingEngineFactoryReferences = bundleContext.getServiceReferences(BackingEngineFactory.class, null);
        if (backingEngineFactoryReferences == null) {
            return null;
        }

        // get configuration
        Configuration config = AccessController.doPrivileged(new PrivilegedAction<Configuration>() {
            @Override
            public Configuration run() {
                return Configuration.getConfiguration();
            }
        });
        // Entries of the configured login context, one per login module, each with its options.
        AppConfigurationEntry[] entries = config.getAppConfigurationEntry(loginContextId);

        // log loginContextId for debugging purpose (to check if correct)
        LOG.log(Level.FINEST, "loginContextId: " + loginContextId);

        // loop through entries
        for (AppConfigurationEntry entry : entries) {
            // get login module class name and extract package name
            String loginModuleClassName = (String) entry.getOptions().get("org.apache.karaf.jaas.module");
            LOG.info("loginModuleClassName = " + loginModuleClassName);
            // A class name without a dot makes lastIndexOf return -1 and substring throw
            // StringIndexOutOfBoundsException. A missing option causes a NullPointerException.
            // getBackingEngine reports both as configuration errors.
            String loginModulePackageName = loginModuleClassName.substring(0, loginModuleClassName.lastIndexOf('.'));
            LOG.info("loginModulePackageName = " + loginModulePackageName);

            // log login module options for debugging purpose
            Map<String, ?> loginModuleOptions = entry.getOptions();
            LOG.info("loginModuleOptions = " + loginModuleOptions);

            // get backing engine factory for this login module package
            for (ServiceReference<BackingEngineFactory> backingEngineFactoryReference : backingEngineFactoryReferences) {
                try {
                    // Every service obtained here is released in finally, also on the matching
                    // path, so the returned engine is handed out after its factory service has
                    // been released.
                    BackingEngineFactory backingEngineFactory = bundleContext.getService(backingEngineFactoryReference);
                    // get package of the BackingEngine and compare it to the login module package
                    String backingEngineFactoryPackageName = backingEngineFactory.getClass().getPackage().getName();
                    LOG.info("backingEngineFactory package = " + backingEngineFactoryPackageName);
                    // Exact package equality is required, so a factory in a subpackage or parent
                    // package does not match.
                    if (backingEngineFactoryPackageName.equals(loginModulePackageName)) {
                        LOG.info("backingEngineFactory = " + backingEngineFactory);
                        return backingEngineFactory.build(loginModuleOptions);
                    }
                } finally {
                    bundleContext.ungetService(backingEngineFactoryReference);
                }
            }
        }

        return null;
    }

    /**
     * Called again by every operation, so each call repeats the service lookup and builds a new
     * engine. All exceptions, including filter syntax errors and runtime errors during the lookup,
     * become IDENTITY_PROVIDER_CONFIG. A null return still means that no factory matched.
     */
    private BackingEngine getBackingEngine() throws IdentityProviderException {
        LOG.log(Level.FINEST, "getBackingEngine");
        try {
            return getBackingEngineOfCurrentLoginModule();
        } catch (Exception ex) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_GET_BACKING_ENGINE", ex);
        }
    }


    @Override
    public User getUser(String userId) throws IdentityManagerException {
        LOG.info("getUser");
        try {
            BackingEngine backingEngine = getBackingEngine();
            if (backingEngine == null) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_BACKING_ENGINE_MISSING");
            }
            if (backingEngine instanceof IdentityManager) {
                return ((IdentityManager) backingEngine).getUser(userId);
            }
            return BackingEngineDataConverter.getUser(backingEngine, userId);
        } catch (IdentityManagerException ex) {
            throw ex;
        } catch (UnsupportedOperationException ex) {
            throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION, "CORE_ERROR_IDENTITY_PROVIDER_GET_USER_UNSUPPORTED");
        } catch (Exception e) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_GET_USER", e);
        }
    }

    @Override
    public List<User> getUsers() throws IdentityManagerException {
        LOG.info("getUsers");
        try {
            BackingEngine backingEngine = getBackingEngine();
            if (backingEngine == null) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_BACKING_ENGINE_MISSING");
            }
            if (backingEngine instanceof IdentityManager) {
                return ((IdentityManager) backingEngine).getUsers();
            }
            return BackingEngineDataConverter.getUsers(backingEngine);
        } catch (IdentityManagerException ex) {
            throw ex;
        } catch (UnsupportedOperationException ex) {
            throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION, "CORE_ERROR_IDENTITY_PROVIDER_GET_USERS_UNSUPPORTED");
        } catch (Exception e) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_GET_USERS", e);
        }
    }

    @Override
    public Set<Organisation> getOrganisations() throws IdentityManagerException {
        LOG.info("getOrganisations");
        try {
            BackingEngine backingEngine = getBackingEngine();
            if (backingEngine == null) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_BACKING_ENGINE_MISSING");
            }
            if (backingEngine instanceof IdentityManager) {
                return ((IdentityManager) backingEngine).getOrganisations();
            }
            return BackingEngineDataConverter.getOrganisations(backingEngine);
        } catch (UnsupportedOperationException | IdentityManagerException ex) {
            if (unsupportedIdentityProviderOperationsFallbackHandler != null && unsupportedIdentityProviderOperationsFallbackHandler.isUnsupportedOperationException(ex)) {
                return unsupportedIdentityProviderOperationsFallbackHandler.getOrganisations();
            }
            if (ex instanceof IdentityManagerException) {
                throw (IdentityManagerException) ex;
            } else {
                throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION, "CORE_ERROR_IDENTITY_PROVIDER_GET_ORGANISATIONS_UNSUPPORTED");
            }
        } catch (Exception e) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_GET_ORGANISATIONS", e);
        }
    }

    @Override
    public Set<Role> getRoles() throws IdentityManagerException {
        LOG.info("getRoles");
        try {
            BackingEngine backingEngine = getBackingEngine();
            if (backingEngine == null) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_BACKING_ENGINE_MISSING");
            }
            if (backingEngine instanceof IdentityManager) {
                return ((IdentityManager) backingEngine).getRoles();
            }
            return BackingEngineDataConverter.getRoles(backingEngine);
        } catch (UnsupportedOperationException | IdentityManagerException ex) {
            if (unsupportedIdentityProviderOperationsFallbackHandler != null && unsupportedIdentityProviderOperationsFallbackHandler.isUnsupportedOperationException(ex)) {
                return unsupportedIdentityProviderOperationsFallbackHandler.getRoles();
            }
            if (ex instanceof IdentityManagerException) {
                throw (IdentityManagerException) ex;
            } else {
                throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION, "CORE_ERROR_IDENTITY_PROVIDER_GET_ROLES_UNSUPPORTED");
            }
        } catch (Exception e) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_GET_ROLES", e);
        }
    }

    @Override
    public Set<Right> getRights() throws IdentityManagerException {
        LOG.info("getRights");
        try {
            BackingEngine backingEngine = getBackingEngine();
            if (backingEngine == null) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_BACKING_ENGINE_MISSING");
            }
            if (backingEngine instanceof IdentityManager) {
                return ((IdentityManager) backingEngine).getRights();
            } else {
                throw new UnsupportedOperationException("Get rights is not supported by this identity provider.");
            }
        } catch (UnsupportedOperationException | IdentityManagerException ex) {
            if (unsupportedIdentityProviderOperationsFallbackHandler != null && unsupportedIdentityProviderOperationsFallbackHandler.isUnsupportedOperationException(ex)) {
                return unsupportedIdentityProviderOperationsFallbackHandler.getRights();
            }
            if (ex instanceof IdentityManagerException) {
                throw (IdentityManagerException) ex;
            } else {
                throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION, "CORE_ERROR_IDENTITY_PROVIDER_GET_RIGHTS_UNSUPPORTED");
            }
        } catch (Exception e) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_GET_RIGHTS", e);
        }
    }

    @Override
    public Set<Organisation> getUserOrganisations(String userId) throws IdentityManagerException {
        LOG.info("getUserOrganisations userId=" + userId);
        try {
            BackingEngine backingEngine = getBackingEngine();
            if (backingEngine == null) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_BACKING_ENGINE_MISSING");
            }
            if (backingEngine instanceof IdentityManager) {
                return ((IdentityManager) backingEngine).getUserOrganisations(userId);
            }
            return BackingEngineDataConverter.getUserOrganisations(backingEngine, userId, true);
        } catch (UnsupportedOperationException | IdentityManagerException ex) {
            if (unsupportedIdentityProviderOperationsFallbackHandler != null && unsupportedIdentityProviderOperationsFallbackHandler.isUnsupportedOperationException(ex)) {
                return unsupportedIdentityProviderOperationsFallbackHandler.getUserOrganisations(userId);
            }
            if (ex instanceof IdentityManagerException) {
                throw (IdentityManagerException) ex;
            } else {
                throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION, "CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ORGANISATIONS_UNSUPPORTED");
            }
        } catch (Exception e) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ORGANISATIONS", e);
        }
    }

    @Override
    public Set<Role> getUserRoles(String userId) throws IdentityManagerException {
        LOG.info("getUserRoles userId=" + userId);
        try {
            BackingEngine backingEngine = getBackingEngine();
            if (backingEngine == null) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_BACKING_ENGINE_MISSING");
            }
            if (backingEngine instanceof IdentityManager) {
                return ((IdentityManager) backingEngine).getUserRoles(userId);
            }
            return BackingEngineDataConverter.getUserRoles(backingEngine, userId, true);
        } catch (UnsupportedOperationException | IdentityManagerException ex) {
            if (unsupportedIdentityProviderOperationsFallbackHandler != null && unsupportedIdentityProviderOperationsFallbackHandler.isUnsupportedOperationException(ex)) {
                return unsupportedIdentityProviderOperationsFallbackHandler.getUserRoles(userId);
            }
            if (ex instanceof IdentityManagerException) {
                throw (IdentityManagerException) ex;
            } else {
                throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION, "CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ROLES_UNSUPPORTED");
            }
        } catch (Exception e) {
            // Unlike the other getters, except getUserRights, the wrapped error carries the user
            // id as a message parameter.
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ROLES", MapUtil.mapOf("user", userId), e);
        }
    }

    @Override
    public Set<Right> getUserRights(String userId) throws IdentityManagerException {
        LOG.info("getUserRights userId=" + userId);
        try {
            BackingEngine backingEngine = getBackingEngine();
            if (backingEngine == null) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_BACKING_ENGINE_MISSING");
            }
            if (backingEngine instanceof IdentityManager) {
                return ((IdentityManager) backingEngine).getUserRights(userId);
            } else {
                throw new UnsupportedOperationException("Get user rights is not supported by this identity provider.");
            }
        } catch (UnsupportedOperationException | IdentityManagerException ex) {
            if (unsupportedIdentityProviderOperationsFallbackHandler != null && unsupportedIdentityProviderOperationsFallbackHandler.isUnsupportedOperationException(ex)) {
                return unsupportedIdentityProviderOperationsFallbackHandler.getUserRights(userId);
            }
            if (ex instanceof IdentityManagerException) {
                throw (IdentityManagerException) ex;
            } else {
                throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION, "CORE_ERROR_IDENTITY_PROVIDER_GET_USER_RIGHTS_UNSUPPORTED");
            }
        } catch (Exception e) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_GET_USER_RIGHTS", MapUtil.mapOf("user", userId), e);
        }
    }

    @Override
    public void addUser(String userId, String userPassword) throws IdentityManagerException {
        LOG.info("addUser userId=" + userId + ", userPassword=...");
        try {
            BackingEngine backingEngine = getBackingEngine();
            if (backingEngine == null) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_BACKING_ENGINE_MISSING");
            }
            if (backingEngine instanceof IdentityManager) {
                ((IdentityManager) backingEngine).addUser(userId, userPassword);
            } else {
                backingEngine.addUser(userId, userPassword);
            }
        } catch (IdentityManagerException ex) {
            throw ex;
        } catch (UnsupportedOperationException ex) {
            throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_UNSUPPORTED");
        } catch (Exception e) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER", e);
        }
    }

    @Override
    public void addUser(User user, String userPassword) throws IdentityManagerException {
        LOG.info("addUser user=" + user + ", userPassword=...");
        try {
            BackingEngine backingEngine = getBackingEngine();
            if (backingEngine == null) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_BACKING_ENGINE_MISSING");
            }
            if (backingEngine instanceof IdentityManager) {
                ((IdentityManager) backingEngine).addUser(user, userPassword);
            } else {
                backingEngine.addUser(user.getId(), userPassword);
            }
        } catch (IdentityManagerException ex) {
            throw ex;
        } catch (UnsupportedOperationException ex) {
            throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_UNSUPPORTED");
        } catch (Exception e) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER", e);
        }
    }

    @Override
    public void addOrganisation(String userId, String orgName) throws IdentityManagerException {
        LOG.info("addOrganisation userId=" + userId + ", orgName=" + orgName);
        try {
            BackingEngine backingEngine = getBackingEngine();
            if (backingEngine == null) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_BACKING_ENGINE_MISSING");
            }
            if (backingEngine instanceof IdentityManager) {
                ((IdentityManager) backingEngine).addOrganisation(userId, orgName);
            } else {
                backingEngine.addGroup(userId, orgName);
            }
        } catch (UnsupportedOperationException | IdentityManagerException ex) {
            if (unsupportedIdentityProviderOperationsFallbackHandler != null && unsupportedIdentityProviderOperationsFallbackHandler.isUnsupportedOperationException(ex)) {
                try {
                    unsupportedIdentityProviderOperationsFallbackHandler.addOrganisation(userId, orgName);
                    // Returning here marks the operation as done by the fallback; the original
                    // exception is dropped.
                    return;
                } catch (Exception e) {
                    throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_TO_ORGANISATION", e);
                }
            }
            if (ex instanceof IdentityManagerException) {
                throw (IdentityManagerException) ex;
            } else {
                throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_TO_ORGANISATION_UNSUPPORTED");
            }
        } catch (Exception e) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_TO_ORGANISATION", e);
        }
    }

    @Override
    public void addRight(String userId, String rightName) throws IdentityManagerException {
        LOG.info("addRight userId=" + userId + ", rightName=" + rightName);
        try {
            BackingEngine backingEngine = getBackingEngine();
            if (backingEngine == null) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_BACKING_ENGINE_MISSING");
            }
            if (backingEngine instanceof IdentityManager) {
                ((IdentityManager) backingEngine).addRight(userId, rightName);
            } else {
                throw new UnsupportedOperationException("Add right to user is not supported by this identity provider.");
            }
        } catch (UnsupportedOperationException | IdentityManagerException ex) {
            if (unsupportedIdentityProviderOperationsFallbackHandler != null && unsupportedIdentityProviderOperationsFallbackHandler.isUnsupportedOperationException(ex)) {
                try {
                    unsupportedIdentityProviderOperationsFallbackHandler.addRight(userId, rightName);
                    return;
                } catch (Exception e) {
                    throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_RIGHT_TO_USER", e);
                }
            }
            if (ex instanceof IdentityManagerException) {
                throw (IdentityManagerException) ex;
            } else {
                throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_RIGHT_TO_USER_UNSUPPORTED");
            }
        } catch (Exception e) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_RIGHT_TO_USER", e);
        }
    }

    @Override
    public void addRole(String userId, String roleName) throws IdentityManagerException {
        LOG.info("addRole userId=" + userId + ", roleName=" + roleName);
        try {
            BackingEngine backingEngine = getBackingEngine();
            if (backingEngine == null) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_BACKING_ENGINE_MISSING");
            }
            if (backingEngine instanceof IdentityManager) {
                ((IdentityManager) backingEngine).addRole(userId, roleName);
            } else {
                backingEngine.addRole(userId, roleName);
            }
        } catch (UnsupportedOperationException | IdentityManagerException ex) {
            if (unsupportedIdentityProviderOperationsFallbackHandler != null && unsupportedIdentityProviderOperationsFallbackHandler.isUnsupportedOperationException(ex)) {
                try {
                    unsupportedIdentityProviderOperationsFallbackHandler.addRole(userId, roleName);
                    return;
                } catch (Exception e) {
                    throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_USER", e);
                }
            }
            if (ex instanceof IdentityManagerException) {
                throw (IdentityManagerException) ex;
            } else {
                throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_USER_UNSUPPORTED");
            }
        } catch (Exception e) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_USER", e);
        }
    }

    @Override
    public void addOrganisationRole(String orgName, String roleName) throws IdentityManagerException {
        LOG.info("addOrganisationRole orgName=" + orgName + ", roleName=" + roleName);
        try {
            BackingEngine backingEngine = getBackingEngine();
            if (backingEngine == null) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_BACKING_ENGINE_MISSING");
            }
            if (backingEngine instanceof IdentityManager) {
                ((IdentityManager) backingEngine).addOrganisationRole(orgName, roleName);
            } else {
                backingEngine.addGroupRole(orgName, roleName);
            }
        } catch (UnsupportedOperationException | IdentityManagerException ex) {
            if (ex instanceof IdentityManagerException) {
                throw (IdentityManagerException) ex;
            } else {
                throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_ORGANISATION_UNSUPPORTED");
            }
        } catch (Exception e) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_ORGANISATION", e);
        }
    }

    @Override
    public void deleteUser(String userId) throws IdentityManagerException {
        LOG.info("deleteUser userId=" + userId);
        try {
            BackingEngine backingEngine = getBackingEngine();
            if (backingEngine == null) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_BACKING_ENGINE_MISSING");
            }
            if (backingEngine instanceof IdentityManager) {
                ((IdentityManager) backingEngine).deleteUser(userId);
            } else {
                backingEngine.deleteUser(userId);
            }
        } catch (IdentityManagerException ex) {
            throw ex;
        } catch (UnsupportedOperationException ex) {
            throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_UNSUPPORTED");
        } catch (Exception e) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER", e);
        }
    }

    @Override
    public void deleteOrganisation(String userId, String orgName) throws IdentityManagerException {
        LOG.info("deleteOrganisation userId=" + userId + ", orgName=" + orgName);
        try {
            BackingEngine backingEngine = getBackingEngine();
            if (backingEngine == null) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_BACKING_ENGINE_MISSING");
            }
            if (backingEngine instanceof IdentityManager) {
                ((IdentityManager) backingEngine).deleteOrganisation(userId, orgName);
            } else {
                backingEngine.deleteGroup(userId, orgName);
            }
        } catch (UnsupportedOperationException | IdentityManagerException ex) {
            if (unsupportedIdentityProviderOperationsFallbackHandler != null && unsupportedIdentityProviderOperationsFallbackHandler.isUnsupportedOperationException(ex)) {
                try {
                    unsupportedIdentityProviderOperationsFallbackHandler.deleteOrganisation(userId, orgName);
                    return;
                } catch (Exception e) {
                    throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_FROM_ORGANISATION", e);
                }
            }
            if (ex instanceof IdentityManagerException) {
                throw (IdentityManagerException) ex;
            } else {
                throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_FROM_ORGANISATION_UNSUPPORTED");
            }
        } catch (Exception e) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_FROM_ORGANISATION", e);
        }
    }

    @Override
    public void deleteRole(String userId, String roleName) throws IdentityManagerException {
        LOG.info("deleteRole userId=" + userId + ", roleName=" + roleName);
        try {
            BackingEngine backingEngine = getBackingEngine();
            if (backingEngine == null) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_BACKING_ENGINE_MISSING");
            }
            if (backingEngine instanceof IdentityManager) {
                ((IdentityManager) backingEngine).deleteRole(userId, roleName);
            } else {
                backingEngine.deleteRole(userId, roleName);
            }
        } catch (UnsupportedOperationException | IdentityManagerException ex) {
            if (unsupportedIdentityProviderOperationsFallbackHandler != null && unsupportedIdentityProviderOperationsFallbackHandler.isUnsupportedOperationException(ex)) {
                try {
                    unsupportedIdentityProviderOperationsFallbackHandler.deleteRole(userId, roleName);
                    return;
                } catch (Exception e) {
                    throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_USER", e);
                }
            }
            if (ex instanceof IdentityManagerException) {
                throw (IdentityManagerException) ex;
            } else {
                throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_USER_UNSUPPORTED");
            }
        } catch (Exception e) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_USER", e);
        }
    }

    @Override
    public void deleteOrganisationRole(String orgName, String roleName) throws IdentityManagerException {
        LOG.info("deleteOrganisationRole orgName=" + orgName + ", roleName=" + roleName);
        try {
            BackingEngine backingEngine = getBackingEngine();
            if (backingEngine == null) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_BACKING_ENGINE_MISSING");
            }
            if (backingEngine instanceof IdentityManager) {
                ((IdentityManager) backingEngine).deleteOrganisationRole(orgName, roleName);
            } else {
                backingEngine.deleteGroupRole(orgName, roleName);
            }
        } catch (UnsupportedOperationException | IdentityManagerException ex) {
            if (ex instanceof IdentityManagerException) {
                throw (IdentityManagerException) ex;
            } else {
                throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_ORGANISATION_UNSUPPORTED");
            }
        } catch (Exception e) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_ORGANISATION", e);
        }
    }

    @Override
    public void deleteRight(String userId, String rightName) throws IdentityManagerException {
        LOG.info("deleteRight userId=" + userId + ", rightName=" + rightName);
        try {
            BackingEngine backingEngine = getBackingEngine();
            if (backingEngine == null) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_BACKING_ENGINE_MISSING");
            }
            if (backingEngine instanceof IdentityManager) {
                ((IdentityManager) backingEngine).deleteRight(userId, rightName);
            } else {
                throw new UnsupportedOperationException("Deleting a user right is not supported by this identity provider.");
            }
        } catch (UnsupportedOperationException | IdentityManagerException ex) {
            if (unsupportedIdentityProviderOperationsFallbackHandler != null && unsupportedIdentityProviderOperationsFallbackHandler.isUnsupportedOperationException(ex)) {
                try {
                    unsupportedIdentityProviderOperationsFallbackHandler.deleteRight(userId, rightName);
                    return;
                } catch (Exception e) {
                    throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_RIGHT_FROM_USER", e);
                }
            }
            if (ex instanceof IdentityManagerException) {
                throw (IdentityManagerException) ex;
            } else {
                throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_RIGHT_FROM_USER_UNSUPPORTED");
            }
        } catch (Exception e) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_RIGHT_FROM_USER", e);
        }
    }

    @Override
    public void updateUser(User user) throws IdentityManagerException {
        LOG.info("updateUser user=" + user);
        try {
            BackingEngine backingEngine = getBackingEngine();
            if (backingEngine == null) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_BACKING_ENGINE_MISSING");
            }
            if (backingEngine instanceof IdentityManager) {
                ((IdentityManager) backingEngine).updateUser(user);
            } else {
                throw new UnsupportedOperationException("Updating a user is not supported by this identity provider.");
            }
        } catch (IdentityManagerException ex) {
            throw ex;
        } catch (UnsupportedOperationException ex) {
            throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_UNSUPPORTED");
        } catch (Exception e) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER", e);
        }
    }

    @Override
    public void updateUserPassword(String userId, String userPassword) throws IdentityManagerException {
        LOG.info("updateUserPassword userId=" + userId + ", userPassword=...");
        try {
            BackingEngine backingEngine = getBackingEngine();
            if (backingEngine == null) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_BACKING_ENGINE_MISSING");
            }
            if (backingEngine instanceof IdentityManager) {
                ((IdentityManager) backingEngine).updateUserPassword(userId, userPassword);
            } else if (backingEngine instanceof PropertiesBackingEngine) {
                updateUserPassword((PropertiesBackingEngine) backingEngine, userId, userPassword);
            } else {
                throw new UnsupportedOperationException("Updating a user password is not supported by this identity provider.");
            }
        } catch (IdentityManagerException ex) {
            throw ex;
        } catch (UnsupportedOperationException ex) {
            throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD_UNSUPPORTED");
        } catch (Exception e) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD", e);
        }
    }

    /**
     * Performs no check of its own. Callers decide whether the old password must be verified
     * first, as the three-argument updateUserPassword does.
     */
    private void updateUserPassword(PropertiesBackingEngine propertiesBackingEngine, String userName, String password) {
        LOG.info("updateUserPassword propertiesBackingEngine=..., userName=" + userName + ", password=...");

        // use the default addUser function of this backing engine
        propertiesBackingEngine.addUser(userName, password);
    }

    @Override
    public boolean checkUserPassword(String userId, String userPassword) throws IdentityManagerException {
        LOG.info("checkUserPassword userId=" + userId + ", userPassword=...");
        try {
            BackingEngine backingEngine = getBackingEngine();
            if (backingEngine == null) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_BACKING_ENGINE_MISSING");
            }
            if (backingEngine instanceof IdentityManager) {
                return ((IdentityManager) backingEngine).checkUserPassword(userId, userPassword);
            } else if (backingEngine instanceof PropertiesBackingEngine) {
                return checkUserPassword((PropertiesBackingEngine) backingEngine, userId, userPassword);
            } else {
                throw new UnsupportedOperationException("Checking the user password is not supported by this identity provider.");
            }
        } catch (IdentityManagerException ex) {
            throw ex;
        } catch (UnsupportedOperationException ex) {
            throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION, "CORE_ERROR_IDENTITY_PROVIDER_CHECK_USER_PASSWORD_UNSUPPORTED");
        } catch (Exception e) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_CHECK_USER_PASSWORD", e);
        }
    }

    /*
        Compares the encrypted password with the one stored for the user; the private fields of the
        PropertiesBackingEngine are read via reflection.
     */
    private boolean checkUserPassword(PropertiesBackingEngine propertiesBackingEngine, String userName, String passwordToCheck) throws NoSuchFieldException, IllegalAccessException {
        LOG.info("checkUserPassword propertiesBackingEngine=..., userName=" + userName + ", password=...");

        // The fields are looked up on PropertiesBackingEngine itself by the names
        // encryptionSupport and users. If they are not found, NoSuchFieldException propagates to
        // the public caller.
        Field privateEncryptionSupportField = PropertiesBackingEngine.class.getDeclaredField("encryptionSupport");
        privateEncryptionSupportField.setAccessible(true);
        EncryptionSupport encryptionSupport = (EncryptionSupport) privateEncryptionSupportField.get(propertiesBackingEngine);

        // The candidate is encrypted with the engine's own settings, so it can be compared with
        // the stored value as text.
        String encPasswordToCheck = encryptionSupport.encrypt(passwordToCheck);

        Field privatePropertiesField = PropertiesBackingEngine.class.getDeclaredField("users");
        privatePropertiesField.setAccessible(true);
        Object usersObject = privatePropertiesField.get(propertiesBackingEngine);

        // The map is keyed by user name. An unknown user gives null, and the method then returns
        // false.
        @SuppressWarnings("unchecked")
        String userInfos = ((Map<String, String>) usersObject).get(userName);
        if (userInfos != null) {
            // The code treats the first comma-separated element of the stored entry as the
            // password, so an entry "pw,admin,viewer" yields "pw". The remaining elements are
            // ignored here.
            String[] infos = userInfos.split(",");
            String encCurrentPassword = infos[0];
            return encPasswordToCheck.equals(encCurrentPassword);
        }

        return false;
    }
}
