/*
 * Blocks events whose topic is exactly one of four es-bpc-plugin topics and lets every other event
 * pass.
 */
package de.solnotor.bpc.core.es.plugin;

import de.solnotor.bpc.api.EventFilter;

import java.util.logging.Logger;

import org.osgi.service.event.Event;

public class ElasticsearchBpcPluginEventFilter implements EventFilter {

    private final static Logger LOG = Logger.getLogger(ElasticsearchBpcPluginEventFilter.class.getName());

    @Override
    public boolean isBlacklisted(Event event) {
        LOG.fine("isBlacklisted event=" + event);
        // Topics are compared with equals, so the match is exact and case-sensitive. For example,
        // "de/solnotor/es-bpc-plugin/x" is not blocked.
        if (event.getTopic().equals("de/solnotor/es-bpc-plugin")) {
            return true;
        }
        if (event.getTopic().equals("de/solnotor/es-bpc-plugin-send-broadcast-message")) {
            return true;
        }
        if (event.getTopic().equals("de/solnotor/es-bpc-plugin-send-state-info-message")) {
            return true;
        }
        if (event.getTopic().equals("de/solnotor/es-bpc-plugin-send-percolator-hit-message")) {
            return true;
        }
        return false;
    }
}
