/*
 * Bundle activator that names TemplateModule as the module class for the inherited activator
 * logic, and logs the bundle's symbolic name as the bundle starts and stops.
 */
package de.solnotor.bpc.module.template;

import de.solnotor.bpc.module.ModuleActivator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class TemplateActivator extends ModuleActivator {

    private static final Logger LOGGER = LogManager.getLogger(TemplateActivator.class);

    @Override
    public Class<? extends de.solnotor.bpc.api.Module> getBpcModuleClass() {
        return TemplateModule.class;
    }

    @Override
    public void start(BundleContext context) throws Exception {
        LOGGER.info(context.getBundle().getSymbolicName() + ": START");
        // Logging comes before delegation, so the START line is written even if the inherited
        // start throws.
        super.start(context);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        LOGGER.info(context.getBundle().getSymbolicName() + ": STOP");
        super.stop(context);
    }


}
