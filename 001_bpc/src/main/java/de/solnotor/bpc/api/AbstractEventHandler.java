/*
 * Base for OSGi event handlers. handleEvent runs processEvent only when canProcessEvent allows it,
 * and it catches and logs any Exception, so a failing handler does not throw out of event
 * delivery.
 */
package de.solnotor.bpc.api;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public abstract class AbstractEventHandler implements EventHandler {

    private static final Logger LOGGER = LogManager.getLogger(AbstractEventHandler.class);

    @Override
    public void handleEvent(Event event) {
        LOGGER.debug("{}.handleEvent event=...", getClass().getSimpleName());
        try {
            if (canProcessEvent(event)) {
                processEvent(event);
            }
        } catch (Exception ex) {
            LOGGER.error(getClass().getSimpleName() + ": Failed to process event.", ex);
        }
    }

    /**
     * The default accepts every event; override it to filter events before processEvent runs.
     */
    protected boolean canProcessEvent(Event event) {
        return true;
    }

    protected abstract void processEvent(Event event);

}
