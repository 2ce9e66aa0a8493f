/*
 * Gives typed read access to identity provider settings kept in a ModuleConfiguration, built
 * either from a raw settings map (wrapped in a SimpleModuleConfig) or from an existing
 * configuration. Each getter looks up one fixed setting key and converts the value, most of them
 * passing a default such as "karaf", 480 minutes, "none" or an empty list. Nothing is cached;
 * every call reads its setting again from the wrapped configuration, so the getters can be called
 * in any order.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationImpl;
import de.solnotor.bpc.module.simple.SimpleModuleConfig;

import java.util.List;
import java.util.Map;

public class IdentityProviderConfiguration {

  private final ModuleConfiguration moduleConfiguration;

  public IdentityProviderConfiguration(Map<String, Setting> settings) {
    moduleConfiguration = new SimpleModuleConfig(settings);
  }

  public IdentityProviderConfiguration(ModuleConfiguration moduleConfiguration) {
    this.moduleConfiguration = moduleConfiguration;
  }

  /**
   * Only a ModuleConfigurationImpl carries an instance id here. For any other ModuleConfiguration
   * implementation the result is null.
   */
  public String getInstanceId() {
    if (moduleConfiguration instanceof ModuleConfigurationImpl) {
      return ((ModuleConfigurationImpl) moduleConfiguration).getInstanceId();
    } else {
      return null;
    }
  }

  public ModuleConfiguration getModuleConfiguration() {
    return moduleConfiguration;
  }

  /**
   * Key separators differ from one setting to the next (for example "identityProvider.url" against
   * "identityProvider_ussUrl"), so each key has to be spelled exactly as written. The provider
   * name defaults to "karaf".
   */
  public String getIdentityProviderName() {
    return moduleConfiguration.getSettingValue("identityProvider").asString("karaf");
  }

  public String getIdentityProviderUrl() {
    return moduleConfiguration.getSettingValue("identityProvider.url").asString(null);
  }

  public String getUserSelfServiceUrl() {
    return moduleConfiguration.getSettingValue("identityProvider_ussUrl").asString(null);
  }

  public String getIdentityProviderHealthCheckUrl() {
    return moduleConfiguration.getSettingValue("identityProvider_healthEndpoint").asString(null);
  }

  public int getSessionExpirationInMinutes() {
    // The default is 60 * 8 = 480 minutes, which is eight hours.
    return moduleConfiguration.getSettingValue("identityProvider_sessionExpirationMinutes").asInt(60 * 8);
  }

  public IdentityProviderMappings getIdentityProviderMappings() {
    // A null map gives a null result rather than an empty IdentityProviderMappings. The raw Map
    // cast passes the Map<String, Object> to the IdentityProviderMappings constructor as an
    // unchecked conversion.
    Map<String, Object> identityProviderMappingsMap = moduleConfiguration.getSettingValue("identityProvider_mappings").asMap(null);
    return identityProviderMappingsMap == null ? null : new IdentityProviderMappings((Map) identityProviderMappingsMap);
  }

  public String getPasswordValidationRegExp() {
    return moduleConfiguration.getSettingValue("identityProvider_pwdValidationRegExp").asString(null);
  }

  public boolean isFetchAdditionalInfoEnabled() {
    return moduleConfiguration.getSettingValue("identityProvider.additionalInfoEnabled").asBoolean(false);
  }

  public String getFetchAdditionalInfoEntriesPrefix() {
    return moduleConfiguration.getSettingValue("identityProvider.additionalInfoEntriesPrefix").asString();
  }

  public String getFetchAdditionalInfoUrl() {
    return moduleConfiguration.getSettingValue("identityProvider.additionalInfoUrl").asString(null);
  }

  public String getFetchAdditionalInfoUrlBasicAuthUsername() {
    return moduleConfiguration.getSettingValue("identityProvider.additionalInfoUrlBasicAuthUsername").asString(null);
  }

  public String getFetchAdditionalInfoUrlBasicAuthPassword() {
    return moduleConfiguration.getSettingValue("identityProvider.additionalInfoUrlBasicAuthPassword").asString(null);
  }

  public String getJdbcDatasource() {
    return moduleConfiguration.getSettingValue("identityProvider_jdbc_dataSource").asString(null);
  }

  public String getOidcClientId() {
    // The OIDC client and claim settings are trimmed before they are returned. Their default is
    // null.
    return moduleConfiguration.getSettingValue("identityProvider_oidc_clientId").asTrimmedString(null);
  }

  public String getOidcClientSecret() {
    return moduleConfiguration.getSettingValue("identityProvider_oidc_clientSecret").asTrimmedString(null);
  }

  public String getOidcScope() {
    return moduleConfiguration.getSettingValue("identityProvider_oidc_scope").asTrimmedString(null);
  }

  public String getOidcClaimNameRoles() {
    return moduleConfiguration.getSettingValue("identityProvider_oidc_claimNameRoles").asTrimmedString(null);
  }

  public String getOidcClaimNameOrganisations() {
    return moduleConfiguration.getSettingValue("identityProvider_oidc_claimNameOrganisations").asTrimmedString(null);
  }

  public String getOidcClaimNameRights() {
    return moduleConfiguration.getSettingValue("identityProvider_oidc_claimNameRights").asTrimmedString(null);
  }

  public List<Map<String, Object>> getOidcMetadataDiscoveryUri() {
    // These OIDC URI settings are read as lists of maps rather than as single strings.
    // KeycloakAdminUrlResolver parses the Keycloak admin URI list, which has the same shape, with
    // OidcUri.
    return moduleConfiguration.getSettingValue("identityProvider_oidc_metadataDiscoveryUri").asList();
  }

  public List<Map<String, Object>> getOidcPostAuthenticationRedirectUri() {
    return moduleConfiguration.getSettingValue("identityProvider_oidc_postAuthenticationRedirectUri").asList();
  }

  public List<Map<String, Object>> getOidcPostLogoutRedirectUri() {
    return moduleConfiguration.getSettingValue("identityProvider_oidc_postLogoutRedirectUri").asList();
  }

  public String getOidcPkceMethod() {
    // The PKCE method defaults to the string "none", not null.
    return moduleConfiguration.getSettingValue("identityProvider_oidc_pkceMethod").asString("none");
  }

  public boolean isOidcAccessTokenAuthenticationEnabled() {
    return moduleConfiguration.getSettingValue("identityProvider_oidc_allowAccessTokenAuthentication").asBoolean(false);
  }

  public boolean isOidcAccessTokenCheckAtIdpEnabled() {
    return moduleConfiguration.getSettingValue("identityProvider_oidc_verifyAccessTokenAtIDP").asBoolean(false);
  }

  public boolean isAddRolesAsRealmRolesEnabled() {
    // Unlike the other boolean flags in this class, this one defaults to true.
    return moduleConfiguration.getSettingValue("identityProvider_keycloak_addRolesToRealm").asBoolean(true);
  }

  public boolean isShowOnlyBpcGroupsEnabled() {
    return moduleConfiguration.getSettingValue("identityProvider_keycloak_onlyShowBpcGroups").asBoolean(false);
  }

  public List<Map<String, Object>> getKeycloakAdminUri() {
    // The default is an empty list. KeycloakAdminUrlResolver.resolveAdminRealmUrl treats an empty
    // list as the signal to derive the admin URL from the OIDC discovery URL.
    return moduleConfiguration.getSettingValue("identityProvider_keycloak_adminUri").asList(List.of());
  }

}
