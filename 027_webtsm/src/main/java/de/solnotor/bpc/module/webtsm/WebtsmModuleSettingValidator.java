/*
 * Validates settings of the webtsm module by checking the "module_apis" setting against a JSON
 * schema through the inherited validateJsonSchemaOfSetting. The canValidate overloads decide which
 * module scopes and which settings are routed here. Both validate methods return null instead of a
 * warning list.
 */
package de.solnotor.bpc.module.webtsm;

import de.solnotor.bpc.api.JsonSchemaSettingValidator;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.exception.FrontendWarningException;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class WebtsmModuleSettingValidator extends JsonSchemaSettingValidator {

    private static final Logger LOGGER = LogManager.getLogger(WebtsmModuleSettingValidator.class);

    public WebtsmModuleSettingValidator(BundleContext bundleContext) {
        super(bundleContext);
    }

    @Override
    public void destroy() {
        LOGGER.debug("destroy");
    }

    @Override
    public boolean canValidate(String moduleId, String moduleInstanceId, String instanceType) {
        // Matches the module id case-insensitively and refuses ids that ModuleConfiguration
        // reports as instance ids, so only module-level settings reach this validator.
        return "webtsm".equalsIgnoreCase(moduleId) && !ModuleConfiguration.isModuleInstanceId(moduleInstanceId);
    }

    @Override
    public boolean canValidate(Setting setting) {
        return "module_apis".equals(setting.getName());
    }

    @Override
    public List<FrontendWarningException> validate(Setting setting) throws ValidationException {
        // Settings with any other name pass unchecked.
        if("module_apis".equals(setting.getName())) {
            validateJsonSchemaOfSetting(setting);
        }
        return null;
    }

    @Override
    public List<FrontendWarningException> validate(String moduleId, String moduleInstanceId,
            String instanceType, Map<String, Setting> settings) throws ValidationException {
        // No checks run across the settings map; every call returns null.
        return null;
    }

}
