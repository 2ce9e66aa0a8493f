/*
 * Handles a maintenance-mode change by reading the Boolean "enabled" property and passing it to
 * processNewMaintenanceMode. Whether or not that step succeeds, the handler then fires an
 * acknowledged event through the EventManager service, carrying the module id and this handler's
 * class name.
 */
package de.solnotor.bpc.api;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

public abstract class AbstractMaintenanceModeAcknowledgeEventHandler extends AbstractEventHandler {

    private static final Logger LOGGER = LogManager.getLogger(AbstractMaintenanceModeAcknowledgeEventHandler.class);

    private final BundleContext bundleContext;

    private final String moduleId;

    public AbstractMaintenanceModeAcknowledgeEventHandler(BundleContext bundleContext, String moduleId) {
        this.bundleContext = bundleContext;
        this.moduleId = moduleId;
    }

    @Override
    public void processEvent(Event event) {
        LOGGER.info("{}.processEvent event=...", getClass().getSimpleName());

        try {
            // A missing property yields null, and unboxing it into the boolean parameter throws
            // NullPointerException; a non-Boolean value throws ClassCastException. The catch logs
            // either failure, and the finally block still sends the acknowledgement.
            Boolean maintenanceModeEnabled = (Boolean) event.getProperty("enabled");
            LOGGER.info("maintenanceModeEnabled? " + maintenanceModeEnabled);
            processNewMaintenanceMode(maintenanceModeEnabled);
        } catch (Exception ex) {
            LOGGER.error("Failed to process the maintenance mode changed event: " + event, ex);
        } finally {
            // try-with-resources closes the tracker right after the single fire call. A failure to
            // reach the service is logged, not rethrown.
            try (BpcServicesTracker<EventManager> eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class)) {
                eventManagerTracker.getService().fireMaintenanceModeAcknowledgedEvent(moduleId, getClass().getName());
            } catch (Exception ex) {
                LOGGER.error("Failed to send the maintenance mode acknowledged event.", ex);
            }
        }
    }

    public abstract void processNewMaintenanceMode(boolean maintenanceModeEnabled);

}
