package de.solnotor.bpc.core.service;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * This abstract EventHandler should be extended from every class that can process
 * events. It is an OSGi function that listen to an OSGi EventTopic and then
 * processes events that they handler class can receive.
 * 
 * EventHandler (incl. AbstractEventHandler derived too) are registered as OSGi Service.
 * 
 */
public abstract class AbstractEventHandler implements EventHandler {
    
    private static final Logger LOG = Logger.getLogger(AbstractEventHandler.class.getName());
           
    @Override
    public void handleEvent(Event event) {
        LOG.finest(this.getClass().getSimpleName() + ".handleEvent event=" + event);
        // Any exception from canProcessEvent or processEvent is logged and swallowed here. It
        // never reaches the EventAdmin that delivered the event.
        try {            
            if (canProcessEvent(event)) {
                processEvent(event);
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, this.getClass().getSimpleName() + ": Failed to process event.", ex);
        }
    }
    
    /**
     * By default this methods returns true.
     * @param event an event
     * @return Returns true if this handler can process the event.
     */
    protected boolean canProcessEvent(Event event) {
        // Subclasses override this to skip events. processEvent then never sees them.
        return true;
    }
    
    /**
     * Process the given event.
     * @param event an event
     */
    protected abstract void processEvent(Event event);
}
