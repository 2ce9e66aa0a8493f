/*
 * Static helpers that read backend connection configurations from the module manager. Each
 * BundleContext overload opens a BpcServicesTracker for ModuleManager in try-with-resources, so
 * the tracker is closed once the ModuleManager overload it calls returns or throws. The current
 * identity provider is found in two steps: read the core module's
 * "identityProviderBackendConnection" setting, then resolve that value among the instances of the
 * "backendconnection" module. The listing helpers collect the configurations of every instance of
 * one instance type.
 */
package de.solnotor.bpc.backendconnections;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;

public class BackendConnections {

    public static ModuleConfiguration getCurrentIdentityProviderConfiguration(BundleContext bundleContext)
            throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        try (BpcServicesTracker<ModuleManager> moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class)) {
            return getCurrentIdentityProviderConfiguration(
                    moduleManagerTracker.getService()
            );
        }
    }

    public static ModuleConfiguration getCurrentIdentityProviderConfiguration(ModuleManager moduleManager)
            throws ModuleNotFoundException, ModuleInstanceNotFoundException {
        // The cast throws ClassCastException if "_core" resolves to another module type. The
        // setting is read as a string and may be empty, and the next call turns an empty value
        // into null.
        CoreModule coreModule = (CoreModule) moduleManager.getModuleById("_core");
        String identityProviderBackendConnectionId =
                coreModule.getConfiguration().getSettingValue("identityProviderBackendConnection").asString();
        return getIdentityProviderConfiguration(moduleManager, identityProviderBackendConnectionId);
    }

    public static ModuleConfiguration getIdentityProviderConfiguration(BundleContext bundleContext,
                                                                       String identityProviderBackendConnectionId)
            throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        try (BpcServicesTracker<ModuleManager> moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class)) {
            return getIdentityProviderConfiguration(
                    moduleManagerTracker.getService(),
                    identityProviderBackendConnectionId
            );
        }
    }

    public static ModuleConfiguration getIdentityProviderConfiguration(ModuleManager moduleManager,
                                                                       String identityProviderBackendConnectionId)
            throws ModuleNotFoundException, ModuleInstanceNotFoundException {
        // No configured connection id means there is no identity provider, so null is returned
        // instead of an exception; callers of the current-provider methods must handle null.
        if (StringUtil.isNullOrEmpty(identityProviderBackendConnectionId)) {
            return null;
        }

        BackendConnectionsModule backendConnectionsModule =
                (BackendConnectionsModule) moduleManager.getModuleById("backendconnection");
        // The configured value may name the instance either by id or by name; that instance's
        // configuration is what gets returned.
        ModuleInstance backendConnectionModule = backendConnectionsModule.getModuleInstanceByIdOrName(identityProviderBackendConnectionId);
        return backendConnectionModule.getConfiguration();
    }

    /**
     * Filters every identity provider configuration by its "identityProvider" setting, compared
     * without regard to case. With idpType "abc", instances set to "ABC" or "abc" match, and
     * instances without the setting are skipped. A null idpType throws NullPointerException as
     * soon as a setting is found, and a value that is not a String fails the cast.
     */
    public static List<ModuleConfiguration> getIdentityProviderConfigurationsOfType(BundleContext bundleContext, String idpType)
            throws ServiceNotFoundException, ModuleNotFoundException {
        List<ModuleConfiguration> result = new ArrayList<>();
        for (ModuleConfiguration idpConfiguration : getAllIdentityProviderConfigurations(bundleContext)) {
            Setting idpNameSetting = idpConfiguration.getSetting("identityProvider");
            if(idpNameSetting != null) {
                String idpName = (String) idpNameSetting.getValue();
                if (idpType.equalsIgnoreCase(idpName)) {
                    result.add(idpConfiguration);
                }
            }
        }
        return result;
    }

    public static List<ModuleConfiguration> getAllIdentityProviderConfigurations(BundleContext bundleContext)
                throws ServiceNotFoundException, ModuleNotFoundException {
        // Identity providers are the backend connection instances of instance type
        // "identity_provider".
        return BackendConnections.getAllConfigurations(bundleContext, "identity_provider");
    }

    public static List<ModuleConfiguration> getAllConfigurations(BundleContext bundleContext, String instanceType)
            throws ServiceNotFoundException, ModuleNotFoundException {
        try (BpcServicesTracker<ModuleManager> moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class)) {
            return getAllConfigurations(
                    moduleManagerTracker.getService(),
                    instanceType
            );
        }
    }

    /**
     * Returns one configuration per instance of the given type, in the order
     * getModuleInstancesByInstanceType yields them; if there are no instances, the list is empty.
     * The module id string must match BackendConnectionsModule.MODULE_ID.
     */
    public static List<ModuleConfiguration> getAllConfigurations(ModuleManager moduleManager, String instanceType)
            throws ModuleNotFoundException {
        List<ModuleConfiguration> result = new ArrayList<>();

        BackendConnectionsModule backendConnectionsModule =
                (BackendConnectionsModule) moduleManager.getModuleById("backendconnection");

        for (ModuleInstance moduleInstance : backendConnectionsModule.getModuleInstancesByInstanceType(instanceType)) {
            result.add(moduleInstance.getConfiguration());
        }
        return result;
    }
}
