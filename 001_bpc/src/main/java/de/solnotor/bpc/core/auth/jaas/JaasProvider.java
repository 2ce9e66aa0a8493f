/*
 * Authenticates users through a JAAS login context and administers accounts through the Karaf
 * backing engine that belongs to the configured login module. Sessions created by login live in a
 * synchronized map keyed by session id; checkSession expires them by date and, when the engine is
 * an ExtBackingEngine, confirms or restores them there. Each identity-management call first
 * resolves the backing engine afresh from the OSGi service registry and the JAAS Configuration. It
 * then delegates either to the engine's own IdentityManager implementation or to the generic
 * BackingEngine API and BackingEngineDataConverter. An optional fallback handler takes over most
 * organisation, role and right operations when it classifies a failure as unsupported, and it adds
 * extra principals to the subject at login.
 */
package de.solnotor.bpc.core.auth.jaas;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.User;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.auth.idp.UserSessionRequest;
import de.solnotor.bpc.api.auth.jaas.BpcCallbackHandler;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.api.identityManagement.IdentityManager;
import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.api.identityManagement.IdentityManagerUnsupportedOperationException;
import de.solnotor.bpc.core.auth.UnsupportedIdentityProviderOperationsFallbackHandler;
import de.solnotor.bpc.core.auth.idp.HttpUserSessionRequest;
import de.solnotor.bpc.core.auth.idp.IdentityProviderWithUnsupportedOperationsFallbackHandler;
import de.solnotor.bpc.core.auth.jaas.inubit.InubitUserSession;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.Generic;
import de.solnotor.bpc.util.MapUtil;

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
 * Acts as identity provider (login, session lookup, password change) and identity manager (user,
 * organisation, role and right administration) at the same time; the fallback-handler interface
 * lets a caller attach the handler after construction instead of through the constructor.
 */
public class JaasProvider implements IdentityProvider, IdentityManager, IdentityProviderWithUnsupportedOperationsFallbackHandler {

    private final static Logger LOG = Logger.getLogger(JaasProvider.class.getName());

    public static final String KARAF = "karaf";
    public static final String INUBIT = "inubit";
    public static final String JDBC = "jdbc";

    private final BundleContext bundleContext;
    /**
     * Wrapped with Collections.synchronizedMap, so each single get, put or remove from concurrent
     * requests is atomic, but a sequence of them, such as the get followed by remove in
     * checkSession, is not one atomic step.
     */
    private final Map<String, UserSession> sessionMap;
    /**
     * Passed by value to each new JaasSession in login, so changing it through the setter affects
     * only sessions created afterwards, including those created by updateSession.
     */
    private int sessionExpirationInMinutes;
    /**
     * Used twice: to create the LoginContext in login and to read the AppConfigurationEntry list
     * from which the backing engine is chosen, so both lookups refer to the same configured JAAS
     * realm.
     */
    private final String loginContextId;
    /**
     * Optional; while it is null, every fallback branch is skipped and login adds no extra
     * principals to the subject.
     */
    private UnsupportedIdentityProviderOperationsFallbackHandler unsupportedIdentityProviderOperationsFallbackHandler;

    /**
     * The session map starts empty and is filled only by login, updateSession and sessions
     * restored in checkSession.
     */
    public JaasProvider(BundleContext bundleContext, String loginContextId, int sessionExpirationInMinutes) {
        LOG.info("JaasProvider bundleContext=" + bundleContext + ", loginContextId=" + loginContextId + ", sessionExpirationInMinutes=" + sessionExpirationInMinutes);
        this.bundleContext = bundleContext;
        this.sessionMap = Collections.synchronizedMap(new HashMap<>());
        this.loginContextId = loginContextId;
        this.sessionExpirationInMinutes = sessionExpirationInMinutes;
    }

    @Override
    public void destroy() {
        LOG.info("destroy");
    }

    public String getLoginContextId() {
        return loginContextId;
    }

