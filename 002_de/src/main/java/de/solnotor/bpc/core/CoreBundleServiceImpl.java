/*
 * Implements the core bundle service as a thin facade over services obtained through trackers. The
 * configuration supplies the server UUID and maintenance state, the replication manager the
 * master/slave answer, the client session manager session checks, and the module manager the
 * "_core" module whose identity provider drives the user-flow login methods. Callback detection
 * works only from request parameter names against the redirect URI's query parameters. The login
 * URL builder forwards theme and language into the nested redirect_uri. getThemeConfig picks a
 * theme bundle from the installed BPC bundles and loads its themeConfig.json.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.service.CoreBundleService;
import de.solnotor.bpc.core.auth.idp.IdentityProvider;
import de.solnotor.bpc.core.auth.idp.UserFlowIdentityProvider;
import de.solnotor.bpc.core.exception.IdentityProviderException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.exception.UserFlowIdentityProviderResponseException;
import de.solnotor.bpc.core.replicator.ReplicationManager;
import de.solnotor.bpc.core.utils.BpcBundleUtil;
import de.solnotor.bpc.core.utils.BpcService;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.StringUtil;
import de.solnotor.bpc.core.utils.UriQueryUtil;
import de.solnotor.bpc.module.JsonDefaultsUtil;

import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.client.utils.URIBuilder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Core bundle service implementation.
 */
public class CoreBundleServiceImpl implements CoreBundleService, BpcService {

  private static final Logger LOG = Logger.getLogger(CoreBundleServiceImpl.class.getName());

  private final BundleContext bundleContext;
  private final BpcServicesTracker<ModuleManager> moduleManagerTracker;
  private final BpcServicesTracker<ReplicationManager> replicationManagerTracker;
  private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
  private final BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;

  /**
   * Instantiates the core bundle service.
   * 
   * @param bundleContext the bundle context
   */
  public CoreBundleServiceImpl(BundleContext bundleContext) {
    this.bundleContext = bundleContext;
    this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
    this.replicationManagerTracker = new BpcServicesTracker<>(bundleContext, ReplicationManager.class);
    this.coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
    this.clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
  }

  @Override
  public BundleContext getBundleContext() {
    return bundleContext;
  }

  @Override
  public void shutdownService() {
    LOG.info("shutdownService");
    BpcServicesTracker.stopAll(this);
  }

  @Override
  public String getServerUUID() throws ServiceNotFoundException {
    return coreBundleConfigurationTracker.getService().getServerUUID();
  }

  @Override
  public boolean isMaster() throws ServiceNotFoundException {
    return replicationManagerTracker.getService().isReplicationEnabled();
  }

  @Override
  public boolean isSlave() throws ServiceNotFoundException {
    // The exact negation of isMaster, so for a given replication state exactly one of the two
    // returns true.
    return !replicationManagerTracker.getService().isReplicationEnabled();
  }

  @Override
  public boolean isMaintenanceModeEnabled() throws ServiceNotFoundException {
    return coreBundleConfigurationTracker.getService().isMaintenanceModeEnabled();
  }

  @Override
  public boolean hasValidUserSession(HttpServletRequest servletRequest) throws ServiceNotFoundException {
    LOG.info("hasValidUserSession servletRequest=" + servletRequest);
    String sessionId = clientSessionManagerTracker.getService().getSessionId(servletRequest);
    // A request without a session id is rejected before the session manager is asked whether the
    // id exists.
    return sessionId != null && clientSessionManagerTracker.getService().existsSession(sessionId);
  }

  /**
   * Loads the core module.
   * 
   * @return the core module
   * @throws ServiceNotFoundException if a required service is not found
   * @throws ModuleNotFoundException if the core module itself could not be found
   */
  private CoreModule getCoreModule() throws ServiceNotFoundException, ModuleNotFoundException {
    // The module with id "_core" is cast to CoreModule; any failure surfaces as the declared
    // exceptions or as a cast error to the caller.
    return (CoreModule) moduleManagerTracker.getService().getModuleById("_core");
  }

