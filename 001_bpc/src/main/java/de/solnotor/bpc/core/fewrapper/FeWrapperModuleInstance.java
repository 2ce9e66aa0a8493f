/*
 * Instance class that FeWrapperModule reports for its instances; it passes module, configuration,
 * instance id and type to the base class and only adds a log entry before the base destroy runs.
 */
package de.solnotor.bpc.core.fewrapper;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.module.AbstractModuleInstance;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FeWrapperModuleInstance extends AbstractModuleInstance {

  private static final Logger LOGGER = LogManager.getLogger(FeWrapperModuleInstance.class);

  public FeWrapperModuleInstance(InstantiableModule pm, ModuleConfiguration mc, String instanceId, String instanceType) {
    super(pm, mc, instanceId, instanceType);
  }

  @Override
  public void destroy() {
    LOGGER.info("destroy");
    super.destroy();
  }
}
