package de.solnotor.bpc.backendconnections;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;

/**
 * This class provides static helper methods related to the BPC backend connections.
 */
public class BackendConnections {

    /**
     * Get the details of the given identity provider (idp) backend connection.
     * @param bundleContext the bundle context
     * @param identityProviderBackendConnectionId the id of the idp backend connection
     * @return the idp configuration of the given idp backend connection; otherwise null
     * @throws ServiceNotFoundException thrown when the BPC module manager can't be found/got
     * @throws ModuleNotFoundException thrown when the requested BPC module can't be found
     * @throws ModuleInstanceNotFoundException thrown when the requested BPC module instance can't be found
     */
    public static IdentityProviderConfiguration getIdentityProviderConfiguration(BundleContext bundleContext, String identityProviderBackendConnectionId)
            throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException
    {
        // The tracker is closed when the try block ends, so the module manager is used only inside
        // this call; the returned configuration is built before that.
        try (BpcServicesTracker<ModuleManager> moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class)) {
            return getIdentityProviderConfiguration(moduleManagerTracker.getService(), identityProviderBackendConnectionId);
        }
    }

    /**
     * Get the details of the given identity provider (idp) backend connection.
     * @param moduleManager the module manager
     * @param identityProviderBackendConnectionId the id of the idp backend connection
     * @return the idp configuration of the given idp backend connection; otherwise null
     * @throws ModuleNotFoundException thrown when the requested BPC module can't be found
     * @throws ModuleInstanceNotFoundException thrown when the requested BPC module instance can't be found
     */
    public static IdentityProviderConfiguration getIdentityProviderConfiguration(ModuleManager moduleManager, String identityProviderBackendConnectionId)
            throws ModuleNotFoundException, ModuleInstanceNotFoundException
    {
        ModuleConfiguration idpConfig = getModuleConfigurationOfIdentityProvider(moduleManager, identityProviderBackendConnectionId);
        // A null or empty id gives a null module configuration, which is passed on as null instead
        // of being wrapped.
        return (idpConfig == null) ? null : new IdentityProviderConfiguration(idpConfig);
    }


    /**
     * Get the configuration of the given identity provider (idp) backend connection.
     * @param moduleManager the module manager
     * @param identityProviderBackendConnectionId the id of the idp backend connection
     * @return the configuration of the given idp backend connection; otherwise null
     * @throws ModuleNotFoundException thrown when the requested BPC module can't be found
     * @throws ModuleInstanceNotFoundException thrown when the requested BPC module instance can't be found
     */
    public static ModuleConfiguration getModuleConfigurationOfIdentityProvider(ModuleManager moduleManager, String identityProviderBackendConnectionId)
            throws ModuleNotFoundException, ModuleInstanceNotFoundException
    {
        // Null or empty ids return null before the module manager is asked, so no lookup
        // exceptions are thrown for them.
        if (StringUtil.isNullOrEmpty(identityProviderBackendConnectionId)) {
            return null;
        }
        // The module registered under MODULE_ID must be a BackendConnectionsModule; any other type
        // makes this cast throw ClassCastException.
        BackendConnectionsModule backendConnectionsModule = (BackendConnectionsModule) moduleManager.getModuleById(BackendConnectionsModule.MODULE_ID);
        // The id may be either an instance id or an instance name.
        ModuleInstance backendConnectionModule = backendConnectionsModule.getModuleInstanceByIdOrName(identityProviderBackendConnectionId);
        return backendConnectionModule.getConfiguration();
    }


    /**
     * Get all configurations of identity provider (idp) backend connections of a special type.
     * @param bundleContext the bundle context
     * @param idpType the type of the idp, compared case-insensitively with the identity provider name
     * @return a list with all configurations have the given idp type
     * @throws ServiceNotFoundException thrown when the BPC module manager can't be found/got
     * @throws ModuleNotFoundException thrown when the backend connections BPC module can't be found
     */
    public static List<IdentityProviderConfiguration> getIdentityProviderConfigurationsOfType(BundleContext bundleContext, String idpType)
            throws ServiceNotFoundException, ModuleNotFoundException
    {
        List<IdentityProviderConfiguration> result = new ArrayList<>();

        // Each call loads and wraps all identity provider connections again, then filters them in
        // memory.
        for (IdentityProviderConfiguration idpConfiguration : getAllIdentityProviderConfigurations(bundleContext)) {
            String idpName = idpConfiguration.getIdentityProviderName();
            // Called on idpType, so idpType must not be null, while a connection without a
            // provider name simply does not match. For example, "saml" matches "SAML".
            if (idpType.equalsIgnoreCase(idpName)) {
                result.add(idpConfiguration);
            }
        }

        return result;
    }

    /**
     * Get all configurations of identity provider (idp) backend connections.
     *
     * @param bundleContext the bundle context
     * @return a list with all available identity provider (idp) backend connections
     * @throws ServiceNotFoundException thrown when the BPC module manager can't be found/got
     * @throws ModuleNotFoundException thrown when the backend connections BPC module can't be found
     */
    public static List<IdentityProviderConfiguration> getAllIdentityProviderConfigurations(BundleContext bundleContext)
            throws ServiceNotFoundException, ModuleNotFoundException
    {
        List<IdentityProviderConfiguration> result = new ArrayList<>();
        // Only instances of type "identity_provider" are included, wrapped in the order the module
        // returns them.
        for (ModuleConfiguration idpModuleConfiguration : getAllModuleConfigurations(bundleContext, "identity_provider")) {
            result.add(new IdentityProviderConfiguration(idpModuleConfiguration));
        }
        return result;
    }


    /**
     * Get all matching BPC module configurations.
     * @param bundleContext the bundle context
     * @param instanceType the instance type to filter
     * @return the list of matching BPC module configuration instances
     */
    public static List<ModuleConfiguration> getAllModuleConfigurations(BundleContext bundleContext, String instanceType)
            throws ServiceNotFoundException, ModuleNotFoundException
    {
        try (BpcServicesTracker<ModuleManager> moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class)) {
            return getAllModuleConfigurations(moduleManagerTracker.getService(), instanceType);
        }
    }

    /**
     * Same as the bundle context overload but uses a module manager the caller already holds. The
     * result is a new list, so callers may modify it.
     */
    public static List<ModuleConfiguration> getAllModuleConfigurations(ModuleManager moduleManager, String instanceType)
            throws ModuleNotFoundException
    {
        List<ModuleConfiguration> result = new ArrayList<>();

        BackendConnectionsModule backendConnectionsModule = (BackendConnectionsModule) moduleManager.getModuleById(BackendConnectionsModule.MODULE_ID);

        for (ModuleInstance moduleInstance : backendConnectionsModule.getModuleInstancesByInstanceType(instanceType)) {
            result.add(moduleInstance.getConfiguration());
        }

        return result;
    }

}
