/*
 * Rejects events whose topic exactly equals one of three maintenance-mode topics and accepts all
 * others.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.EventFilter;
import de.solnotor.bpc.util.SetUtil;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.service.event.Event;

public class MaintenanceModeAcknowledgedEventFilter implements EventFilter {

    private static final Logger LOGGER = LogManager.getLogger(MaintenanceModeAcknowledgedEventFilter.class);

    @Override
    public boolean isBlacklisted(final Event event) {
        LOGGER.debug("isBlacklisted event={}", event);
        // The set is rebuilt on every call. The comparison is an exact, case-sensitive topic
        // match, so deeper sub-topics under these paths are not blacklisted.
        Set<String> blacklistedEvents = SetUtil.setOf(
            "de/solnotor/bpc/core/maintenanceMode/acknowledge",
            "de/solnotor/bpc/core/maintenanceMode/acknowledged",
            "de/solnotor/bpc/core/maintenanceMode/configPropertyUpdated"
        );
        return blacklistedEvents.contains(event.getTopic());
    }
}
