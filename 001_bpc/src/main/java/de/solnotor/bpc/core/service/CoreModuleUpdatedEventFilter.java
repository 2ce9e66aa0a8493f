/*
 * Decides whether an OSGi event is blacklisted: it checks for the core configuration's
 * moduleUpdated topic, a "_core" module id and a list under "setting", but every path through the
 * method returns false.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.EventFilter;
import de.solnotor.bpc.api.Setting;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.service.event.Event;

/**
 * Event filter for the module updated events of the core module.
 */
public class CoreModuleUpdatedEventFilter implements EventFilter {	
	
	private static final Logger LOGGER = LogManager.getLogger(CoreModuleUpdatedEventFilter.class);
	
	@SuppressWarnings("unchecked")
	@Override
	public boolean isBlacklisted(Event event) {
		LOGGER.debug("isBlacklisted event={}", event);
		
		String topic  = event.getTopic();
		
		if (topic.equals("de/solnotor/bpc/core/Configuration/moduleUpdated")) {
			Object moduleIdObject = event.getProperty("moduleId");
			// Comparing the constant against the property also gives false when the "moduleId"
			// property is missing or null.
			if (! "_core".equals(moduleIdObject)) {
				return false;
			}
						
			Object settingObject = event.getProperty("setting");				
			if (!(settingObject instanceof List<?>)) {
				return false;
			}
			
			List<Setting> settings = (List<Setting>) settingObject;
			for (Setting setting : settings) {
			}			
			
			
			return false;
			
		}
		
		return false;
	}

}
