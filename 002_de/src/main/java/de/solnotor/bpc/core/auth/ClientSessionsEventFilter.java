package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.EventFilter;

import java.util.logging.Logger;

import org.osgi.service.event.Event;

/**
 * This filter decides if we need to send an OSGi event on adding or removing a client session.
 */
public class ClientSessionsEventFilter implements EventFilter {

    private static final Logger LOG = Logger.getLogger(ClientSessionsEventFilter.class.getName());

    @Override
    public boolean isBlacklisted(Event event) {
        LOG.fine("isBlacklisted event=" + event);
        // Both session topics return true. Every other topic returns false, which means it is not
        // blacklisted.
        if (event.getTopic().equals("de/solnotor/bpc/core/auth/sessionAdded")) {
            return true;
        } else if (event.getTopic().equals("de/solnotor/bpc/core/auth/sessionRemoved")) {
            return true;
        }
        return false;
    }

}
