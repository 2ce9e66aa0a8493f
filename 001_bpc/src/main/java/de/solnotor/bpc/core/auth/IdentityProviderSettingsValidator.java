/*
 * Checks the identity-provider settings of the backendconnection module, first one setting at a
 * time and then the settings as a whole. validate(Setting) covers the provider name, the session
 * expiry and the mappings tree, which it walks recursively to reject values that differ only by
 * letter case. validate(moduleId, ..., settings) switches on the chosen provider. For jdbc it
 * looks up the data source through a tracked DatabaseManager; for oidc and keycloak it checks the
 * OIDC configuration and then probes the configured URIs over HTTP. Every problem is reported by
 * throwing ValidationException with a message key and a parameter map, and neither validate method
 * returns warnings.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingValidator;
import de.solnotor.bpc.api.SettingValue;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.db.exception.DataSourceNotFoundException;
import de.solnotor.bpc.api.exception.FrontendWarningException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.auth.oidc.OidcIdentityProvider;
import de.solnotor.bpc.core.auth.oidc.OidcUri;
import de.solnotor.bpc.module.simple.SimpleSettingValueImpl;
import de.solnotor.bpc.util.BpcTrustStore;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.SetUtil;
import de.solnotor.bpc.util.StringUtil;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

import static de.solnotor.bpc.api.exception.BpcErrorCode.DATABASE_DATASOURCE_NOT_FOUND;
import static de.solnotor.bpc.api.exception.BpcErrorCode.SERVICE_NOT_FOUND;
import static de.solnotor.bpc.api.exception.BpcErrorCode.VALIDATION_INVALID_INPUT;
import static de.solnotor.bpc.api.exception.BpcErrorCode.VALIDATION_MISSING_INPUT;

public class IdentityProviderSettingsValidator implements SettingValidator {


    private final static Logger LOGGER = LogManager.getLogger(IdentityProviderSettingsValidator.class);

    private final BundleContext bundleContext;
    /**
     * Looks up the DatabaseManager service on each validateJdbc call, so a missing manager
     * surfaces there as ServiceNotFoundException, not at construction.
     */
    private final BpcServicesTracker<DatabaseManager> databaseManagerTracker;

    public IdentityProviderSettingsValidator(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        this.databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
    }

    @Override
    public void destroy() {
        LOGGER.info("destroy");

        // Hands this instance to BpcServicesTracker.stopAll so the trackers created for it, such
        // as databaseManagerTracker, are shut down.
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public boolean canValidate(String moduleId, String moduleInstanceId, String instanceType) {
        // Both names compare case-insensitively, so moduleId "BackendConnection" with instance
        // type "IDENTITY_PROVIDER" is accepted; moduleInstanceId is not used.
        return "backendconnection".equalsIgnoreCase(moduleId) && "identity_provider".equalsIgnoreCase(instanceType);
    }

    @Override
    public boolean canValidate(Setting setting) {
        // The instance type compares case-insensitively, but the name lookup below uses
        // List.contains, which is case-sensitive, so "identityprovider" in lower case is not
        // claimed here.
        if ("identity_provider".equalsIgnoreCase(setting.getInstanceType())) {
            List<String> settingsToValidate = Arrays.asList("identityProvider"
                    , "identityProvider_mappings"
                    , "identityProvider_sessionExpirationMinutes"
                    , "identityProvider_jdbc_dataSource"
                    , "identityProvider_oidc_clientId"
                    , "identityProvider_oidc_clientSecret"
                    , "identityProvider_oidc_scope"
                    , "identityProvider_oidc_claimNameRights"
                    , "identityProvider_oidc_claimNameRoles"
                    , "identityProvider_oidc_claimNameOrganisations"
                    , "identityProvider_oidc_metadataDiscoveryUri"
                    , "identityProvider_oidc_postAuthenticationRedirectUri"
                    , "identityProvider_oidc_postLogoutRedirectUri"
            );
            return settingsToValidate.contains(setting.getName());
        }

        return false;
    }

    @Override
    public List<FrontendWarningException> validate(Setting setting) throws ValidationException {
        LOGGER.info("validate setting:{}", setting);

        // check: identityProvider not missing and value known
        if (setting.getName().equalsIgnoreCase("identityProvider")) {
            // The cast expects a String value. A null or empty string fails as missing, and any
            // other value must exactly match one of the five names, so "OIDC" in upper case is
            // rejected as unknown.
            String identityProvider = (String) setting.getValue();
            if (StringUtil.isNullOrEmpty(identityProvider)) {
                throw new ValidationException(VALIDATION_MISSING_INPUT, "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_MISSING_IDENTITY_PROVIDER", MapUtil.mapOf("field", "identityProvider"));
            }
            List<String> knownIdentityProviders = Arrays.asList("local", "karaf", "jdbc", "keycloak", "oidc");

            if (!knownIdentityProviders.contains(identityProvider)) {
                throw new ValidationException(VALIDATION_INVALID_INPUT, "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_UNKNOWN_IDENTITY_PROVIDER", MapUtil.mapOf("field", "identityProvider", "identityProvider", identityProvider, "supportedIdentityProviders", knownIdentityProviders));
            }
        }

        // check: not missing and valid _sessionExpirationMinutes
        if (setting.getName().equalsIgnoreCase("identityProvider_sessionExpirationMinutes")) {

            // A null raw value is reported as missing. Otherwise asInt is given -1 as fallback,
            // and any result at or below zero is rejected: "30" passes, while "0" or "-5" fails
            // with minValue 0.
            if (setting.getValue() == null) {
                throw new ValidationException(VALIDATION_MISSING_INPUT, "CORE_ERROR_IDENTITY_PROVIDER_SETTING_MISSING", MapUtil.mapOf("field", "identityProvider_sessionExpirationMinutes"));
            } else if (setting.getSettingValue().asInt(-1) <= 0) {
                throw new ValidationException(VALIDATION_INVALID_INPUT, "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_MIN_NUMERIC_VALUE", MapUtil.mapOf("field", "identityProvider_sessionExpirationMinutes", "minValue", 0));
            }
        }

        // check: identityProvider_mappings including assigned organisations
        if (setting.getName().equalsIgnoreCase("identityProvider_mappings")) {
            // as map e.g. { "organisations": {...}, "roles": {...} ...}
            Object idpMappingsObject = setting.getValue();

            // Only a Map value is checked; a null value or a value of any other type passes this
            // branch without error.
            if (idpMappingsObject instanceof Map) {
                validateIdentityProviderMappings((Map<String, Object>) idpMappingsObject);
            }

        }


        // Null is returned instead of a warning list, because every failure above leaves by
        // exception.
        return null;
    }


    /**
     * Validates the IdentityProviderMapping input of backendconnection/identityProviderInstance/<instance-id>/setting/identityProvider_mappings.
     *
     * @param mappings e.g. { <br>
     *                 "organisations", { ... }
     *                 "roles", "{ ... }"
     *                 // any other top level nodes than organisations, roles, rights and users result in a ValidationException
     *                 }
     * @throws ValidationException
     */
    private void validateIdentityProviderMappings(Map<String, Object> mappings) throws ValidationException {
        LOGGER.info("validateIdentityProviderMappings mappings={}", mappings);

        // check: no other top-level keys than organisations, roles, rights, users
        Set<String> validTopLevelKeys = SetUtil.setOf("organisations", "roles", "rights", "users");
        // Keys are lower-cased before the lookup, so "Roles" passes, while "groups" fails with the
        // offending key in the parameters.
        for (String topLevelKey : mappings.keySet()) {
            if (!validTopLevelKeys.contains(topLevelKey.toLowerCase())) {
                throw new ValidationException(VALIDATION_INVALID_INPUT, "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_INVALID_TOP_LEVEL_KEY_IN_MAPPINGS", MapUtil.mapOf("topLevelKey", topLevelKey, "field", "identityProvider_mappings"));
            }
        }

        // check: search through JSON, find assigned values: case sensitivity check

        List<String> assignedOrganisations = new ArrayList<>();
        List<String> assignedRoles = new ArrayList<>();
        List<String> assignedRights = new ArrayList<>();
        // collect assigned values for case sensitivity check
        caseSensitiveValuesCheck(mappings, assignedOrganisations, "assignedOrganisations");
        caseSensitiveValuesCheck(mappings, assignedRoles, "assignedRoles");
        caseSensitiveValuesCheck(mappings, assignedRights, "assignedRights");

    }


    // use recursion to go in depth
    // found "assignedXYZ": [...] leaf, check all values
    private void caseSensitiveValuesCheck(Object mappings, List<String> alreadyAssignedValues, String assignedValuesKey) throws ValidationException {
        // Descends only through nested Maps; lists, strings and nulls end the walk. An assignedXYZ
        // key is therefore found at any Map depth, but not inside a list of maps.
        if (mappings instanceof Map) {
            Map m = (Map) mappings;
            for (Object mk : m.keySet()) {
                // if mk is not the searched key: do recursion

                if (mk instanceof String && assignedValuesKey.equals(mk)) {
                    // The key must match exactly, including case. A key such as "AssignedRoles"
                    // goes to the recursive branch instead, where a list value ends the walk. The
                    // matched value is cast to a list of strings.
                    List<String> assignedValues = (List<String>) m.get(assignedValuesKey);
                    // do case sensitivity check
                    for (String assignedValue : assignedValues) {
                        // Each value is checked against everything collected so far and then
                        // added. The first spelling met in map iteration order becomes otherValue,
                        // and the later one is reported: ["admin"] followed by ["Admin"] fails
                        // with value "Admin" and otherValue "admin".
                        checkIfValueExistsAlreadyInOtherCaseSensitivity(alreadyAssignedValues, assignedValue, assignedValuesKey);
                        alreadyAssignedValues.add(assignedValue);
                    }
                } else {
                    caseSensitiveValuesCheck(m.get(mk), alreadyAssignedValues, assignedValuesKey);
                }
            }
        }
    }

    /**
     * checks if a value exists in other case sensivity. e.g. ["sampleVal", "sampleVal"] is ok, but ["sampleVal", "SampleVal"] is not ok.
     *
     * @param containerValues - already assigned values
     * @param value           - current value
     * @param assignedType
     * @throws ValidationException
     */
    private void checkIfValueExistsAlreadyInOtherCaseSensitivity(List<String> containerValues, String value, String assignedType) throws ValidationException {
        for (String containerValue : containerValues) {
            // Exact duplicates pass because equals is true; only a pair that is equal ignoring
            // case but not exactly equal throws. The scan is linear over all values collected so
            // far.
            if (containerValue.equalsIgnoreCase(value) && !containerValue.equals(value)) {
                throw new ValidationException(VALIDATION_INVALID_INPUT, "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_INVALID_MAPPINGS_VALUE", MapUtil.mapOf("field", "identityProvider_mappings", "assignedType", assignedType, "value", value, "otherValue", containerValue));
            }
        }
    }


    @Override
    public List<FrontendWarningException> validate(String moduleId, String moduleInstanceId, String instanceType, Map<String, Setting> settings) throws ValidationException {
        LOGGER.info("validate moduleId={}, moduleInstanceId={}, instanceType={}, settings=...", moduleId, moduleInstanceId, instanceType);

        // check identityProvider settings
        String identityProvider = (String) settings.get("identityProvider").getValue();

        // The string switch requires a non-null identityProvider setting value. keycloak is
        // validated as OIDC under its own message key, and local, karaf or any other value gets no
        // cross-setting check.
        switch (identityProvider) {
            case "jdbc":
                validateJdbc(settings);
                break;
            case "oidc":
                validateOidc(settings, "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_OIDC");
                break;
            case "keycloak":
                validateOidc(settings, "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_KEYCLOAK");
                break;
            default:
                // no error
                break;

        }

        return null;
    }

    private void validateJdbc(Map<String, Setting> settings) throws ValidationException {
        LOGGER.info("validateJdbc settings=...");

        // The cast expects a String. An absent or empty name is reported as missing before any
        // service lookup.
        String datasourceName = (String) settings.get("identityProvider_jdbc_dataSource").getValue();
        // check: datasource missing? error no datasource provided
        if (StringUtil.isNullOrEmpty(datasourceName)) {
            throw new ValidationException(VALIDATION_MISSING_INPUT, "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_JDBC_DATASOURCE_MISSING", MapUtil.mapOf("field", "identityProvider_jdbc_dataSource"));
        }
        // check: datasource not exists?
        try {
            // getDataSource is called only for its exceptions, and the returned data source is
            // discarded. A missing DatabaseManager and an unknown data source map to distinct
            // error codes and message keys.
            DatabaseManager databaseManager = databaseManagerTracker.getService();
            databaseManager.getDataSource(datasourceName);
        } catch (ServiceNotFoundException e) {
            throw new ValidationException(SERVICE_NOT_FOUND, "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_JDBC_DATABASE_MANAGER_MISSING", MapUtil.mapOf("field", "identityProvider_jdbc_dataSource", "dataSource", datasourceName));
        } catch (DataSourceNotFoundException e) {
            throw new ValidationException(DATABASE_DATASOURCE_NOT_FOUND, "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_JDBC_DATASOURCE_DOES_NOT_EXIST", MapUtil.mapOf("field", "identityProvider_jdbc_dataSource", "dataSource", datasourceName));
        }
    }

    /**
     * validates :
     * - the OIDC configuration via OidcIdentityProvider.checkOidcConfiguration
     * - the configured URIs
     *
     * @param settings
     * @param validationErrorMessageKey message key used if the OIDC configuration is invalid
     * @throws ValidationException
     */
    private void validateOidc(Map<String, Setting> settings, String validationErrorMessageKey) throws ValidationException {
        LOGGER.info("validateOidc settings=...");

        IdentityProviderConfiguration idpConfig;
        try {
            // Any exception from building the configuration or from checkOidcConfiguration is
            // wrapped with the caller's message key and the exception message, so oidc and
            // keycloak report under their own keys. The URI checks run only after this step
            // passes.
            idpConfig = new IdentityProviderConfiguration(settings);
            OidcIdentityProvider.checkOidcConfiguration(idpConfig);

        } catch (Exception e) {
            throw new ValidationException(VALIDATION_INVALID_INPUT, validationErrorMessageKey, MapUtil.mapOf("error", e.getMessage()), e);
        }


        // validate urls as well
        // backendconnection/identityProviderInstance/<instanceId>/<<SETTING>>, where SETTING in
        //	, "identityProvider_oidc_metadataDiscoveryUri"
        //	, "identityProvider_oidc_postAuthenticationRedirectUri"
        //	, "identityProvider_oidc_postLogoutRedirectUri"
        // e.g. identityProvider_oidc_metadataDiscoveryUri can be validated through trying to connect: 'https://<authserver>/auth/realms/<realmname>/.well-known/openid-configuration'
        validateOidcUriSetting(settings, "identityProvider_oidc_metadataDiscoveryUri");
        validateOidcUriSetting(settings, "identityProvider_oidc_postAuthenticationRedirectUri");
        validateOidcUriSetting(settings, "identityProvider_oidc_postLogoutRedirectUri");
    }

    private void validateOidcUriSetting(Map<String, Setting> settings, String settingName) throws ValidationException {
        LOGGER.debug("validateOidcUriSetting settings=..., settingName={}", settingName);

        try {
            Setting oidcUriSetting = settings.get(settingName);
            // The raw setting is wrapped so that its value can be read as a list of maps, which
            // OidcUri turns into one or more URIs.
            SettingValue oidcUriSettingValue = new SimpleSettingValueImpl(oidcUriSetting);

            List<Map<String, Object>> oidcUriConfigValue = oidcUriSettingValue.asList();

            OidcUri oidcUri = new OidcUri(oidcUriConfigValue);

            // A single URI is fetched and must answer with 2xx or 3xx. When there are several
            // URIs, each is only connected to and no response code is read, so a 404 from one of
            // them passes.
            if (oidcUri.isSingle()) {
                // single URI: validate it as URL and check if site responds with a HTTP/2xx or 3xx code

                URI oidcURI = oidcUri.getURIs().iterator().next();

                validateUrl(oidcURI.toString(), settingName, true);
            } else {
                // just validate URI format of all
                for (URI oidcURI : oidcUri.getURIs()) {
                    validateUrl(oidcURI.toString(), settingName, false);
                }
            }
        } catch (URISyntaxException ex) {
            // validateUrl converts its own URISyntaxException, so this catch only sees one raised
            // before validateUrl is called.
            throw new ValidationException(VALIDATION_INVALID_INPUT, "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_URL_SYNTAX_RELATED", MapUtil.mapOf("field", settingName,
                    "error", ex.getMessage()));
        }
    }

    /**
     * validate given url string.
     * - is url valid?
     * - check connection, and the response code if requested
     *
     * @param url
     * @param fieldName
     * @param checkResponseCode
     */
    private void validateUrl(String url, String fieldName, boolean checkResponseCode) throws ValidationException {
        LOGGER.debug("validateUrl url={}, fieldName={}, checkResponseCode={}", url, fieldName, checkResponseCode);

        // check for null
        if (StringUtil.isNullOrEmpty(url)) {
            // Empty input is reported as missing rather than as a syntax error.
            throw new ValidationException(VALIDATION_MISSING_INPUT, "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_URL_MISSING", MapUtil.mapOf("field", fieldName));
        }
        HttpURLConnection conn = null;
        try {
            // new URL rejects an unknown protocol and toURI rejects strings that break URI syntax;
            // both count as syntax errors. A non-HTTP URL such as file: fails the
            // HttpURLConnection cast and lands in the generic catch.
            URL u = new URL(url);
            u.toURI();
            conn = (HttpURLConnection) u.openConnection();
            // The timeouts bound how long validation can block on an unreachable host: 20 s to
            // connect and 10 s to read.
            conn.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(20));
            conn.setReadTimeout((int) TimeUnit.SECONDS.toMillis(10));
            // The trust store is applied before getResponseCode or connect opens the connection,
            // because that is when the server's TLS certificate is checked.
            BpcTrustStore.getInstance().setTo(conn);

            if (checkResponseCode) {
                // getResponseCode opens the connection implicitly. Codes from 200 to 399 pass: 200
                // and 302 are accepted, while 404, 500 or a code below 200 fail.
                int responseCode = conn.getResponseCode();
                // error if responseCode is no 2xx / 3xx
                if (responseCode < HttpServletResponse.SC_OK || responseCode >= HttpServletResponse.SC_BAD_REQUEST) {
                    throw new ValidationException(VALIDATION_INVALID_INPUT, "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_URL_UNEXPECTED_RESPONSE_CODE", MapUtil.mapOf("field", fieldName, "url", url, "responseCode", responseCode));
                }
            } else {
                conn.connect();
            }
        } catch (ValidationException ex) {
            // Rethrown unchanged so that the response-code error is not wrapped again by the
            // generic catch below.
            throw ex;
        } catch (MalformedURLException | URISyntaxException | IllegalArgumentException ex) {
            throw new ValidationException(VALIDATION_INVALID_INPUT, "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_URL_SYNTAX_RELATED", MapUtil.mapOf("field", fieldName, "url", url, "error", ex.getMessage()));
        } catch (SSLException ex) {
            // SSL failures, such as an untrusted certificate, get their own message key, separate
            // from other connection errors.
            throw new ValidationException(VALIDATION_INVALID_INPUT, "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_URL_SSL_RELATED", MapUtil.mapOf("field", fieldName, "url", url, "error", ex.getMessage()));
        } catch (Exception ex) {
            throw new ValidationException(VALIDATION_INVALID_INPUT, "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_URL", MapUtil.mapOf("field", fieldName, "url", url, "error", ex.getMessage()));
        } finally {
            if (conn != null) {
                // Runs on every path once a connection object exists, including failures.
                conn.disconnect();
            }
        }
    }


}
