/*
 * Registers the analysis module with the OSGi bundle lifecycle: it names AnalysisModule as the
 * module class for the ModuleActivator base, logs the bundle's symbolic name on start and stop,
 * and passes both calls on to the base class.
 */
package de.solnotor.bpc.module.analysis;

import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.module.ModuleActivator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class AnalysisActivator extends ModuleActivator {

    private static final Logger LOGGER = LogManager.getLogger(AnalysisActivator.class);

    /**
     * The property is set when the activator is constructed, so it is already in place before
     * start or stop is called on it.
     */
    public AnalysisActivator() {

        // Warnung der Polyglot-Engine bei reinem Interpreter-Betrieb deaktivieren
        System.setProperty("polyglot.engine.WarnInterpreterOnly", "false");
    }

    @Override
    public Class<? extends Module> getBpcModuleClass() {
        return AnalysisModule.class;
    }


    @Override
    public void start(BundleContext bundleContext) throws Exception {
        LOGGER.info("{}: START", bundleContext.getBundle().getSymbolicName());
        super.start(bundleContext);
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        LOGGER.info("{}: STOP", bundleContext.getBundle().getSymbolicName());
        super.stop(bundleContext);
    }
}
