/*
 * Validates the settings of deployment_system backend connections. The canValidate methods say
 * which modules, instance types and single settings this validator covers. Single-setting
 * validation rejects an empty URL or API key with a ValidationException that names the field.
 * Whole-instance validation only logs and accepts everything.
 */
package de.solnotor.bpc.core.deployment;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingValidator;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.FrontendWarningException;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class DeploymentSystemSettingsValidator implements SettingValidator {

  private static final Logger LOGGER = LogManager.getLogger(DeploymentSystemSettingsValidator.class);

  public DeploymentSystemSettingsValidator(BundleContext bundleContext) {
  }

  @Override
  public void destroy() {
    LOGGER.info("destroy");
  }

  @Override
  public boolean canValidate(String moduleId, String moduleInstanceId, String instanceType) {
    // Both checks ignore case, so a module id of BackendConnection also matches.
    return "backendconnection".equalsIgnoreCase(moduleId) &&
            DeploymentSystemInstanceType.NAME.equalsIgnoreCase(instanceType);
  }

  @Override
  public boolean canValidate(Setting setting) {
    if (DeploymentSystemInstanceType.NAME.equalsIgnoreCase(setting.getInstanceType()) ) {
      // Only url and api_key are checked, so allowUntrustedConnections and sortPriority never
      // reach validate. List.contains compares exactly, so names here must match in case, while
      // validate ignores case.
      List<String> settingsToValidate = Arrays.asList(DeploymentSystemInstanceType.SETTING_DEPLOYMENT_SYSTEM_URL, DeploymentSystemInstanceType.SETTING_DEPLOYMENT_SYSTEM_API_KEY);
      return settingsToValidate.contains(setting.getName());
    }
    return false;
  }

  @Override
  public List<FrontendWarningException> validate(Setting setting) throws ValidationException {
    LOGGER.info("validate setting:{}", setting);

    // The value is cast to String, so a non-String value throws ClassCastException. Null and the
    // empty string both count as missing.
    if (setting.getName().equalsIgnoreCase(DeploymentSystemInstanceType.SETTING_DEPLOYMENT_SYSTEM_URL) && StringUtil.isNullOrEmpty((String) setting.getValue())) {
      throw new ValidationException(BpcErrorCode.VALIDATION_MISSING_INPUT, "URL must be set", MapUtil.mapOf("field", DeploymentSystemInstanceType.SETTING_DEPLOYMENT_SYSTEM_URL));
    }

    if (setting.getName().equalsIgnoreCase(DeploymentSystemInstanceType.SETTING_DEPLOYMENT_SYSTEM_API_KEY) && StringUtil.isNullOrEmpty((String) setting.getValue())) {
      throw new ValidationException(BpcErrorCode.VALIDATION_MISSING_INPUT, "API key must be set", MapUtil.mapOf("field", DeploymentSystemInstanceType.SETTING_DEPLOYMENT_SYSTEM_API_KEY));
    }
    // Returns null rather than an empty list when there are no warnings.
    return null;
  }

  @Override
  public List<FrontendWarningException> validate(String moduleId, String moduleInstanceId, String instanceType, Map<String, Setting> settings) throws ValidationException {
    LOGGER.info("validate moduleId={}, moduleInstanceId={}, instanceType={}, settings:...", moduleId, moduleInstanceId, instanceType);
    // No cross-setting checks: every combination of settings passes with no warnings.
    return null;
  }
}