    @Override
    public UnsupportedIdentityProviderOperationsFallbackHandler getUnsupportedIdentityProviderOperationsFallbackHandler() {
        return unsupportedIdentityProviderOperationsFallbackHandler;
    }

    @Override
    public void setUnsupportedIdentityProviderOperationsFallbackHandler(UnsupportedIdentityProviderOperationsFallbackHandler unsupportedIdentityProviderOperationsFallbackHandler) {
        this.unsupportedIdentityProviderOperationsFallbackHandler = unsupportedIdentityProviderOperationsFallbackHandler;
    }

    public void setSessionExpirationInMinutes(int sessionExpirationInMinutes) {
        this.sessionExpirationInMinutes = sessionExpirationInMinutes;
    }

    @Override
    public boolean isOwner(UserSession userSession) {
        // Claims both JaasSession and InubitUserSession instances, so any caller that routes
        // sessions by owner sends Inubit sessions here as well; any other type, and null, gives
        // false.
        return (userSession instanceof JaasSession) || (userSession instanceof InubitUserSession);
    }

    @Override
    public UserSession checkSession(UserSession userSession, long sessionCheckIntervalInSeconds) {
        LOG.log(Level.FINEST, "checkSession userSession=..., sessionCheckIntervalInSeconds=" + sessionCheckIntervalInSeconds);

        if (userSession == null) {
            return null;
        }
        final String sessionId = userSession.getSessionId();

        return checkSession(sessionId);
    }

