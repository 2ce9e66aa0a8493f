package de.solnotor.bpc.api;

import org.osgi.service.event.Event;

/**
 * Decides whether a BPC event is held back from the frontends instead of being forwarded.
 */
public interface EventFilter {

    /**
     * @return true if the event must not be forwarded
     */
    boolean isBlacklisted(Event event);
}
