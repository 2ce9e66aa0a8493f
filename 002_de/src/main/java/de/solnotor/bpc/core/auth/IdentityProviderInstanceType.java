/*
 * Describes the identity_provider instance type of backend connections: its name, the setting keys
 * its instances use and its default configuration. getDefaultInstanceConfiguration builds a fresh
 * configuration for the given module id and fills it with grouped, sortable settings read from a
 * JSON resource inside this class's bundle, so each call returns a new configuration rather than a
 * shared one.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.backendconnections.BackendConnectionsInstanceType;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import org.osgi.framework.FrameworkUtil;

public class IdentityProviderInstanceType implements BackendConnectionsInstanceType {

    /**
     * Equals the instance type string that the connection tester accepts in
     * canBeUsedToPerformConnectionTest.
     */
    public static final String NAME = "identity_provider";

    public static final String SETTING_IDENTITY_PROVIDER = "identityProvider";
    public static final String SETTING_IDENTITY_PROVIDER_URL = "identityProvider.url";
    public static final String SETTING_IDENTITY_PROVIDER_USS_URL = "identityProvider_ussUrl";
    public static final String SETTING_IDENTITY_PROVIDER_MAPPINGS = "identityProvider_mappings";
    public static final String SETTING_IDENTITY_PROVIDER_SESSION_EXPIRATION_MINUTES = "identityProvider_sessionExpirationMinutes";
    public static final String SETTING_IDENTITY_PROVIDER_CONFIGURATION = "identityProvider_configuration";

    public static final String SETTING_IDENTITY_PROVIDER_FETCH_ADDITIONAL_INFO_URL = "identityProvider.additionalInfoUrl";
    public static final String SETTING_IDENTITY_PROVIDER_FETCH_ADDITIONAL_INFO_ENABLED = "identityProvider.additionalInfoEnabled";
    public static final String SETTING_IDENTITY_PROVIDER_FETCH_ADDITIONAL_INFO_ENTRIES_PREFIX = "identityProvider.additionalInfoEntriesPrefix";
    public static final String SETTING_IDENTITY_PROVIDER_FETCH_ADDITIONAL_INFO_URL_BASIC_AUTH_USERNAME = "identityProvider.additionalInfoUrlBasicAuthUsername";
    public static final String SETTING_IDENTITY_PROVIDER_FETCH_ADDITIONAL_INFO_URL_BASIC_AUTH_PASSWORD = "identityProvider.additionalInfoUrlBasicAuthPassword";

    /**
     * 480 minutes is eight hours; the connection tests use it when an instance has no session
     * expiration setting.
     */
    public static final int DEFAULT_VALUE_SETTING_IDENTITY_PROVIDER_SESSION_EXPIRATION_MINUTES = 480;

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration(String moduleId) {
        ModuleConfigurationBuilder mcb = new ModuleConfigurationBuilder(moduleId, null, NAME);
        // FrameworkUtil.getBundle(getClass()) finds the bundle that loaded this class, so the
        // defaults path is resolved inside that bundle.
        mcb.addSortableGroupedSettingsFromFile(FrameworkUtil.getBundle(getClass()), "defaults/backendconnections/default_instance_settings_identityprovider.json");
        return mcb.getModuleConfiguration();
    }

}
