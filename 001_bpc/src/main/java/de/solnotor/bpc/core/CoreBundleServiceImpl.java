/*
 * Exposes core-bundle queries to other bundles: server identity and role, maintenance mode, user
 * session checks, the login handshake with a user-flow identity provider, and theme lookup.
 * Configuration and session services come from trackers and are fetched again on each call. The
 * core module arrives later, through a loaded-module handler registered in the constructor, and is
 * kept in a volatile field. Until that event fires, and again after shutdownService, methods that
 * need the module throw ModuleNotFoundException. The login context puts theme, language and
 * redirectPostAuth into redirect_uri, and the callback check removes theme and language again
 * before counting parameters.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.AbstractBackendModuleLoadedEventHandler;
import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.auth.UserFlowLoginContext;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.auth.idp.UserFlowIdentityProvider;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.exception.UserFlowIdentityProviderResponseException;
import de.solnotor.bpc.api.response.BpcTheme;
import de.solnotor.bpc.api.service.CoreBundleService;
import de.solnotor.bpc.core.auth.oidc.OidcIdentityProvider;
import de.solnotor.bpc.core.resource.response.BpcThemeImpl;
import de.solnotor.bpc.core.utils.BpcBundleUtil;
import de.solnotor.bpc.module.JsonDefaultsUtil;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.UriQueryUtil;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.NewCookie;

import org.apache.http.client.utils.URIBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class CoreBundleServiceImpl implements CoreBundleService, BpcService {

    private final static Logger LOGGER = LogManager.getLogger(CoreBundleServiceImpl.class);

    private final BundleContext bundleContext;

    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    private final BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;

    private final EventRegistration eventRegistration;

    /**
     * Written by the loaded-module handler and read by request methods on other threads; volatile
     * makes the write visible to them. It is null before the "_core" event and after shutdown.
     */
    private volatile CoreModule coreModule;

    public CoreBundleServiceImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;

        coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
        clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);

        eventRegistration = new EventRegistration(bundleContext);

        // register event to get core module (not available when this service is offered)
        eventRegistration.forBackendModuleLoadedEvents("_core", new CoreModuleLoadedEvent());
    }


    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");

        // Clearing coreModule after the trackers and handlers are released makes every later
        // module-dependent call throw ModuleNotFoundException instead of using a stale module.
        BpcServicesTracker.stopAll(this);

        eventRegistration.unregisterAllEventHandler();
        coreModule = null;
    }


    private CoreModule getCoreModule() throws ModuleNotFoundException {
        // The volatile field is read once into a local, so the null check and the returned value
        // are the same reference even if shutdown clears the field in between.
        CoreModule module = coreModule;
        if (module == null) {
            throw new ModuleNotFoundException("_core");
        }

        return module;
    }


    @Override
    public String getServerUUID() throws ServiceNotFoundException {
        // The configuration is looked up through the tracker on every call, so the value comes
        // from whichever configuration service is current at that moment.
        return coreBundleConfigurationTracker.getService().getServerUUID();
    }

    @Override
    public boolean isMaster() throws ModuleNotFoundException {
        return getCoreModule().isMasterServer();
    }

    @Override
    public boolean isSlave() throws ModuleNotFoundException {
        // Like isMaster, this throws when the core module is not loaded rather than returning a
        // default. It is always the exact negation of isMaster.
        return !getCoreModule().isMasterServer();
    }


    @Override
    public boolean isMaintenanceModeEnabled() throws ServiceNotFoundException {
        return coreBundleConfigurationTracker.getService().isMaintenanceModeEnabled();
    }

    @Override
    public boolean hasValidUserSession(HttpServletRequest servletRequest) throws ServiceNotFoundException {
        LOGGER.info("hasValidUserSession servletRequest={}", servletRequest);

        String sessionId = clientSessionManagerTracker.getService().getSessionId(servletRequest);
        // A null session id short-circuits, so existsSession is only asked about real ids.
        return sessionId != null && clientSessionManagerTracker.getService().existsSession(sessionId);
    }

    @Override
    public boolean isUserFlowIdentityProviderCallback(HttpServletRequest servletRequest) throws UserFlowIdentityProviderResponseException {
        LOGGER.info("isUserFlowIdentityProviderCallback servletRequest={}", servletRequest);

        // There are three outcomes. The method returns false for a non-user-flow provider, for a
        // request that does not look like a callback, or for any unexpected failure. It returns
        // true for a plausible callback. It throws only when the provider reports an error.
        try {
            IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
            if (!(identityProvider instanceof UserFlowIdentityProvider)) return false; // wrong identity provider

            UserFlowIdentityProvider userFlowIdentityProvider = (UserFlowIdentityProvider)identityProvider;
            // The redirect URI is derived from the current request URL. Its own query parameters
            // also appear on the callback, so they are counted as expected extras below.
            URI postAuthenticationRedirectURI = userFlowIdentityProvider.getPostAuthenticationRedirectUri( servletRequest.getRequestURL().toString() );

            Map<String, String> postAuthenticationRedirectURIQueryParams = UriQueryUtil.getQueryParams(postAuthenticationRedirectURI);
            // theme and language are removed because getUserFlowIdentityProviderLoginContext
            // adds them to redirect_uri, so they come back on the callback and must not count
            // toward the totals checked below.
            List<String> parameterNamesList = Collections.list(servletRequest.getParameterNames());
            parameterNamesList.remove("theme");
            parameterNamesList.remove("language");

            //check for error on authentication
            if (parameterNamesList.size() >= 2 && parameterNamesList.containsAll(Arrays.asList("error", "state"))) {
                throw new UserFlowIdentityProviderResponseException(servletRequest.getParameter("error"),
                                                                    servletRequest.getParameter("error_description"),
                                                                    servletRequest.getParameter("error_uri"),
                                                                    servletRequest.getParameter("state"));
            }

            // no correct redirect?
            if (parameterNamesList.size() < postAuthenticationRedirectURIQueryParams.size() + 3 || //ignore query params of postAuthenticationRedirectURI. accept at least 3 parameter
                    !parameterNamesList.containsAll(Arrays.asList("state", "session_state", "code")) //check for correct params.
            ) return false;

            // seems to be a identity provider callback
            LOGGER.info("isUserFlowIdentityProviderCallback successful");
            return true;

        } catch (UserFlowIdentityProviderResponseException ex) {
            // The provider error is rethrown here so the generic catch below does not turn it into
            // false.
            throw ex;
        } catch (Exception ex) {
            // Any other failure ends up here and is logged, and the request is treated as not a
            // callback. That includes ModuleNotFoundException when the core module is not yet
            // loaded.
            LOGGER.warn("Failed to check if the servlet request is a from a user flow identity provider callback.", ex);
            return false;
        }

    }

    @Override
    public boolean isUserFlowIdentityProviderInUse() throws ServiceNotFoundException, ModuleNotFoundException {
        LOGGER.info("isUserFlowIdentityProviderInUse");

        IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
        return identityProvider instanceof UserFlowIdentityProvider;
    }


    @Override
    public UserFlowLoginContext getUserFlowIdentityProviderLoginContext(HttpServletRequest servletRequest) throws ServiceNotFoundException, ModuleNotFoundException, IdentityProviderException {
        LOGGER.info("getUserFlowIdentityProviderLoginContext servletRequest={}", servletRequest);

        // Returns null when the configured provider is not a user-flow provider. Otherwise it
        // builds the provider's authentication URI and carries selected request parameters through
        // redirect_uri so they come back on the callback.
        IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
        if (identityProvider instanceof UserFlowIdentityProvider) {
            UserFlowIdentityProvider userFlowIdentityProvider = (UserFlowIdentityProvider)identityProvider;
            URI authenticationRequestURI = userFlowIdentityProvider.createAuthenticationRequestURI( servletRequest.getRequestURL().toString() );

            // Add theme query?
            if (servletRequest != null) {
                String themeName = servletRequest.getParameter("theme");
                // Only null is skipped here, so an empty theme value is still copied, unlike
                // language and redirectPostAuth below, which skip empty values.
                if (themeName != null) {
                    try {
                        // Each block re-reads redirect_uri from the URI built so far, so theme,
                        // language and redirectPostAuth add up. URIBuilder.setParameter replaces
                        // an existing value of the same name rather than adding a duplicate.
                        String redirectUri = UriQueryUtil.getQueryParams(authenticationRequestURI).get("redirect_uri");
                        URI updatedRedirectURI = (new URIBuilder(redirectUri)).setParameter("theme", themeName).build();
                        authenticationRequestURI = (new URIBuilder(authenticationRequestURI)).setParameter("redirect_uri", updatedRedirectURI.toString()).build();
                    } catch (Exception ex) {
                        // If a step fails, only that step is skipped; authenticationRequestURI
                        // keeps the value from before it.
                        LOGGER.error("Failed to set the theme '{}'.", themeName, ex);
                    }
                }
            }

            // Add language query?
            if (servletRequest != null) {
                String language = servletRequest.getParameter("language");
                if (!StringUtil.isNullOrEmpty(language)) {
                    try {
                        String redirectUri = UriQueryUtil.getQueryParams(authenticationRequestURI).get("redirect_uri");
                        URI updatedRedirectURI = (new URIBuilder(redirectUri)).setParameter("language", language).build();
                        // The language is also sent to the provider itself as ui_locales, besides
                        // being echoed through redirect_uri.
                        authenticationRequestURI = (new URIBuilder(authenticationRequestURI)).setParameter("redirect_uri", updatedRedirectURI.toString()).setParameter("ui_locales", language).build();
                    } catch (Exception ex) {
                        LOGGER.error("Failed to set the language '{}'.", language, ex);
                    }
                }
            }

            // Add redirectPostAuth query?
            if (servletRequest != null) {
                String redirectPostAuth = servletRequest.getParameter("redirectPostAuth");
                if (!StringUtil.isNullOrEmpty(redirectPostAuth)) {
                    try {
                        String redirectUri = UriQueryUtil.getQueryParams(authenticationRequestURI).get("redirect_uri");
                        URI updatedRedirectURI = (new URIBuilder(redirectUri)).setParameter("redirectPostAuth", redirectPostAuth).build();
                        authenticationRequestURI = (new URIBuilder(authenticationRequestURI)).setParameter("redirect_uri", updatedRedirectURI.toString()).build();
                    } catch (Exception ex) {
                        LOGGER.error("Failed to set the redirectPostAuth '{}'.", redirectPostAuth, ex);
                    }
                }
            }

            // For an OIDC identity provider, the auth state cookie ties the login to this browser.
            Cookie authStateCookie = null;
            // The cookie is created only after all query changes, so it is based on the final
            // authentication URI. Providers that are not OIDC get a context with a null cookie.
            if (identityProvider instanceof OidcIdentityProvider) {
                NewCookie newCookie = ((OidcIdentityProvider) identityProvider).createAuthStateCookie(authenticationRequestURI);
                // The JAX-RS NewCookie is copied into a servlet Cookie field by field: name,
                // value, path, max age, secure and httpOnly. Other attributes such as domain are
                // not carried over.
                authStateCookie = new Cookie(newCookie.getName(), newCookie.getValue());
                authStateCookie.setPath(newCookie.getPath());
                authStateCookie.setMaxAge(newCookie.getMaxAge());
                authStateCookie.setSecure(newCookie.isSecure());
                authStateCookie.setHttpOnly(newCookie.isHttpOnly());
            }
            return new UserFlowLoginContext(authenticationRequestURI, authStateCookie);

        }

        return null;
    }


    @Override
    public Map<String, Object> getThemeConfig(HttpServletRequest servletRequest) throws ServiceNotFoundException, ModuleNotFoundException {
        LOGGER.info("getThemeConfig servletRequest={}", servletRequest);

        // Theme name via query param?
        String themeNameFromQueryParam = null;
        if (servletRequest != null) {
            themeNameFromQueryParam = servletRequest.getParameter("theme");
        }

        String themeName = getCoreModule().getConfiguration().getSettingValue("theme_name").asString();
        Bundle themeBundle = null;
        Bundle feCoreBundle = null;
        // Example: the configured theme is "dark" and the query asks for "light". The "dark"
        // bundle is remembered but the loop keeps going, because a query theme is present. A later
        // "light" bundle replaces it and ends the loop. If no "light" bundle exists, "dark" is
        // kept. Breaking early never hides feCoreBundle when it matters, because it is used only
        // when no theme matched, and then the loop never breaks.
        for (Bundle bundle : bundleContext.getBundles()) {
            if (!BpcBundleUtil.isBpcBundle(bundle)) continue;

            String symbolicName = bundle.getSymbolicName();
            String bundleName = bundle.getHeaders().get("Bundle-Name");
            String bpcBundleId = bundle.getHeaders().get("BPC-Bundle-Id");

            // get frontend core bundle name (needed if no theme config is found for a given (query) theme name)
            if ("de.solnotor.bpc.bpc-fe-core".equals(symbolicName) ||
                "de.solnotor.bpc-fe-core".equals(symbolicName) ||
                "de.solnotor.bpc.fe.core".equals(symbolicName) ||
                "Core (Frontend)".equals(symbolicName) ||
                "Core (Frontend)".equals(bundleName)
            ) {
                feCoreBundle = bundle;
            }

            // get theme by name (type:theme)
            if (themeName.equals(bpcBundleId)) {
                themeBundle = bundle;
                if (themeNameFromQueryParam == null) break;
            }

            // get theme by name (type:theme) of query param has a value
            if (themeNameFromQueryParam != null && themeNameFromQueryParam.equals(bpcBundleId)) {
                themeBundle = bundle;
                break;
            }

        }

        // The configured or query theme wins; otherwise the frontend core bundle's config is used
        // as a fallback.
        Bundle currentThemeBundle = (themeBundle != null ? themeBundle : feCoreBundle);
        Map<String, Object> themeConfigFileContent = null;
        if (currentThemeBundle != null) {
            URL themeConfigUrl = BpcBundleUtil.getFileInBundleAtSpecificFolder(currentThemeBundle, "/resources", "themeConfig.json");
            if (themeConfigUrl != null) {
                String filePath = themeConfigUrl.getFile();
                themeConfigFileContent = JsonDefaultsUtil.loadJsonFileAsMap(currentThemeBundle, filePath);

                // prefix client path if the file path starts with a ´/´
                String clientPath = getCoreModule().getConfiguration().getSettingValue("clientPath").asString();
                // Example: with clientPath "/portal", a favIcon of "/img/fav.ico" becomes
                // "/portal/img/fav.ico". Relative values are left alone, and a clientPath of "/"
                // is skipped so paths do not start with "//".
                if (clientPath != null && !clientPath.equals("/")) {

                    String appLoaderIcon = (String)themeConfigFileContent.get("appLoaderIcon");
                    if (appLoaderIcon != null && appLoaderIcon.startsWith("/")) {
                        appLoaderIcon = clientPath + appLoaderIcon;
                        themeConfigFileContent.put("appLoaderIcon", appLoaderIcon);
                    }

                    String favIcon = (String)themeConfigFileContent.get("favIcon");
                    if (favIcon != null && favIcon.startsWith("/")) {
                        favIcon = clientPath + favIcon;
                        themeConfigFileContent.put("favIcon", favIcon);
                    }

                }

            }
        }

        // Never returns null. When no bundle or config file is found, the caller gets an empty
        // mutable map.
        return (themeConfigFileContent == null ? new HashMap<>() : themeConfigFileContent);
    }


    /**
     * A non-static inner class, so the handler can write the outer service's coreModule field.
     */
    private class CoreModuleLoadedEvent extends AbstractBackendModuleLoadedEventHandler {

        @Override
        public void processLoadedModule(de.solnotor.bpc.api.Module module) {

            LOGGER.info("{}.processLoadedModule module=...", this.getClass().getSimpleName());

            // The cast relies on the constructor registering this handler only for the "_core"
            // module.
            coreModule = (CoreModule)module;
        }
    }

    @Override
    public List<BpcTheme> getThemeBundles(){
        List<BpcTheme> themesList = new ArrayList<>();

        for (Bundle bundle : bundleContext.getBundles()) {
            if (!BpcBundleUtil.isBpcBundle(bundle)) continue;

            String bundleType = bundle.getHeaders().get("BPC-Bundle-Type");
            String bundleId = bundle.getHeaders().get("BPC-Bundle-Id");
            String bundleName = bundle.getHeaders().get("Bundle-Name");

            if (bundleType != null && bundleType.contains("theme")){
                BpcTheme theme = new BpcThemeImpl(bundleId, bundleName);
                themesList.add(theme);
            }
        }

        return themesList;
    }


}
