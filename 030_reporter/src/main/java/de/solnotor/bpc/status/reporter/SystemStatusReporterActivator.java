/*
 * Ties the status reporter into the bundle lifecycle by naming SystemStatusReporterModule as the
 * module class for ModuleActivator. On start and stop it logs the bundle's symbolic name and then
 * hands over to the superclass.
 */
package de.solnotor.bpc.status.reporter;

import de.solnotor.bpc.module.ModuleActivator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class SystemStatusReporterActivator extends ModuleActivator {
  private static final Logger LOGGER = LogManager.getLogger(SystemStatusReporterActivator.class);

  @Override
  public Class<? extends de.solnotor.bpc.api.Module> getBpcModuleClass() {
    return SystemStatusReporterModule.class;
  }

  @Override
  public void start(BundleContext context) throws Exception {
    LOGGER.info(context.getBundle().getSymbolicName() + ": START");
    super.start(context);
  }

  @Override
  public void stop(BundleContext context) throws Exception {
    LOGGER.info(context.getBundle().getSymbolicName() + ": STOP");
    super.stop(context);
  }
}
