/*
 * Validates the core module's identityProviderBackendConnection setting by looking up the identity
 * provider configuration of the named backend connection through the bundle context. A non-empty
 * value that the lookup rejects causes a ValidationException. Module-level validation only logs
 * and accepts everything.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingValidator;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.FrontendWarningException;
import de.solnotor.bpc.backendconnections.BackendConnections;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * Validates the identity provider backend connection id or name of a core module instance.
 */
public class IdentityProviderBackendConnectionValidator implements SettingValidator {

  private static final Logger LOGGER =
      LogManager.getLogger(IdentityProviderBackendConnectionValidator.class);

  private BundleContext bundleContext;

  public IdentityProviderBackendConnectionValidator(BundleContext bundleContext) {
    this.bundleContext = bundleContext;
  }

  @Override
  public void destroy() {
    LOGGER.info("destroy");
  }

  @Override
  public boolean canValidate(String moduleId, String moduleInstanceId, String instanceType) {
    // Claims every instance of the _core module, ignoring case, for module-level validation, which
    // then performs no checks.
    return "_core".equalsIgnoreCase(moduleId);
  }

  @Override
  public boolean canValidate(Setting setting) {
    if ("_core".equalsIgnoreCase(setting.getModuleId())) {
      // Only this one setting name matches. The name comparison here is case-sensitive, while
      // validate compares ignoring case.
      List<String> settingsToValidate = Arrays.asList("identityProviderBackendConnection");
      return settingsToValidate.contains(setting.getName());
    }
    return false;
  }

  @Override
  public List<FrontendWarningException> validate(Setting setting) throws ValidationException {
    LOGGER.info("validate setting:{}", setting);
    if (setting.getName().equalsIgnoreCase("identityProviderBackendConnection")) {
      String idpBackendConnectionIdOrName = (String) setting.getValue();
      // A null or empty value passes, so the setting can be cleared.
      if (!StringUtil.isNullOrEmpty(idpBackendConnectionIdOrName)) {
        try {
          // try to fetch the identity provider configuration of the backend connection with given
          // id or name
          BackendConnections.getIdentityProviderConfiguration(
              bundleContext, idpBackendConnectionIdOrName);
        } catch (Exception ex) {
          // Any exception from the lookup is reported as an unknown connection, together with the
          // field name and the value entered.
          throw new ValidationException(
              BpcErrorCode.VALIDATION_INVALID_INPUT,
              "Unknown identity provider backend connection: ${value}",
              MapUtil.mapOf(
                  "field", "identityProviderBackendConnection",
                  "value", idpBackendConnectionIdOrName));
        }
      }
    }
    // null means no frontend warnings.
    return null;
  }

  @Override
  public List<FrontendWarningException> validate(
      String moduleId,
      String moduleInstanceId,
      String instanceType,
      Map<String, Setting> settings)
      throws ValidationException {
    LOGGER.info(
        "validate moduleId={}, moduleInstanceId={}, instanceType={}, settings:...",
        moduleId,
        moduleInstanceId,
        instanceType);
    return null;
  }
}
