/*
 * Blacklists events whose topic exactly matches the maintenance-mode acknowledge or acknowledged
 * topic, and lets every other topic through.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.EventFilter;

import java.util.logging.Logger;

import org.osgi.service.event.Event;

public class MaintenanceModeAcknowledgedEventFilter implements EventFilter {

	private static final Logger LOG = Logger.getLogger(MaintenanceModeAcknowledgedEventFilter.class.getName());

	@Override
	public boolean isBlacklisted(Event event) {
		LOG.fine("isBlacklisted event=" + event);
		if (event.getTopic().equals("de/solnotor/bpc/core/maintenanceMode/acknowledge")) {
			return true;
		}
		if (event.getTopic().equals("de/solnotor/bpc/core/maintenanceMode/acknowledged")) {
			return true;
		}
		return false;
	}
}