    /**
     * Returns the cached session while it has not expired and the backing engine does not reject
     * it, or a session restored from an ExtBackingEngine when the cache has none, and null
     * otherwise. Engine lookup errors and unsupported checks are logged at FINEST and swallowed,
     * so the result decided so far still stands.
     */
    private UserSession checkSession(String sessionId) {
        LOG.log(Level.FINEST, "checkSession");

        if (sessionId == null) {
            return null;
        }

        UserSession userSession = sessionMap.get(sessionId);

        if (userSession != null) {

            // Remaining lifetime in milliseconds; for example an expiry of 10:00:00.000 checked at
            // 10:00:00.000 gives 0, which already counts as expired in the test below, while a
            // check one millisecond earlier gives 1 and keeps the session.
            long diff = userSession.getExpirationDate().getTime() - (new Date()).getTime();

            if (diff <= 0) {
                LOG.log(Level.FINEST, "session expired");
                sessionMap.remove(sessionId);
                userSession = null;

            } else {
                LOG.log(Level.FINEST, "try to check via BackingEngine");
                try {
                    BackingEngine backingEngine = getBackingEngine();
                    // Only an ExtBackingEngine can confirm a session; with a plain engine, or with
                    // no engine at all since null is never an instance, an unexpired cached
                    // session is accepted as it is.
                    if (backingEngine instanceof ExtBackingEngine) {

                        boolean sessionOk = ((ExtBackingEngine) backingEngine).checkSession(sessionId);

                        // A rejection evicts the entry, so the next lookup for the same id takes
                        // the cache-miss branch and asks the engine to restore it through
                        // getSession.
                        if (!sessionOk) {
                            LOG.log(Level.INFO, "BackingEngine returned false on session check; Session will be destroyed");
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

                    // Restores a session this instance does not hold; it is cached here without
                    // checking its expiration date, and the date check applies from the next
                    // checkSession call on.
                    userSession = ((ExtBackingEngine) backingEngine).getSession(sessionId);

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
    public UserSession login(final String tenant, final String username, final String password) throws IdentityProviderException {
        LOG.log(Level.FINEST, "login");

        // toCharArray throws NullPointerException for a null password before the try block of the
        // other login overload is entered, so that failure is not wrapped into
        // IdentityProviderException.
        BpcCallbackHandler cbh = new BpcCallbackHandlerImpl();
        cbh.setPassword(password.toCharArray());
        cbh.setUsername(username);
        cbh.setTenant(tenant);

        return login(cbh);
    }

    @Override
    public UserSession login(BpcCallbackHandler bpcCallbackHandler) throws IdentityProviderException {
        LOG.log(Level.FINEST, "login");

        try {
            // LoginContext resolves loginContextId against the JAAS Configuration and drives the
            // configured login modules, which read tenant, user name and password through the
            // handler; a rejected login raises LoginException.
            LoginContext lc = new LoginContext(loginContextId, bpcCallbackHandler);
            lc.login();

            // Principals from the fallback handler are added only after lc.login() succeeded,
            // extending an authenticated subject: each organisation becomes a GroupPrincipal, each
            // role a RolePrincipal and each right a RightPrincipal carrying its name. The returned
            // sets are iterated directly, so a null set ends in the generic catch as UNEXPECTED.
            if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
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
            // The session is built after the extra principals have been added to the subject;
            // getBackingEngine can fail here with IdentityProviderException, which the first catch
            // passes on unchanged.
            JaasSession session = new JaasSession(lc, bpcCallbackHandler, getBackingEngine(), sessionExpirationInMinutes);

            // Users holding role bpcNoFrontend are rejected even though authentication succeeded;
            // the throw happens before the put, so the new session is never stored in sessionMap.
            if (session.hasRole("bpcNoFrontend")) {
                LOG.warning("Login denied because user has role bpcNoFrontend");
                throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_ROLE_CHECK_FAILED, "CORE_ERROR_IDENTITY_PROVIDER_LOGIN_FAILED_USER_HAS_ROLE", MapUtil.mapOf("role", "bpcNoFrontend"));
            }

            sessionMap.put(session.getSessionId(), session);
            return session;

        } catch (IdentityProviderException ex) {
            throw ex;

        } catch (LoginException ex) {
            LOG.log(Level.SEVERE, "Error login", ex);
            throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_LOGIN_FAILED, "CORE_ERROR_IDENTITY_PROVIDER_LOGIN_FAILED", ex);
        } catch (Exception ex) {
            // Anything else, such as a runtime exception from the fallback handler or from
            // constructing the JaasSession, is logged and wrapped as UNEXPECTED.
            LOG.log(Level.SEVERE, "Unexpected error login", ex);
            throw new IdentityProviderException(CoreErrorCode.UNEXPECTED, "CORE_ERROR_IDENTITY_PROVIDER_LOGIN_FAILED", ex);
        }
    }

    /**
     *
     * Update session
     *
     * @param newTenant the new tenant name
     * @return The new UserSession
     * @throws IdentityProviderException
     */
    @Override
    public UserSession updateSession(UserSession oldSession, String newTenant) throws IdentityProviderException {
        LOG.log(Level.FINEST, "updateSession");

        // Only a JaasSession carries the callback handler with the credentials needed for a second
        // login, so every other session type, including InubitUserSession which isOwner accepts,
        // is refused here with IDENTITY_PROVIDER_CONFIG.
        if (!(oldSession instanceof JaasSession)) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_JAAS_SESSION_UPDATE_FAILED");
        }

        JaasSession oldJaasSession = (JaasSession) oldSession;
        if (oldJaasSession.getBpcCallbackHandler() == null) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_JAAS_SESSION_UPDATE_FAILED");
        }

        BpcCallbackHandler bpcCallbackHandler = oldJaasSession.getBpcCallbackHandler();
        // The new tenant is set on the handler taken from the old session, and the same user name
        // and password are replayed in a full JAAS login, including the fallback principals and
        // the bpcNoFrontend check.
        bpcCallbackHandler.setTenant(newTenant);

        UserSession newSession = login(bpcCallbackHandler);

        // The old entry is removed only after the new login succeeded; if login throws, the old
        // session stays cached and valid. It is removed without calling destroy, unlike in logout.
        sessionMap.remove(oldSession.getSessionId());

        return newSession;
    }

    @Override
    public void logout(String sessionId) {
        LOG.log(Level.FINEST, "logout");

        // An unknown id leaves the map unchanged and does nothing more; a known session is first
        // removed, so concurrent lookups stop finding it, and then destroyed.
        UserSession session = sessionMap.remove(sessionId);
        if (session != null) {
            session.destroy();
        }
    }

    @Override
    public boolean canUpdateUserPasswords() throws IdentityProviderException {
        LOG.info("canUpdateUserPasswords");
        BackingEngine backingEngine = getBackingEngine();

        if (backingEngine == null) {
            return false;
        }

        if (backingEngine instanceof PropertiesBackingEngine) {
            return true;
        }

        try {
            // getDeclaredMethod signals absence by throwing NoSuchMethodException rather than
            // returning null, so the catch decides the false case; methods inherited from a
            // superclass are not found by it.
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
                if (!checkUserPassword(propertiesBackingEngine, userName, oldPassword)) {
                    throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD_DOES_NOT_MATCH");
                }

                updateUserPassword(propertiesBackingEngine, userName, newPassword);

            } else {
                Method checkPasswordMethod = backingEngine.getClass().getDeclaredMethod("checkPassword", String.class, String.class);
                // The result is compared with Boolean.FALSE, so only an explicit false rejects the
                // old password; an exception thrown inside checkPassword arrives as
                // InvocationTargetException and ends in the last catch as UNEXPECTED.
                if (checkPasswordMethod.invoke(backingEngine, userName, oldPassword).equals(Boolean.FALSE)) {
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
        if (!(userSessionRequest instanceof HttpUserSessionRequest)) {
            // Other request types are refused with IllegalArgumentException rather than
            // IdentityProviderException, so callers that catch only the declared checked exception
            // do not see this failure.
            throw new IllegalArgumentException("only support HttpUserSessionRequest");
        }
        HttpUserSessionRequest httpUserSessionRequest = (HttpUserSessionRequest) userSessionRequest;
        String sessionId = httpUserSessionRequest.getCookieValue("BPC_J_S");

        // A request without the cookie gives a null id, which checkSession answers with null, so
        // control falls through to the form-login attempt.
        UserSession userSession = checkSession(sessionId);

        if (userSession == null) {
            String username = httpUserSessionRequest.getFormParam("username");
            String password = httpUserSessionRequest.getFormParam("password");
            // Both username and password must be present; if either is missing no login is tried
            // and the method returns null instead of throwing.
            if (username != null && password != null) {
                userSession = this.login(Generic.getValueOrDefault(httpUserSessionRequest.getFormParam("tenantname"), ""), username, password);
            }
        }
        return userSession;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private BackingEngine getBackingEngineOfCurrentLoginModule() throws InvalidSyntaxException {
        LOG.log(Level.FINEST, "getBackingEngineOfCurrentLoginModule");

        Collection<ServiceReference<BackingEngineFactory>> backingEngineFactoryReferences
                = bundleContext.getServiceReferences(BackingEngineFactory.class, null);

        // A null result ends the search with null; an empty collection instead skips the inner
        // loop for every entry and reaches the final return null.
        if (backingEngineFactoryReferences == null) {
            return null;
        }

        // Configuration.getConfiguration runs in a privileged block so that an installed security
        // manager checks only this code's permissions, not those of every caller on the stack.
        Configuration config = AccessController.doPrivileged(new PrivilegedAction<Configuration>() {
            @Override
            public Configuration run() {
                return Configuration.getConfiguration();
            }
        });

        // entries is iterated without a null check; getAppConfigurationEntry returns null for an
        // unknown name, and the resulting NullPointerException leaves through getBackingEngine as
        // IDENTITY_PROVIDER_CONFIG.
        AppConfigurationEntry[] entries = config.getAppConfigurationEntry(loginContextId);

        LOG.log(Level.FINEST, "loginContextId: " + loginContextId);
        for (AppConfigurationEntry entry : entries) {
            // An entry without this option gives a null class name, and a class name without a dot
            // makes lastIndexOf return -1 so that substring throws; both failures also surface as
            // IDENTITY_PROVIDER_CONFIG.
            String loginModuleClassName = (String) entry.getOptions().get("org.apache.karaf.jaas.module");
            LOG.info("loginModuleClassName = " + loginModuleClassName);
            String loginModulePackageName = loginModuleClassName.substring(0, loginModuleClassName.lastIndexOf('.'));
            LOG.info("loginModulePackageName = " + loginModulePackageName);
            Map loginModuleOptions = entry.getOptions();
            LOG.info("loginModuleOptions = " + loginModuleOptions);

            for (ServiceReference<BackingEngineFactory> backingEngineFactoryReference : backingEngineFactoryReferences) {
                try {
                    // The finally block ungets each service obtained here, both when the factory
                    // is skipped by continue and after build on the matching path, keeping the
                    // service use counts balanced.
                    BackingEngineFactory backingEngineFactory = bundleContext.getService(backingEngineFactoryReference);
                    String backingEngineFactoryPackageName = backingEngineFactory.getClass().getPackage().getName();
                    LOG.info("backingEngineFactory package = " + backingEngineFactoryPackageName);
                    if (!backingEngineFactoryPackageName.equals(loginModulePackageName)) {
                        continue;
                    }
                    LOG.info("backingEngineFactory = " + backingEngineFactory);
                    return backingEngineFactory.build(loginModuleOptions);

                } finally {
                    bundleContext.ungetService(backingEngineFactoryReference);
                }
            }
        }

        return null;
    }

    /**
     * Called anew by almost every operation, so each call builds a fresh engine and picks up
     * configuration or registry changes. Every failure of the lookup, including runtime
     * exceptions, becomes IdentityProviderException with IDENTITY_PROVIDER_CONFIG, while a null
     * engine is returned for the caller to handle.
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
            } else {
                return BackingEngineDataConverter.getUser(backingEngine, userId);
            }
        } catch (IdentityManagerException ex) {
            throw ex;
        } catch (UnsupportedOperationException ex) {
            throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USER_UNSUPPORTED");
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
            } else {
                return BackingEngineDataConverter.getUsers(backingEngine);
            }
        } catch (IdentityManagerException ex) {
            throw ex;
        } catch (UnsupportedOperationException ex) {
            throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USERS_UNSUPPORTED");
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
            } else {
                return BackingEngineDataConverter.getOrganisations(backingEngine);
            }

        } catch (UnsupportedOperationException | IdentityManagerException ex) {
            if (this.unsupportedIdentityProviderOperationsFallbackHandler != null && this.unsupportedIdentityProviderOperationsFallbackHandler.isUnsupportedOperationException(ex)) {
                return unsupportedIdentityProviderOperationsFallbackHandler.getOrganisations();
            } else {
                if (ex instanceof IdentityManagerException) {
                    throw ex;
                } else {
                    throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_ORGANISATIONS_UNSUPPORTED");
                }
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
            } else {
                return BackingEngineDataConverter.getRoles(backingEngine);
            }

        } catch (UnsupportedOperationException | IdentityManagerException ex) {
            if (this.unsupportedIdentityProviderOperationsFallbackHandler != null && this.unsupportedIdentityProviderOperationsFallbackHandler.isUnsupportedOperationException(ex)) {
                return unsupportedIdentityProviderOperationsFallbackHandler.getRoles();
            } else {
                if (ex instanceof IdentityManagerException) {
                    throw ex;
                } else {
                    throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_ROLES_UNSUPPORTED");
                }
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
            if (this.unsupportedIdentityProviderOperationsFallbackHandler != null && this.unsupportedIdentityProviderOperationsFallbackHandler.isUnsupportedOperationException(ex)) {
                return unsupportedIdentityProviderOperationsFallbackHandler.getRights();
            } else {
                if (ex instanceof IdentityManagerException) {
                    throw ex;
                } else {
                    throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_RIGHTS_UNSUPPORTED");
                }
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
            } else {
                return BackingEngineDataConverter.getUserOrganisations(backingEngine, userId, true);
            }

        } catch (UnsupportedOperationException | IdentityManagerException ex) {
            if (this.unsupportedIdentityProviderOperationsFallbackHandler != null && this.unsupportedIdentityProviderOperationsFallbackHandler.isUnsupportedOperationException(ex)) {
                return unsupportedIdentityProviderOperationsFallbackHandler.getUserOrganisations(userId);
            } else {
                if (ex instanceof IdentityManagerException) {
                    throw ex;
                } else {
                    throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ORGANISATIONS_UNSUPPORTED");
                }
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
            } else {
                return BackingEngineDataConverter.getUserRoles(backingEngine, userId, true);
            }

        } catch (UnsupportedOperationException | IdentityManagerException ex) {
            if (this.unsupportedIdentityProviderOperationsFallbackHandler != null && this.unsupportedIdentityProviderOperationsFallbackHandler.isUnsupportedOperationException(ex)) {
                return unsupportedIdentityProviderOperationsFallbackHandler.getUserRoles(userId);
            } else {
                if (ex instanceof IdentityManagerException) {
                    throw ex;
                } else {
                    throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ROLES_UNSUPPORTED");
                }
            }
        } catch (Exception e) {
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
            if (this.unsupportedIdentityProviderOperationsFallbackHandler != null && this.unsupportedIdentityProviderOperationsFallbackHandler.isUnsupportedOperationException(ex)) {
                return unsupportedIdentityProviderOperationsFallbackHandler.getUserRights(userId);
            } else {
                if (ex instanceof IdentityManagerException) {
                    throw ex;
                } else {
                    throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USER_RIGHTS_UNSUPPORTED");
                }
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
            throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_UNSUPPORTED");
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
            throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_UNSUPPORTED");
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
            if (this.unsupportedIdentityProviderOperationsFallbackHandler != null && this.unsupportedIdentityProviderOperationsFallbackHandler.isUnsupportedOperationException(ex)) {
                try {
                    unsupportedIdentityProviderOperationsFallbackHandler.addOrganisation(userId, orgName);
                } catch (Exception e) {
                    throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_TO_ORGANISATION", e);
                }
            } else {
                if (ex instanceof IdentityManagerException) {
                    throw ex;
                } else {
                    throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_TO_ORGANISATION_UNSUPPORTED");
                }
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
            if (this.unsupportedIdentityProviderOperationsFallbackHandler != null && this.unsupportedIdentityProviderOperationsFallbackHandler.isUnsupportedOperationException(ex)) {
                try {
                    unsupportedIdentityProviderOperationsFallbackHandler.addRight(userId, rightName);
                } catch (Exception e) {
                    throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_RIGHT_TO_USER", e);
                }
            } else {
                if (ex instanceof IdentityManagerException) {
                    throw ex;
                } else {
                    throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_RIGHT_TO_USER_UNSUPPORTED");
                }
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
            if (this.unsupportedIdentityProviderOperationsFallbackHandler != null && this.unsupportedIdentityProviderOperationsFallbackHandler.isUnsupportedOperationException(ex)) {
                try {
                    unsupportedIdentityProviderOperationsFallbackHandler.addRole(userId, roleName);
                } catch (Exception e) {
                    throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_USER", e);
                }
            } else {
                if (ex instanceof IdentityManagerException) {
                    throw ex;
                } else {
                    throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_USER_UNSUPPORTED");
                }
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
                throw ex;
            } else {
                throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_ORGANISATION_UNSUPPORTED");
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
            throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_UNSUPPORTED");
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
            if (this.unsupportedIdentityProviderOperationsFallbackHandler != null && this.unsupportedIdentityProviderOperationsFallbackHandler.isUnsupportedOperationException(ex)) {
                try {
                    unsupportedIdentityProviderOperationsFallbackHandler.deleteOrganisation(userId, orgName);
                } catch (Exception e) {
                    throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_FROM_ORGANISATION", e);
                }
            } else {
                if (ex instanceof IdentityManagerException) {
                    throw ex;
                } else {
                    throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_FROM_ORGANISATION_UNSUPPORTED");
                }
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
            if (this.unsupportedIdentityProviderOperationsFallbackHandler != null && this.unsupportedIdentityProviderOperationsFallbackHandler.isUnsupportedOperationException(ex)) {
                try {
                    unsupportedIdentityProviderOperationsFallbackHandler.deleteRole(userId, roleName);
                } catch (Exception e) {
                    throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_USER", e);
                }
            } else {
                if (ex instanceof IdentityManagerException) {
                    throw ex;
                } else {
                    throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_USER_UNSUPPORTED");
                }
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
                throw ex;
            } else {
                throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_ORGANISATION_UNSUPPORTED");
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
            if (this.unsupportedIdentityProviderOperationsFallbackHandler != null && this.unsupportedIdentityProviderOperationsFallbackHandler.isUnsupportedOperationException(ex)) {
                try {
                    unsupportedIdentityProviderOperationsFallbackHandler.deleteRight(userId, rightName);
                } catch (Exception e) {
                    throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_DELETE_RIGHT_FROM_USER", e);
                }
            } else {
                if (ex instanceof IdentityManagerException) {
                    throw ex;
                } else {
                    throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_RIGHT_FROM_USER_UNSUPPORTED");
                }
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
            throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_UNSUPPORTED");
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
            throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD_UNSUPPORTED");
        } catch (Exception e) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD", e);
        }
    }

    /*
     * The overloads with the requesting user session: the JAAS realm grants the same access to every
     * requester, so they delegate to the overloads without a session.
     */

    @Override
    public User getUser(UserSession requestingUserSession, String userId) throws IdentityManagerException {
        return getUser(userId);
    }

    @Override
    public List<User> getUsers(UserSession requestingUserSession) throws IdentityManagerException {
        return getUsers();
    }

    @Override
    public Set<Organisation> getOrganisations(UserSession requestingUserSession) throws IdentityManagerException {
        return getOrganisations();
    }

    @Override
    public Set<Role> getRoles(UserSession requestingUserSession) throws IdentityManagerException {
        return getRoles();
    }

    @Override
    public Set<Right> getRights(UserSession requestingUserSession) throws IdentityManagerException {
        return getRights();
    }

    @Override
    public Set<Organisation> getUserOrganisations(UserSession requestingUserSession, String userId) throws IdentityManagerException {
        return getUserOrganisations(userId);
    }

    @Override
    public Set<Role> getUserRoles(UserSession requestingUserSession, String userId) throws IdentityManagerException {
        return getUserRoles(userId);
    }

    @Override
    public Set<Right> getUserRights(UserSession requestingUserSession, String userId) throws IdentityManagerException {
        return getUserRights(userId);
    }

    @Override
    public void addUser(UserSession requestingUserSession, String userId, String userPassword) throws IdentityManagerException {
        addUser(userId, userPassword);
    }

    @Override
    public void addUser(UserSession requestingUserSession, User user, String userPassword) throws IdentityManagerException {
        addUser(user, userPassword);
    }

    @Override
    public void addOrganisation(UserSession requestingUserSession, String userId, String orgName) throws IdentityManagerException {
        addOrganisation(userId, orgName);
    }

    @Override
    public void addRole(UserSession requestingUserSession, String userId, String roleName) throws IdentityManagerException {
        addRole(userId, roleName);
    }

    @Override
    public void addOrganisationRole(UserSession requestingUserSession, String orgName, String roleName) throws IdentityManagerException {
        addOrganisationRole(orgName, roleName);
    }

    @Override
    public void addRight(UserSession requestingUserSession, String userId, String rightName) throws IdentityManagerException {
        addRight(userId, rightName);
    }

    @Override
    public void deleteUser(UserSession requestingUserSession, String userId) throws IdentityManagerException {
        deleteUser(userId);
    }

    @Override
    public void deleteOrganisation(UserSession requestingUserSession, String userId, String orgName) throws IdentityManagerException {
        deleteOrganisation(userId, orgName);
    }

    @Override
    public void deleteRole(UserSession requestingUserSession, String userId, String roleName) throws IdentityManagerException {
        deleteRole(userId, roleName);
    }

    @Override
    public void deleteOrganisationRole(UserSession requestingUserSession, String orgName, String roleName) throws IdentityManagerException {
        deleteOrganisationRole(orgName, roleName);
    }

    @Override
    public void deleteRight(UserSession requestingUserSession, String userId, String rightName) throws IdentityManagerException {
        deleteRight(userId, rightName);
    }

    @Override
    public void updateUser(UserSession requestingUserSession, User user) throws IdentityManagerException {
        updateUser(user);
    }

    @Override
    public void updateUserPassword(UserSession requestingUserSession, String userId, String userPassword) throws IdentityManagerException {
        updateUserPassword(userId, userPassword);
    }

    @Override
    public boolean checkUserPassword(UserSession requestingUserSession, String userId, String userPassword) throws IdentityManagerException {
        return checkUserPassword(userId, userPassword);
    }

    /**
     * Writes the new password through addUser, which this class uses as the update operation for
     * an existing user name; no old-password check happens here, so callers that need one call
     * checkUserPassword first.
     */
    private void updateUserPassword(PropertiesBackingEngine propertiesBackingEngine, String userName, String password) {
        LOG.info("updateUserPassword propertiesBackingEngine=..., userName=" + userName + ", password=...");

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
            throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_CHECK_USER_PASSWORD_UNSUPPORTED");
        } catch (Exception e) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_CHECK_USER_PASSWORD", e);
        }
    }

    /**
     * Compares encrypted forms instead of decrypting: the candidate is encrypted with the engine's
     * own EncryptionSupport and compared with the first comma-separated field of the user's entry
     * in the engine's users map. Both values are read from private fields by name, so this works
     * only while PropertiesBackingEngine keeps fields named encryptionSupport and users; an
     * unknown user gives false.
     */
    private boolean checkUserPassword(PropertiesBackingEngine propertiesBackingEngine, String userName, String passwordToCheck) throws NoSuchFieldException, IllegalAccessException {
        LOG.info("checkUserPassword propertiesBackingEngine=..., userName=" + userName + ", password=...");

        Field privateEncryptionSupportField;
        privateEncryptionSupportField = PropertiesBackingEngine.class.getDeclaredField("encryptionSupport");

        // If the platform refuses setAccessible, the runtime exception propagates to the caller,
        // where it ends as IM_EXCEPTION in checkUserPassword or UNEXPECTED in the three-argument
        // updateUserPassword.
        privateEncryptionSupportField.setAccessible(true);
        EncryptionSupport encryptionSupport = (EncryptionSupport) privateEncryptionSupportField.get(propertiesBackingEngine);

        // The comparison below is exact string equality, so it matches only when encrypt yields
        // the stored form for the same password.
        String encPasswordToCheck = encryptionSupport.encrypt(passwordToCheck);

        Field privatePropertiesField = PropertiesBackingEngine.class.getDeclaredField("users");
        privatePropertiesField.setAccessible(true);
        Object usersObject = privatePropertiesField.get(propertiesBackingEngine);
        @SuppressWarnings("unchecked")
        String userInfos = ((Map<String, String>) usersObject).get(userName);
        if (userInfos != null) {
            // The password is the first field of the entry; for example an entry
            // "x1,admin,manager" splits into x1, admin and manager, so x1 is compared, and an
            // entry without commas yields a single field that is compared as a whole.
            String[] infos = userInfos.split(",");
            String encCurrentPassword = infos[0];
            return encPasswordToCheck.equals(encCurrentPassword);
        }

        return false;
    }

}