  /**
   * Gets whether the specified servlet request comes from a callback from the user flow identity provider.
   * 
   * @param servletRequest the servlet request
   * @return true if the servlet request came from the defined callback URL, otherwise false
   * @throws UserFlowIdentityProviderResponseException if the user flow identity provider responded with an error
   */
  @Override
  public boolean isUserFlowIdentityProviderCallback(HttpServletRequest servletRequest) throws UserFlowIdentityProviderResponseException {
    LOG.info("isUserFlowIdentityProviderCallback servletRequest=" + servletRequest);

    try {
      IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
      if (!(identityProvider instanceof UserFlowIdentityProvider)) {
        // Any other provider type, including none, means the request cannot be a user-flow
        // callback.
        return false;
      }
      UserFlowIdentityProvider userFlowIdentityProvider = (UserFlowIdentityProvider) identityProvider;
  
      URI postAuthenticationRedirectURI = userFlowIdentityProvider.getPostAuthenticationRedirectUri(servletRequest.getRequestURL().toString());
      // The expected callback parameters are the redirect URI's own query parameters, so these are
      // counted to size the check below.
      Map<String, String> postAuthenticationRedirectURIQueryParams = UriQueryUtil.getQueryParams(postAuthenticationRedirectURI);
      List<String> parameterNamesList = Collections.list(servletRequest.getParameterNames());
  
      // Those parameters may be added to the redirect URL and are ignored when finding out if its a callback from a user flow
      parameterNamesList.remove("theme");
      parameterNamesList.remove("language");
  
      // An error response is recognised by the presence of both "error" and "state" and is raised
      // instead of returned, carrying the provider's error fields.
      if (parameterNamesList.size() >= 2 && parameterNamesList.containsAll(Arrays.asList("error", "state"))) {
        throw new UserFlowIdentityProviderResponseException(
            servletRequest.getParameter("error"),
            servletRequest.getParameter("error_description"),
            servletRequest.getParameter("error_uri"),
            servletRequest.getParameter("state"));
      }
  
      // A callback carries the redirect URI query parameters plus state, session_state and code
      if (parameterNamesList.size() != (postAuthenticationRedirectURIQueryParams.size() + 3) 
          || !parameterNamesList.containsAll(Arrays.asList("state", "session_state", "code"))) {
        return false;
      }

      return true;
      
    } catch (UserFlowIdentityProviderResponseException ex) {
      // Rethrown explicitly because the general catch below would otherwise swallow the provider's
      // error response.
      throw ex;
    } catch (Exception ex) {
      // Every other failure, such as a missing service or module or a bad URI, is logged and
      // reported as not being a callback.
      LOG.log(Level.WARNING, "Failed to check if the servlet request is a from a user flow identity provider callback.", ex);
    }
    
    return false;
  }

  @Override
  public boolean isUserFlowIdentityProviderInUse() throws ServiceNotFoundException, ModuleNotFoundException {
    LOG.info("isUserFlowIdentityProviderInUse");

    IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
    return (identityProvider instanceof UserFlowIdentityProvider);
  }
  
  @Override
  public String getUserFlowIdentityProviderLoginRedirectUrl(HttpServletRequest servletRequest) 
      throws ServiceNotFoundException, ModuleNotFoundException, IdentityProviderException {
    LOG.info("getUserFlowIdentityProviderLoginRedirectUrl servletRequest=" + servletRequest);
    
    IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
    if (identityProvider instanceof UserFlowIdentityProvider) {
      UserFlowIdentityProvider userFlowIdentityProvider = (UserFlowIdentityProvider) identityProvider;
      // The authentication URI embeds the post-login target as its redirect_uri query parameter;
      // theme and language are added inside that nested value so they survive the round trip
      // through the provider.
      URI authenticationRequestURI = userFlowIdentityProvider.createAuthenticationRequestURI(servletRequest.getRequestURL().toString());

      // forward the theme to the user flow
      if (servletRequest != null) {
        String themeName = servletRequest.getParameter("theme");
        if (themeName != null) {
          try {
            String redirectUri = UriQueryUtil.getQueryParams(authenticationRequestURI).get("redirect_uri");
            // setParameter replaces any existing theme in the nested redirect URI; on failure the
            // authentication URI keeps its previous value.
            URI updatedRedirectURI = new URIBuilder(redirectUri).setParameter("theme", themeName).build();
            authenticationRequestURI = new URIBuilder(authenticationRequestURI).setParameter("redirect_uri", updatedRedirectURI.toString()).build();
          } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to set the theme '" + themeName + "'.", ex);
          }
        }
      }

      // forward the language to the user flow
      if (servletRequest != null) {
        String language = servletRequest.getParameter("language");
        if (!StringUtil.isNullOrEmpty(language)) {
          try {
            // Re-read from the current authentication URI, so it already contains the theme added
            // above. Example: with theme=dark and language=de, the nested redirect gains
            // theme=dark and then language=de, and the outer URI also gets ui_locales=de.
            String redirectUri = UriQueryUtil.getQueryParams(authenticationRequestURI).get("redirect_uri");
            URI updatedRedirectURI = new URIBuilder(redirectUri).setParameter("language", language).build();
            authenticationRequestURI = new URIBuilder(authenticationRequestURI).setParameter("redirect_uri", updatedRedirectURI.toString()).setParameter("ui_locales", language).build();
          } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to set the language '" + language + "'.", ex);
          }
        }
      }
      
