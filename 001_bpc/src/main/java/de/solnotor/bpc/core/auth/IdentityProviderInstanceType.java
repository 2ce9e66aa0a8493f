/*
 * Describes the identity-provider kind of backend connection: it reports its type name and builds
 * a default configuration whose settings come from a JSON resource packaged in the OSGi bundle
 * that loaded this class. The string constants are the setting keys for such an instance. A lookup
 * must match a key's exact spelling, so callers should use the constants rather than retyping the
 * strings.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.backendconnections.BackendConnectionsInstanceType;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import org.osgi.framework.FrameworkUtil;

public class IdentityProviderInstanceType implements BackendConnectionsInstanceType {
	
	/**
	 * Returned by getName and also written as the instance type of the default configuration, so
	 * both places change together when this value changes.
	 */
	public static final String NAME = "identity_provider";


	public static final String SETTING_IDENTITY_PROVIDER = "identityProvider";
	public static final String SETTING_IDENTITY_PROVIDER_MAPPINGS = "identityProvider_mappings";
	public static final String SETTING_IDENTITY_PROVIDER_SESSION_EXPIRATION_MINUTES = "identityProvider_sessionExpirationMinutes";
	public static final String SETTING_IDENTITY_PROVIDER_HEALTH_ENDPOINT = "identityProvider_healthEndpoint";
	/**
	 * These five keys separate their parts with a dot after "identityProvider", while the other
	 * keys use an underscore.
	 */
	public static final String SETTING_IDENTITY_PROVIDER_FETCH_ADDITIONAL_INFO_URL = "identityProvider.additionalInfoUrl";
	public static final String SETTING_IDENTITY_PROVIDER_FETCH_ADDITIONAL_INFO_ENABLED = "identityProvider.additionalInfoEnabled";
	public static final String SETTING_IDENTITY_PROVIDER_FETCH_ADDITIONAL_INFO_ENTRIES_PREFIX = "identityProvider.additionalInfoEntriesPrefix";
	public static final String SETTING_IDENTITY_PROVIDER_FETCH_ADDITIONAL_INFO_URL_BASIC_AUTH_USERNAME = "identityProvider.additionalInfoUrlBasicAuthUsername";
	public static final String SETTING_IDENTITY_PROVIDER_FETCH_ADDITIONAL_INFO_URL_BASIC_AUTH_PASSWORD = "identityProvider.additionalInfoUrlBasicAuthPassword";
	public static final String SETTING_IDENTITY_PROVIDER_PASSWORD_VALIDATION_REGEXP = "identityProvider_pwdValidationRegExp";
	public static final String SETTING_IDENTITY_PROVIDER_USS_CHANGE_PASSWORD_ENABLED = "identityProvider_ussChangePasswordEnabled";
	public static final String SETTING_IDENTITY_PROVIDER_USS_CHANGE_ORGANISATION_ENABLED = "identityProvider_ussChangeOrganisationEnabled";
	public static final String SETTING_IDENTITY_PROVIDER_JDBC_DATASOURCE = "identityProvider_jdbc_dataSource";
	public static final String SETTING_IDENTITY_PROVIDER_OIDC_CLIENT_ID = "identityProvider_oidc_clientId";
	public static final String SETTING_IDENTITY_PROVIDER_OIDC_CLIENT_SECRET = "identityProvider_oidc_clientSecret";
	public static final String SETTING_IDENTITY_PROVIDER_OIDC_SCOPE = "identityProvider_oidc_scope";
	public static final String SETTING_IDENTITY_PROVIDER_OIDC_CLAIM_NAME_ROLES = "identityProvider_oidc_claimNameRoles";
	public static final String SETTING_IDENTITY_PROVIDER_OIDC_CLAIM_NAME_ORGANISATIONS = "identityProvider_oidc_claimNameOrganisations";
	public static final String SETTING_IDENTITY_PROVIDER_OIDC_CLAIM_NAME_RIGHTS = "identityProvider_oidc_claimNameRights";
	public static final String SETTING_IDENTITY_PROVIDER_OIDC_METADATA_DISCOVERY_URI = "identityProvider_oidc_metadataDiscoveryUri";
	public static final String SETTING_IDENTITY_PROVIDER_OIDC_POST_AUTHENTICATION_REDIRECT_URI = "identityProvider_oidc_postAuthenticationRedirectUri";
	public static final String SETTING_IDENTITY_PROVIDER_OIDC_POST_LOGOUT_REDIRECT_URI = "identityProvider_oidc_postLogoutRedirectUri";


	/**
	 * 480 minutes is eight hours.
	 */
	public static final int DEFAULT_VALUE_SETTING_IDENTITY_PROVIDER_SESSION_EXPIRATION_MINUTES = 480;



	@Override
	public String getName() {
		return NAME;
	}



	@Override
	public ModuleConfiguration getDefaultInstanceConfiguration(final String moduleId) {
		return ModuleConfigurationBuilder.newInstance()
				.withModuleId(moduleId)
				.withInstanceId(null)
				.withInstanceType(IdentityProviderInstanceType.NAME)
				.addSortableGroupedSettingsFromFile(FrameworkUtil.getBundle(getClass()), "defaults/backendconnections/default_instance_settings_identityprovider.json")
				.build();
	}



}
