/*
 * Validates deployment target settings in two ways: the url setting alone must not be empty, and
 * the full settings set must allow a login. The canValidate overloads decide which module
 * instances and single settings are routed here. The set-wide validate builds a DeploymentTarget
 * with side Unknown, logs in, and logs out in finally. Both validate methods return null instead
 * of a list of warnings.
 */
package de.solnotor.bpc.core.deployment;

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
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

/**
 * Validates the settings that are used to connect to a deployment target.
 */
public class DeploymentTargetSettingsValidator implements SettingValidator {

  private static final Logger LOG = Logger.getLogger(DeploymentTargetSettingsValidator.class.getName());

  public DeploymentTargetSettingsValidator(BundleContext bundleContext) {
  }

  @Override
  public void destroy() {
    LOG.info("destroy");
  }

  @Override
  public boolean canValidate(String moduleId, String moduleInstanceId, String instanceType) {
    return "backendconnection".equalsIgnoreCase(moduleId) && DeploymentTargetInstanceType.NAME.equalsIgnoreCase(instanceType);
  }

  @Override
  public boolean canValidate(Setting setting) {
    if(DeploymentTargetInstanceType.NAME.equalsIgnoreCase(setting.getInstanceType())) {
      // Only url is checked on its own; a name added to this list reaches validate(Setting), which
      // has no check for it yet.
      final List<String> settingsToValidate = Arrays.asList(DeploymentTargetInstanceType.SETTING_DEPLOYMENT_TARGET_URL);
      return settingsToValidate.contains(setting.getName());
    }

    return false;
  }

  @Override
  public List<FrontendWarningException> validate(Setting setting) throws ValidationException {
    LOG.info("validate setting:" + setting);

    if(setting.getName().equalsIgnoreCase(DeploymentTargetInstanceType.SETTING_DEPLOYMENT_TARGET_URL)) {
      // The value is cast to String; for example, a url of "" or null throws
      // VALIDATION_MISSING_INPUT with field url.
      if(StringUtil.isNullOrEmpty((String) setting.getValue())) {
        throw new ValidationException(CoreErrorCode.VALIDATION_MISSING_INPUT, "URL must be set", MapUtil.mapOf("field", DeploymentTargetInstanceType.SETTING_DEPLOYMENT_TARGET_URL));
      }
    }
    return null;
  }

  @Override
  public List<FrontendWarningException> validate(String moduleId, String moduleInstanceId, String instanceType, Map<String, Setting> settings) throws ValidationException {
    LOG.info("validate moduleId=" + moduleId + ", moduleInstanceId=" + moduleInstanceId + ", instanceType=" + instanceType + ", settings:...");

    DeploymentTarget deploymentTarget = null;

    try {
      deploymentTarget = new DeploymentTarget(DeploymentSide.Unknown, settings);
      deploymentTarget.login();
    } catch (DeploymentTargetException ex) {
      // A DeploymentTargetException keeps its own message, while other exceptions get the "Login
      // failed: " prefix below.
      throw new ValidationException(CoreErrorCode.DEPLOYMENT_TARGET_LOGIN_FAILED, ex.getMessage(), ex);
    } catch (Exception ex) {
      throw new ValidationException(CoreErrorCode.DEPLOYMENT_TARGET_LOGIN_FAILED, "Login failed: " + ex.getMessage(), ex);
    } finally {
      if (deploymentTarget != null) {
        try {
          deploymentTarget.logout();
        } catch (Exception ex) {
          // A logout failure is only logged, so it cannot hide the ValidationException thrown for
          // a failed login.
          LOG.log(Level.WARNING, "Failed to logout from the deployment target. This could leak a user session.", ex);
        }
      }
    }

    return null;
  }
}
