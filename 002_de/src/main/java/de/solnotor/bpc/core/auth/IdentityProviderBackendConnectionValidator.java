/*
 * Validates the core module setting that names the identity provider backend connection by trying
 * to resolve it, and throws a ValidationException when that lookup fails. The module-level check
 * accepts everything and returns no warnings.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingValidator;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.backendconnections.BackendConnections;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.FrontendWarningException;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.core.utils.StringUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

public class IdentityProviderBackendConnectionValidator implements SettingValidator {

    private static final Logger LOG = Logger.getLogger(IdentityProviderBackendConnectionValidator.class.getName());

    private BundleContext bundleContext;

    public IdentityProviderBackendConnectionValidator(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    @Override
    public void destroy() {
        LOG.info("destroy");
    }

    @Override
    public boolean canValidate(String moduleId, String moduleInstanceId, String instanceType) {
        // Matches the core module whatever its letter case, so _CORE is accepted too.
        return "_core".equalsIgnoreCase(moduleId);
    }

    @Override
    public boolean canValidate(Setting setting) {
        if ("_core".equalsIgnoreCase(setting.getModuleId())) {
            // Only this one setting name is validated; unlike the module id, the name must match
            // exactly, including case.
            List<String> settingsToValidate = Arrays.asList(new String[]{
                "identityProviderBackendConnection"
            });
            return settingsToValidate.contains(setting.getName());
        }
        return false;
    }

    @Override
    public List<FrontendWarningException> validate(Setting setting) throws ValidationException {
        LOG.info("validate setting:" + setting);
        if (setting.getName().equalsIgnoreCase("identityProviderBackendConnection")) {
            String idpBackendConnectionIdOrName = (String)setting.getValue();
            // A null or empty value passes, so the setting can be cleared.
            if (!StringUtil.isNullOrEmpty(idpBackendConnectionIdOrName)) {
                try {
                    // will fail if the backend connection is unknown
                    BackendConnections.getIdentityProviderConfiguration(bundleContext, idpBackendConnectionIdOrName);
                } catch (Exception ex) {
                    // Any failure of the lookup is reported as an unknown connection, with the
                    // field and the entered value as parameters; the original exception is not
                    // attached.
                    throw new ValidationException(
                        CoreErrorCode.VALIDATION_INVALID_INPUT,
                        "Unknown identity provider backend connection: ${value}",
                        MapUtil.mapOf("field", "identityProviderBackendConnection", "value", idpBackendConnectionIdOrName)
                    );
                }
            }
        }
        return null; // all good / valid
    }

    @Override
    public List<FrontendWarningException> validate(String moduleId, String moduleInstanceId, String instanceType, Map<String, Setting> settings) throws ValidationException {
        LOG.info("validate moduleId=" + moduleId + ", moduleInstanceId=" + moduleInstanceId + ", instanceType=" + instanceType + ", settings:...");
        // Module-wide validation adds nothing; every combination of settings is accepted.
        return null;
    }



}
