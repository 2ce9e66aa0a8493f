/*
 * Checks settings of the "logservice" module at module level, where no module instance id is
 * given. The caller is expected to ask canValidate before validate. Only the basic-auth username
 * and password pass the per-setting check. Either one with a null or empty value is rejected with
 * a ValidationException whose details name the offending field. Validation of the whole settings
 * map only logs the call.
 */
package de.solnotor.bpc.logservice;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingValidator;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.FrontendWarningException;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.core.utils.StringUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

public class LogServiceModuleSettingsValidator implements SettingValidator {

    // -----------------------------------------------------------------------
    // -- STATIC VARIABLES
    // -----------------------------------------------------------------------

    private static final Logger LOG = Logger.getLogger(LogServiceModuleSettingsValidator.class.getName());


    // -----------------------------------------------------------------------
    // -- CONSTRUCTOR(S)
    // -----------------------------------------------------------------------

    public LogServiceModuleSettingsValidator(BundleContext bundleContext) {
    }


    // -----------------------------------------------------------------------
    // -- PUBLIC METHODS
    // -----------------------------------------------------------------------

    @Override
    public void destroy() {
        // Teardown only writes a log line.
        LOG.info("destroy");
    }

    @Override
    public boolean canValidate(String moduleId, String moduleInstanceId, String instanceType) {
        // Module ids match regardless of case, and any call that carries a module instance id is
        // declined.
        return "logservice".equalsIgnoreCase(moduleId) && ModuleConfiguration.isNoModuleInstanceId(moduleInstanceId);
    }

    @Override
    public boolean canValidate(Setting setting) {
        // Names are compared case-sensitively here, so only these exact spellings reach
        // validate(Setting), even though validate itself compares names ignoring case.
        final List<String> settingsToValidate = Arrays.asList("basic_auth_username", "basic_auth_password");
        return settingsToValidate.contains(setting.getName());
    }

    @Override
    public List<FrontendWarningException> validate(Setting setting) throws ValidationException {
        LOG.info("validate setting:" + setting);

        // The value must be a String or null; any other type makes the cast throw
        // ClassCastException before the emptiness check runs.
        if (setting.getName().equalsIgnoreCase("basic_auth_username") && StringUtil.isNullOrEmpty((String) setting.getValue())) {
            throw new ValidationException(
                CoreErrorCode.VALIDATION_MISSING_INPUT,
                "Username must be set",
                MapUtil.mapOf("field", "basic_auth_username")
            );
        }
        if (setting.getName().equalsIgnoreCase("basic_auth_password") && StringUtil.isNullOrEmpty((String) setting.getValue())) {
            throw new ValidationException(
                CoreErrorCode.VALIDATION_MISSING_INPUT,
                "Password must be set",
                MapUtil.mapOf("field", "basic_auth_password")
            );
        }

        // A setting that passes yields null rather than a list of warnings.
        return null;
    }

    @Override
    public List<FrontendWarningException> validate(String moduleId, String moduleInstanceId, String instanceType, Map<String, Setting> settings) throws ValidationException {
        LOG.info("validate moduleId=" + moduleId + ", moduleInstanceId=" + moduleInstanceId + ", instanceType=" + instanceType + ", settings:...");
        // No rule spans several settings, and null stands for no warnings for the whole map.
        return null;
    }
}
