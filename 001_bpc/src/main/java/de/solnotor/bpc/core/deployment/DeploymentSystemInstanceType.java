/*
 * Describes the backend connection instance type named deployment_system: its name, the setting
 * keys of such an instance, and the default configuration a new instance starts with.
 */
package de.solnotor.bpc.core.deployment;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.backendconnections.BackendConnectionsInstanceType;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import org.osgi.framework.FrameworkUtil;

public class DeploymentSystemInstanceType implements BackendConnectionsInstanceType {

  public static final String NAME = "deployment_system";

  public static final String SETTING_DEPLOYMENT_SYSTEM_URL = "url";
  public static final String SETTING_DEPLOYMENT_SYSTEM_API_KEY = "api_key";
  public static final String SETTING_DEPLOYMENT_SYSTEM_ALLOW_UNTRUSTED_CONNECTIONS = "allowUntrustedConnections";
  public static final String SETTING_DEPLOYMENT_SYSTEM_SORT_PRIORITY = "sortPriority";

  public String getName() {
    return NAME;
  }

  public ModuleConfiguration getDefaultInstanceConfiguration(String moduleId) {
    // Builds the defaults with no instance id, reading grouped, sortable settings from a JSON
    // file. FrameworkUtil finds the file in the OSGi bundle that loaded this class, so the file
    // must be packaged in that bundle.
    return ModuleConfigurationBuilder.newInstance()
      .withModuleId(moduleId)
      .withInstanceId(null)
      .withInstanceType(NAME)
      .addSortableGroupedSettingsFromFile(FrameworkUtil.getBundle(getClass()), "defaults/backendconnections/default_instance_settings_deploymentsystem.json")
      .build();
  }
}
