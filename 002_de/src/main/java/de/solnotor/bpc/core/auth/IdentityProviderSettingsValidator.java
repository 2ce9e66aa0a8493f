/*
 * Checks identity-provider settings of the backend connection module in two passes. The
 * per-setting pass validates the provider name and the session expiration minutes, and checks that
 * values assigned inside the mappings do not differ only in letter case. The whole-instance pass
 * looks at the chosen provider and then probes the configured URL, looks up a JDBC data source
 * through the tracked DatabaseManager, or checks an OIDC or Keycloak configuration and contacts a
 * Keycloak admin client. Each failure is reported by throwing a ValidationException that carries
 * an error code, a message key and a parameter map. Both validate methods return null rather than
 * a list of warnings.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingValidator;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.core.auth.oidc.KeycloakAdminClient;
import de.solnotor.bpc.core.auth.oidc.KeycloakAdminClientBuilder;
import de.solnotor.bpc.core.auth.oidc.KeycloakIdentityProvider;
import de.solnotor.bpc.core.auth.oidc.OidcIdentityProvider;
import de.solnotor.bpc.core.db.DataSourceNotFoundException;
import de.solnotor.bpc.core.db.DatabaseManager;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.FrontendWarningException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.core.utils.SettingUtil;
import de.solnotor.bpc.core.utils.StringUtil;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;

import org.osgi.framework.BundleContext;

/**
 * <p>
 * Validates the 'identityProvider', 'identityProvider_configuration', 'identityProvider_mappings' and
 * 'identityProvider_sessionExpirationMinutes' settings.
 * </p>
 */
public class IdentityProviderSettingsValidator implements SettingValidator {
    private static final Logger LOG = Logger.getLogger(IdentityProviderSettingsValidator.class.getName());

    private final BundleContext bundleContext;
    /**
     * Read only by validateJdbc, at validation time. If no DatabaseManager service is available,
     * the ServiceNotFoundException is turned into a SERVICE_NOT_FOUND validation error.
     */
    private final BpcServicesTracker<DatabaseManager> databaseManagerTracker;

    public IdentityProviderSettingsValidator(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
    }

