/*
 * Tells the event handling which OSGi events are blacklisted, namely those whose topic is one of
 * the fixed plugin topics below.
 */
package de.solnotor.bpc.core.opensearch.plugin;

import de.solnotor.bpc.api.EventFilter;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.service.event.Event;

public class OpenSearchBpcPluginEventFilter implements EventFilter {

    private final static Logger LOGGER = LogManager.getLogger(OpenSearchBpcPluginEventFilter.class);

    /**
     * Matching is on the exact topic string. A topic with an extra path segment below one of
     * these, for example, is not blacklisted. Set.of yields an immutable set, so the list can only
     * change here.
     */
    private static final Set<String> blacklistedTopics = Set.of(
            "de/solnotor/os-bpc-plugin",
            "de/solnotor/os-bpc-plugin-send-broadcast-message",
            "de/solnotor/os-bpc-plugin-send-state-info-message",
            "de/solnotor/os-bpc-plugin-send-percolator-hit-message",
            "de/solnotor/os-bpc-plugin-send-replicationjob-stats-message",
            "de/solnotor/os-bpc-plugin-send-backupjob-infos-message",
            "de/solnotor/os-bpc-plugin-send-backup-created-info-message"
    );

    public OpenSearchBpcPluginEventFilter() {}

    @Override
    public boolean isBlacklisted(Event event) {
        LOGGER.debug("isBlacklisted event={}",event);
        // Returns true only for an exact member of the set.
        return blacklistedTopics.contains(event.getTopic());
    }
}
