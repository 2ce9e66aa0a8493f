/*
 * Registers the deployment target as an instance type of the backend connections and supplies its
 * default settings. getName returns the type name that the connection tester and the settings
 * validator match, ignoring case. getDefaultInstanceConfiguration loads the defaults from a JSON
 * resource as sortable grouped settings.
 */
package de.solnotor.bpc.core.deployment;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.backendconnections.BackendConnectionsInstanceType;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import org.osgi.framework.FrameworkUtil;

/**
 * Extension to the backendconnections defining the possible settings to connect to a deployment target.
 */
public class DeploymentTargetInstanceType implements BackendConnectionsInstanceType {

  /**
   * Must equal the instance type stored on module instances, or the tester and validator will not
   * pick them up.
   */
  public static final String NAME = "deployment_target";

  //setting names that are in use for the deployment
  public static final String SETTING_DEPLOYMENT_TARGET_URL = "url";
  public static final String SETTING_DEPLOYMENT_TARGET_TENANTNAME = "tenantname";
  public static final String SETTING_DEPLOYMENT_TARGET_USERNAME = "username";
  public static final String SETTING_DEPLOYMENT_TARGET_PASSWORD = "password";
  public static final String SETTING_DEPLOYMENT_TARGET_API_KEY = "api_key";
  public static final String SETTING_DEPLOYMENT_TARGET_ALLOW_UNTRUSTED_CONNECTIONS = "allowUntrustedConnections";
  public static final String SETTING_DEPLOYMENT_TARGET_SORT_PRIORITY = "sortPriority";

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public ModuleConfiguration getDefaultInstanceConfiguration(String moduleId) {
    ModuleConfigurationBuilder mcb = new ModuleConfigurationBuilder(moduleId, null, NAME);
    // FrameworkUtil.getBundle(getClass()) finds the OSGi bundle that loaded this class, so the
    // JSON path is looked up inside that bundle.
    mcb.addSortableGroupedSettingsFromFile(FrameworkUtil.getBundle(getClass()), "defaults/backendconnections/default_instance_settings_deploymenttarget.json");
    return mcb.getModuleConfiguration();
  }

}