      return authenticationRequestURI.toString();
    }
        
    // Null, not an exception, tells the caller that no user-flow provider is configured.
    return null;
  }
  
  @Override
  public Map<String, Object> getThemeConfig(HttpServletRequest servletRequest) throws ServiceNotFoundException, ModuleNotFoundException {
    LOG.info("getThemeConfig servletRequest=" + servletRequest);
    // Falls eine request existiert und einen queryParameter theme hat
    String themeNameFromQueryParam = null;
    if (servletRequest != null) {
      themeNameFromQueryParam = servletRequest.getParameter("theme");
    }
    // Theme aus der Konfiguration des Core-Moduls
    String themeName = getCoreModule().getConfiguration().getSettingValue("theme_name").asString();
    Bundle themeBundle = null;

    // Default Theme
    Bundle feCoreBundle = null;

    // alle BPC-Bundles werden nach dem passenden Theme durchsucht
    for (Bundle bundle : bundleContext.getBundles()) {
      if (BpcBundleUtil.isBpcBundle(bundle, null)) {
        String symbolicName = bundle.getSymbolicName();
        String bundleName = (String)bundle.getHeaders().get("Bundle-Name");
        String bpcBundleId = (String)bundle.getHeaders().get("BPC-Bundle-Id");

        // Wenn es sich um das FE Core Bundle handelt
        if ("de.solnotor.bpc.bpc-fe-core".equals(symbolicName)
            || "de.solnotor.bpc-fe-core".equals(symbolicName)
            || "de.solnotor.bpc.fe.core".equals(symbolicName)
            || "Core (Frontend)".equals(symbolicName)
            || "Core (Frontend)".equals(bundleName)) {
          feCoreBundle = bundle;
        }

        // Wenn es in der coreConfig ein themeName gefunden hat,
        // wird das gleiche Theme aus Bundles rausgesucht

        if (themeName.equals(bpcBundleId)) {
          themeBundle = bundle;
          // ohne queryParameter theme ist die Suche beendet
          if (themeNameFromQueryParam == null) {
            break;
          }
        }

        // Wenn es eine request existiert und die zugehörige queryParameter
        // theme das Theme in der Liste hat

        if (themeNameFromQueryParam != null && themeNameFromQueryParam.equals(bpcBundleId)) {
          themeBundle = bundle;
          break;
        }
      }
    }
    // The frontend core bundle is used only when neither the requested nor the configured theme
    // matched. An early break cannot lose it, because the break only happens after a theme bundle
    // was found.
    Bundle currentThemeBundle = themeBundle != null ? themeBundle : feCoreBundle;
    // sucht themeConfig file
    Map<String, Object> themeConfigFileContent = null;
    if (currentThemeBundle != null) {
      // Only the /resources folder itself is searched (not recursively), and the first entry that
      // loads to a non-null map wins.
      Enumeration<URL> entries = currentThemeBundle.findEntries("/resources", "themeConfig.json", false);
      if (entries != null) {
        while (entries.hasMoreElements()) {
          URL entry = entries.nextElement();
          String filePath = entry.getFile();
          Map<String, Object> themeConfigMap = JsonDefaultsUtil.loadJsonFileAsMap(currentThemeBundle, filePath);
          if (themeConfigMap != null) {
            themeConfigFileContent = themeConfigMap;
            break;
          }
        }
      }
    }
    // An empty map rather than null is returned when no bundle or file was found, so callers can
    // always read from the result.
    return themeConfigFileContent == null ? new HashMap<>() : themeConfigFileContent;
  }

}
