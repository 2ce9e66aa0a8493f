/*
 * Extracts the Module from the "module" property of a reloaded event and forwards it to
 * processReloadedModule. A value of any other type is logged as an error and then dropped.
 */
package de.solnotor.bpc.api;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.service.event.Event;

public abstract class AbstractBackendModuleReloadedEventHandler extends AbstractEventHandler {

    private static final Logger LOGGER = LogManager.getLogger(AbstractBackendModuleReloadedEventHandler.class);

    @Override
    protected void processEvent(Event event) {
        LOGGER.info("{}.processEvent event=...", getClass().getSimpleName());

        Object moduleObject = event.getProperty("module");
        // Null also fails this test, so the abstract method is never called without a module.
        if (moduleObject instanceof Module) {
            Module module = (Module) moduleObject;
            processReloadedModule(module);
        } else {
            LOGGER.error("Failed to get the required 'Module' from the backend module reloaded event.");
        }
    }

    public abstract void processReloadedModule(Module module);

}
