/*
 * Plugs DocumentsModule in as the module class for the bundle and logs the bundle's symbolic name
 * around the inherited start and stop, which ModuleActivator still performs.
 */
package de.solnotor.bpc.module.documents;

import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.module.ModuleActivator;

import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

public class DocumentsActivator extends ModuleActivator {
    private static final Logger LOG = Logger.getLogger(DocumentsActivator.class.getName());
    @Override
    public Class<? extends Module> getBpcModuleClass() {
        return DocumentsModule.class;
    }

    @Override
    public void start(BundleContext context) throws Exception {
        LOG.info(context.getBundle().getSymbolicName() + ": START");

        super.start(context);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        LOG.info(context.getBundle().getSymbolicName() + ": STOP");

        super.stop(context);
    }
}