    @Override
    public void destroy() {
        LOG.info("destroy");
        // Tracker cleanup is handed to BpcServicesTracker.stopAll with this validator as the
        // argument.
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public boolean canValidate(String moduleId, String moduleInstanceId, String instanceType) {
        // Both comparisons ignore case, so "BackendConnection" with "IDENTITY_PROVIDER" also
        // matches. The module instance id is never consulted.
        return "backendconnection".equalsIgnoreCase(moduleId) && "identity_provider".equalsIgnoreCase(instanceType);
    }

    @Override
    public boolean canValidate(final Setting setting) {
        // The instance type is compared ignoring case, but the setting name on the return line is
        // matched exactly by List.contains. So "identityprovider" is not selected here, even
        // though validate compares names ignoring case.
        if ("identity_provider".equalsIgnoreCase(setting.getInstanceType())) {
            List<String> settingsToValidate = Arrays.asList("identityProvider",
                    "identityProvider_mappings", "identityProvider_configuration",
                    "identityProvider_sessionExpirationMinutes");
            return settingsToValidate.contains(setting.getName());
        }

        return false;
    }

    @Override
    public List<FrontendWarningException> validate(final Setting setting) throws ValidationException {
        LOG.info("validate setting:" + setting.getName());

        // The name checks are separate if blocks, not else-if, but at most one can match because
        // the four names differ. The value is cast to String, so a non-string value fails with
        // ClassCastException.
        if (setting.getName().equalsIgnoreCase("identityProvider")) {
            String identityProvider = (String) setting.getValue();

            if (StringUtil.isNullOrEmpty(identityProvider)) {
                throw new ValidationException(CoreErrorCode.VALIDATION_MISSING_INPUT,
                        "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_MISSING_IDENTITY_PROVIDER",
                        MapUtil.mapOf("field", "identityProvider"));
            }

            // List.contains is case-sensitive, so "Local" or "OIDC" is rejected. The full list is
            // put into the error parameters so the message can show the supported names.
            List<String> knownIdentityProviders = Arrays.asList("local", "karaf", "inubit", "jdbc", "keycloak",
                    "oidc");

            if (!knownIdentityProviders.contains(identityProvider)) {
                throw new ValidationException(CoreErrorCode.VALIDATION_INVALID_INPUT,
                        "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_UNKNOWN_IDENTITY_PROVIDER",
                        MapUtil.mapOf("field", "identityProvider",
                                "identityProvider", identityProvider,
                                "supportedIdentityProviders", knownIdentityProviders));
            }
        }

        if (setting.getName().equalsIgnoreCase("identityProvider_sessionExpirationMinutes")) {
            Object sessionExpirationMinutesObject = setting.getValue();

            // Null is checked first so that a missing value gets VALIDATION_MISSING_INPUT instead
            // of the minimum-value error.
            if (sessionExpirationMinutesObject == null) {
                throw new ValidationException(CoreErrorCode.VALIDATION_MISSING_INPUT,
                        "CORE_ERROR_IDENTITY_PROVIDER_SETTING_MISSING",
                        MapUtil.mapOf("field", "identityProvider_sessionExpirationMinutes"));
            }

            // The -1 fallback also falls into the <= 0 branch, so any case where getValueAsInt
            // returns its fallback is rejected. For example, 0 and -5 are rejected and 1 is
            // accepted.
            if (SettingUtil.getValueAsInt(setting, -1) <= 0) {
                throw new ValidationException(CoreErrorCode.VALIDATION_INVALID_INPUT,
                        "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_MIN_NUMERIC_VALUE",
                        MapUtil.mapOf("field", "identityProvider_sessionExpirationMinutes",
                                "minValue", 0));
            }
        }

        if (setting.getName().equalsIgnoreCase("identityProvider_mappings")) {
            Object idpMappingsObject = setting.getValue();

            // Only map values are inspected. A null or non-map mappings value passes without
            // error.
            if (idpMappingsObject instanceof Map) {
                Map<String, Object> idpMappings = (Map<String, Object>) idpMappingsObject;
                validateIdentityProviderMappings(idpMappings);
            }
        }

        // Null, not an empty list, is returned, so this validator never yields warnings.
        return null;
    }

    /**
     * First rejects any top-level key that is not one of the four allowed names; keys are
     * lower-cased before the lookup, so "Roles" is accepted. Then the whole nested structure is
     * walked three times, once per assigned-value key. Each walk has its own accumulator list.
     */
    private void validateIdentityProviderMappings(Map<String, Object> mappings) throws ValidationException {
        LOG.info("validateIdentityProviderMappings mappings=" + mappings);

        Set<String> validTopLevelKeys = Set.of("organisations", "roles", "rights", "users");

        for (String topLevelKey : mappings.keySet()) {
            if (!validTopLevelKeys.contains(topLevelKey.toLowerCase())) {
                throw new ValidationException(CoreErrorCode.VALIDATION_INVALID_INPUT,
                        "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_INVALID_TOP_LEVEL_KEY_IN_MAPPINGS",
                        MapUtil.mapOf("topLevelKey", topLevelKey, "field", "identityProvider_mappings"));
            }
        }

        // Separate accumulators mean that an organisation "Admin" and a role "admin" do not
        // conflict. Only values of the same kind are compared with each other.
        List<String> assignedOrganisations = new ArrayList<>();
        List<String> assignedRoles = new ArrayList<>();
        List<String> assignedRights = new ArrayList<>();

        caseSensitiveValuesCheck(mappings, assignedOrganisations, "assignedOrganisations");
        caseSensitiveValuesCheck(mappings, assignedRoles, "assignedRoles");
        caseSensitiveValuesCheck(mappings, assignedRights, "assignedRights");
    }

    /**
     * Depth-first walk over nested maps. An entry whose key equals assignedValuesKey exactly
     * (case-sensitive) is read as a list of strings. Each element is checked against every value
     * collected so far and then appended. Every other entry's value is recursed into, and a
     * non-map value ends the descent at the instanceof test. The accumulator is shared across the
     * whole walk, so conflicts are found across users. Example:
     * users.alice.assignedRoles=["Admin"] is collected first; when
     * users.bob.assignedRoles=["admin"] is checked, "Admin" is already in the list and an
     * exception is thrown.
     */
    private void caseSensitiveValuesCheck(Object mappings, List<String> alreadyAssignedValues,
                                          String assignedValuesKey) throws ValidationException {
        if (mappings instanceof Map) {
            Map m = (Map) mappings;

            for (Object mk : m.keySet()) {
                if (mk instanceof String && assignedValuesKey.equals(mk)) {
                    List<String> assignedValues = (List<String>) m.get(assignedValuesKey);

                    for (String assignedValue : assignedValues) {
                        checkIfValueExistsAlreadyInOtherCaseSensitivity(alreadyAssignedValues, assignedValue,
                                assignedValuesKey);
                        // Values are appended even when an identical one is already present. Exact
                        // duplicates are accepted and only stored again.
                        alreadyAssignedValues.add(assignedValue);
                    }
                }

                else {
                    // Lists are not maps, so the descent stops at them. A map nested inside a list
                    // is never visited.
                    caseSensitiveValuesCheck(m.get(mk), alreadyAssignedValues, assignedValuesKey);
                }
            }
        }
    }

    /**
     * Throws only when a stored value equals the new one ignoring case but differs in exact
     * spelling, so "Admin" against "Admin" passes. The scan is linear, so the total work grows
     * quadratically with the number of assigned values.
     */
    private void checkIfValueExistsAlreadyInOtherCaseSensitivity(List<String> containerValues, String value,
                                                                 String assignedType) throws ValidationException {
        for (String containerValue : containerValues) {
            if (containerValue.equalsIgnoreCase(value) && !containerValue.equals(value)) {
                throw new ValidationException(CoreErrorCode.VALIDATION_INVALID_INPUT,
                        "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_INVALID_MAPPINGS_VALUE",
                        MapUtil.mapOf("field", "identityProvider_mappings",
                                "assignedType", assignedType,
                                "value", value,
                                "otherValue", containerValue));
            }
        }
    }

    /**
     * Reads the provider name from the settings map and dispatches on it. The equals checks are
     * case-sensitive, so only exact names reach a provider-specific check.
     */
    @Override
    public List<FrontendWarningException> validate(final String moduleId, final String moduleInstanceId,
                                                   final String instanceType, final Map<String, Setting> settings) throws ValidationException {
        LOG.info("validate moduleId=" + moduleId + ", moduleInstanceId=" + moduleInstanceId + ", instanceType="
                + instanceType + ", settings:...");

        String identityProvider = (String) settings.get("identityProvider").getValue();

        // "local" and "karaf" need no further check. Any other name not listed in the branches
        // below also passes silently here; unknown names are rejected only by the per-setting
        // validate.
        if (!identityProvider.equals("local") && !identityProvider.equals("karaf")) {
            if (identityProvider.equals("inubit")) {
                validateJaasInubit(settings);
            } else if (identityProvider.equals("jdbc")) {
                validateJdbc(settings);
            } else if (identityProvider.equals("oidc")) {
                validateOidc(settings);
            } else if (identityProvider.equals("keycloak")) {
                validateKeycloak(settings);
            }
        }

        return null;
    }

    /**
     * For "inubit", the only requirement is a syntactically valid, reachable URL.
     */
    private void validateJaasInubit(Map<String, Setting> settings) throws ValidationException {
        LOG.info("validateJaasInubit settings=...");

        String idpUrl = (String) settings.get("identityProvider.url").getValue();

        validateUrl(idpUrl, "identityProvider.url");
    }

    private void validateJdbc(Map<String, Setting> settings) throws ValidationException {
        LOG.info("validateJdbc settings=...");

        Map<String, Object> jdbcSettings = (Map<String, Object>) settings.get("identityProvider_configuration").getValue();

        // A null configuration and an empty map both count as missing input.
        if (jdbcSettings == null || jdbcSettings.isEmpty()) {
            throw new ValidationException(CoreErrorCode.VALIDATION_MISSING_INPUT,
                    "CORE_ERROR_IDENTITY_PROVIDER_SETTING_MISSING",
                    MapUtil.mapOf("field", "identityProvider_configuration"));
        }

        String datasourceName = (String) jdbcSettings.get("datasource");

        if (StringUtil.isNullOrEmpty(datasourceName)) {
            throw new ValidationException(CoreErrorCode.VALIDATION_MISSING_INPUT,
                    "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_JDBC_DATASOURCE_MISSING",
                    MapUtil.mapOf("field", "identityProvider_configuration"));
        }

        // getDataSource is called only so that it throws for an unknown name; the returned data
        // source is discarded. The two failure modes are mapped to distinct error codes below.
        try {
            DatabaseManager databaseManager = databaseManagerTracker.getService();
            databaseManager.getDataSource(datasourceName);
        } catch (ServiceNotFoundException e) {
            throw new ValidationException(CoreErrorCode.SERVICE_NOT_FOUND,
                    "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_JDBC_DATABASE_MANAGER_MISSING",
                    MapUtil.mapOf("field", "identityProvider_configuration", "dataSource", datasourceName));
        } catch (DataSourceNotFoundException e) {
            throw new ValidationException(CoreErrorCode.DATABASE_DATASOURCE_NOT_FOUND,
                    "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_JDBC_DATASOURCE_DOES_NOT_EXIST",
                    MapUtil.mapOf("field", "identityProvider_configuration", "dataSource", datasourceName));
        }
    }

    /**
     * The URL is checked before the configuration. So when both are wrong, the URL error is the
     * one reported.
     */
    private void validateOidc(Map<String, Setting> settings) throws ValidationException {
        LOG.info("validateOidc settings=...");

        String idpUrl = (String) settings.get("identityProvider.url").getValue();
        Map<String, Object> idpConfig =
                (Map<String, Object>) settings.get("identityProvider_configuration").getValue();

        validateUrl(idpUrl, "identityProvider.url");

        if (idpConfig == null || idpConfig.isEmpty()) {
            throw new ValidationException(CoreErrorCode.VALIDATION_MISSING_INPUT,
                    "CORE_ERROR_IDENTITY_PROVIDER_SETTING_MISSING",
                    MapUtil.mapOf("field", "identityProvider_configuration"));
        }

        // Any exception from the configuration check, including runtime exceptions, becomes
        // VALIDATION_INVALID_INPUT. The exception message is stored as the "error" parameter and
        // the exception is kept as the cause.
        try {
            OidcIdentityProvider.checkOidcConfiguration(idpConfig);
        } catch (Exception e) {
            throw new ValidationException(CoreErrorCode.VALIDATION_INVALID_INPUT,
                    "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_OIDC",
                    MapUtil.mapOf("field", "identityProvider_configuration",
                            "error", e.getMessage()), e);
        }
    }

    /**
     * Follows the same URL-then-configuration order as validateOidc. In addition, it builds an
     * admin client from the nested "keycloak" map and asks it to validate.
     */
    private void validateKeycloak(Map<String, Setting> settings) throws ValidationException {
        LOG.info("validateKeycloak settings=...");

        String idpUrl = (String) settings.get("identityProvider.url").getValue();
        Map<String, Object> idpConfig =
                (Map<String, Object>) settings.get("identityProvider_configuration").getValue();

        validateUrl(idpUrl, "identityProvider.url");

        if (idpConfig == null || idpConfig.isEmpty()) {
            throw new ValidationException(CoreErrorCode.VALIDATION_MISSING_INPUT,
                    "CORE_ERROR_IDENTITY_PROVIDER_SETTING_MISSING",
                    MapUtil.mapOf("field", "identityProvider_configuration"));
        }

        try {
            KeycloakIdentityProvider.checkKeycloakConfiguration(idpConfig);

            Map<String, Object> keycloakConfiguration = (Map<String, Object>) idpConfig.get("keycloak");

            // Each admin client parameter defaults to null when its key is absent. The decision on
            // missing values is left to the builder and to validate.
            String adminClientServerUrl = MapUtil.getValueAsString(keycloakConfiguration,
                    "adminclient_server_url", null);
            String adminClientRealm = MapUtil.getValueAsString(keycloakConfiguration,
                    "adminclient_realm", null);
            String adminClientClientId = MapUtil.getValueAsString(keycloakConfiguration,
                    "adminclient_client_id", null);
            String adminClientUsername = MapUtil.getValueAsString(keycloakConfiguration,
                    "adminclient_username", null);
            String adminClientPassword = MapUtil.getValueAsString(keycloakConfiguration,
                    "adminclient_password", null);

            KeycloakAdminClient keycloakAdminClient = KeycloakAdminClientBuilder.builder()
                    .serverUrl(adminClientServerUrl)
                    .realm(adminClientRealm)
                    .clientId(adminClientClientId)
                    .username(adminClientUsername)
                    .password(adminClientPassword)
                    .build();

            // Failures from the configuration check, the nested-map cast, the builder or this call
            // all land in the single catch below.
            keycloakAdminClient.validate();

        } catch (Exception e) {
            // Unlike the OIDC branch, this uses getLocalizedMessage for the "error" parameter.
            throw new ValidationException(CoreErrorCode.VALIDATION_INVALID_INPUT,
                    "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_KEYCLOAK",
                    MapUtil.mapOf("field", "identityProvider_configuration",
                            "error", e.getLocalizedMessage()), e);
        }
    }

    /**
     * Checks both syntax and reachability. new URL rejects malformed strings, toURI applies the
     * stricter URI grammar, and connect actually contacts the host. Failures are sorted into
     * syntax, SSL and everything else, each with its own message key.
     */
    private void validateUrl(String url, String fieldName) throws ValidationException {
        if (StringUtil.isNullOrEmpty(url)) {
            throw new ValidationException(CoreErrorCode.VALIDATION_MISSING_INPUT,
                    "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_URL_MISSING",
                    MapUtil.mapOf("field", fieldName));
        }

        try {
            URL u = new URL(url);
            // The returned URI is ignored; the call exists only for the URISyntaxException it may
            // throw.
            u.toURI();

            URLConnection conn = u.openConnection();
            // Opens a real network connection. Only HTTP(S) connections are explicitly
            // disconnected afterwards.
            conn.connect();
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).disconnect();
            }
        } catch (MalformedURLException | URISyntaxException | IllegalArgumentException ex) {
            throw new ValidationException(CoreErrorCode.VALIDATION_INVALID_INPUT,
                    "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_URL_SYNTAX_RELATED",
                    MapUtil.mapOf("field", fieldName, "url", url,
                            "error", ex.getMessage()));
        } catch (SSLException ex) {
            // This clause must stay before the general catch, because SSLException is an
            // IOException and would otherwise be reported with the generic key.
            throw new ValidationException(CoreErrorCode.VALIDATION_INVALID_INPUT,
                    "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_URL_SSL_RELATED",
                    MapUtil.mapOf("field", fieldName, "url", url,
                            "error", ex.getMessage()));
        } catch (Exception ex) {
            // Catches everything not classified above, such as an unknown host or a refused
            // connection.
            throw new ValidationException(CoreErrorCode.VALIDATION_INVALID_INPUT,
                    "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_URL",
                    MapUtil.mapOf("field", fieldName, "url", url,
                            "error", ex.getMessage()));
        }
    }

}
