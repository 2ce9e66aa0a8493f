package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.EventFilter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.service.event.Event;

/**
 * Blacklists the session added and removed topics so those events are not processed. The match is
 * exact and case-sensitive, and all other topics pass.
 */
public class ClientSessionsEventFilter implements EventFilter {

    private static final Logger LOGGER = LogManager.getLogger(ClientSessionsEventFilter.class);

    /**
     * Check whether the given event is blacklisted - return TRUE to ignore this event.
     *
     * @param event the event to be checked
     * @return true if the event should NOT be processed, else false
     */
    @Override
    public boolean isBlacklisted(final Event event) {
        LOGGER.debug("isBlacklisted event={}", event);
        if (event.getTopic().equals("de/solnotor/bpc/core/auth/sessionAdded")) {
            return true;
        } else if (event.getTopic().equals("de/solnotor/bpc/core/auth/sessionRemoved")) {
            return true;
        }
        return false;
    }

}
