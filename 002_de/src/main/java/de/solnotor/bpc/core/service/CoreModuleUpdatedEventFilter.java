/*
 * Decides whether an event is blacklisted, and looks further only at moduleUpdated configuration
 * events whose moduleId is "_core" and whose setting property is a List. Every path that returns
 * yields false.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.EventFilter;
import de.solnotor.bpc.api.Setting;

import java.util.List;
import java.util.logging.Logger;

import org.osgi.service.event.Event;

public class CoreModuleUpdatedEventFilter implements EventFilter {
	
	private static final Logger LOG = Logger.getLogger(CoreModuleUpdatedEventFilter.class.getName());
	
	
	@Override
	public boolean isBlacklisted(Event event) {
		
		LOG.fine("isBlacklisted event=" + event);
		
		// Both event and its topic must be non-null here, or the equals call throws.
		if (event.getTopic().equals("de/solnotor/bpc/core/Configuration/moduleUpdated")) {
						
			Object moduleIdObject = event.getProperty("moduleId");
			if (!"_core".equals(moduleIdObject)) {
				return false;				
			}
			
			Object settingObject = event.getProperty("setting");
			if (!(settingObject instanceof List)) {
				return false;
			}
			List<Setting> settings = (List<Setting>) settingObject;
			for (Setting setting : settings) {
				
				//ToDO this needs to complete
				
			}
		}
		
		
		return false;
	}

}
