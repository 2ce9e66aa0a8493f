/*
 * Base contract shared by modules and their instances: identity, a settable configuration with a
 * default, teardown, an owning ModuleManager and an OSGi bundle.
 */
package de.solnotor.bpc.api;

import org.osgi.framework.Bundle;

public interface Module {

  ModuleConfiguration getDefaultConfiguration();

  String getModuleId();
  String getModuleName();
  void setConfiguration(ModuleConfiguration configuration);
  ModuleConfiguration getConfiguration();
  void destroy();
  ModuleManager getModuleManager();
  Bundle getModuleBundle();
  void setModuleBundle(Bundle moduleBundle);
}
