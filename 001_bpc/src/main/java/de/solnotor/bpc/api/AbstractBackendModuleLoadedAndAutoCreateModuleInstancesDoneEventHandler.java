/*
 * Reads the "module" property of an event and hands it to the subclass's processModule when it is
 * a Module. A missing or differently typed value only produces an error log.
 */
package de.solnotor.bpc.api;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.service.event.Event;

public abstract class AbstractBackendModuleLoadedAndAutoCreateModuleInstancesDoneEventHandler extends AbstractEventHandler {

    private static final Logger LOGGER = LogManager.getLogger(AbstractBackendModuleLoadedAndAutoCreateModuleInstancesDoneEventHandler.class);

    @Override
    protected void processEvent(Event event) {
        LOGGER.info("{}.processEvent event=...", getClass().getSimpleName());

        Object moduleObject = event.getProperty("module");

        // A null property fails the instanceof test, so processModule never receives null.
        if (moduleObject instanceof Module) {
            processModule((Module) moduleObject);
        } else {
            LOGGER.error("Failed to get the required 'Module' from the backend module loaded and auto create of module instances done event.");
        }
    }

    public abstract void processModule(Module module);

}
