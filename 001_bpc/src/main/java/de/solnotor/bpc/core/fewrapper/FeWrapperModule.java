/*
 * Wraps an OSGi bundle whose header BPC-Bundle-Type is fe-only as an instantiable module that the
 * module manager can load. The constructor rejects any other bundle, then takes the module id,
 * name and supported instance types from bundle headers, falling back to the bundle id and
 * symbolic name. Default module and instance configurations are read from JSON files inside the
 * wrapped bundle through getModuleBundle, which only works because the constructor calls
 * setModuleBundle. Instances of the module are created as FeWrapperModuleInstance.
 */
package de.solnotor.bpc.core.fewrapper;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.util.StringUtil;

import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;

public class FeWrapperModule extends AbstractInstantiableModule {

  private static final Logger LOGGER = LogManager.getLogger(FeWrapperModule.class);

  private final Bundle frontendBundle;

  private final String id;

  private final String name;

  /**
   * Null when the BPC-Instance-Types header is absent; values come from a plain comma split with
   * no trimming, so the header "a, b" gives "a" and " b".
   */
  private final String[] supportedInstanceTypes;

  public FeWrapperModule(ModuleManager moduleManager, Bundle frontendBundle) {
    super(moduleManager);
    LOGGER.debug("FeWrapperModule");
    // The check runs before any header is read, so a null bundle ends in an
    // IllegalArgumentException naming null instead of a NullPointerException further down.
    if (!isFeOnlyBundle(frontendBundle)) {
      LOGGER.error("Missing Bundle header BPC-Bundle-Type=fe-only");
      throw new IllegalArgumentException("Bundle is no BPC Frontend only bundle: "
          + (frontendBundle == null ? null : frontendBundle.getSymbolicName()));
    }

    // Header value wins; without it a bundle with id 42 gets the module id "42".
    if (frontendBundle.getHeaders().get("BPC-Bundle-Id") != null) {
      // If the BPC-Bundle-Id header is set, use it as the module id
      id = frontendBundle.getHeaders().get("BPC-Bundle-Id");
    } else {
      // Otherwise, use the bundle id as the module id
      id = String.valueOf(frontendBundle.getBundleId());
    }
    LOGGER.debug("ID: {}", id);

    if (frontendBundle.getHeaders().get("Bundle-Name") != null) {
      // If the Bundle-Name header is set, use it as the module name
      name = String.valueOf(frontendBundle.getHeaders().get("Bundle-Name"));
    } else {
      // Otherwise, use the bundle symbolic name
      name = frontendBundle.getSymbolicName();
    }
    LOGGER.debug("Name: {}", name);

    if (frontendBundle.getHeaders().get("BPC-Instance-Types") != null) {
      // If the BPC-Instance-Types header is set, its comma separated values are the supported instance types
      supportedInstanceTypes = String.valueOf(frontendBundle.getHeaders()
          .get("BPC-Instance-Types"))
          .split(",");
      LOGGER.debug("Found some instance types:{}", Arrays.toString(supportedInstanceTypes));
    } else {
      supportedInstanceTypes = null;
    }

    this.frontendBundle = frontendBundle;
    // Must run in the constructor: every default-configuration method reads its settings file
    // through getModuleBundle.
    setModuleBundle(frontendBundle);
  }

  @Override
  public ModuleConfiguration getDefaultConfiguration() {
    LOGGER.debug("getDefaultConfiguration");
    return ModuleConfigurationBuilder.newInstance()
        .withModuleId(getModuleId())
        .addSettingsFromFile(getModuleBundle(), "resources/defaults/default_module_settings.json")
        .build();
  }

  @Override
  public String getModuleId() {
    LOGGER.debug("getModuleId");
    return id;
  }

  @Override
  public String getModuleName() {
    LOGGER.debug("getModuleName");
    return name;
  }

  @Override
  public ModuleConfiguration getDefaultInstanceConfiguration() {
    LOGGER.debug("getDefaultInstanceConfiguration");
    return ModuleConfigurationBuilder.newInstance()
        .withModuleId(getModuleId())
        .withInstanceId(null)
        .addSettingsFromFile(
            getModuleBundle(),
            "resources/defaults/default_instance_settings.json")
        .build();
  }

  @Override
  public ModuleConfiguration getDefaultInstanceConfiguration(String instanceType) {
    LOGGER.debug("getDefaultInstanceConfiguration instanceType={}", instanceType);

    // Null, empty or "none" in any case selects the plain defaults file; "admin" selects
    // resources/defaults/default_instance_settings_admin.json. The instance type is still passed
    // unchanged to withInstanceType below.
    String settingsFilePath =
        StringUtil.isNullOrEmpty(instanceType) || "none".equalsIgnoreCase(instanceType) ?
            "resources/defaults/default_instance_settings.json" :
            "resources/defaults/default_instance_settings_" + instanceType + ".json";

    return ModuleConfigurationBuilder.newInstance()
        .withModuleId(getModuleId())
        .withInstanceId(null)
        .withInstanceType(instanceType)
        .addSettingsFromFile(getModuleBundle(), settingsFilePath)
        .build();
  }

  @Override
  public Class<? extends ModuleInstance> getModuleInstanceClass() {
    LOGGER.debug("getModuleInstanceClass");
    return FeWrapperModuleInstance.class;
  }

  @Override
  public String[] getSupportedInstanceTypes() {
    LOGGER.debug("getSupportedInstanceTypes");
    // Returns the stored array itself, or null when the bundle declared no instance types.
    return supportedInstanceTypes;
  }

  public static Boolean isFeOnlyBundle(Bundle bundle) {
    LOGGER.debug("isFeOnlyBundle");
    if (bundle == null) {
      return false;
    }

    // A missing header becomes the string "null" through String.valueOf, which fails the
    // comparison, so such bundles give false; the match ignores case, so "FE-ONLY" passes.
    return "fe-only".equalsIgnoreCase(String.valueOf(bundle.getHeaders().get("BPC-Bundle-Type")));
  }
}
