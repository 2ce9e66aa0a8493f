package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.Setting;

import java.util.List;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

/**
 * Base class for handlers that react on updated settings of a module in their async handleEvent.
 */
public abstract class AsyncSettingsUpdatedEventHandler extends AsyncEventHandler {

	private static final Logger LOG = Logger.getLogger(AsyncSettingsUpdatedEventHandler.class.getName());
	
	
	public AsyncSettingsUpdatedEventHandler(BundleContext bundleContext) {
		super(bundleContext);
	}
	
	
	/**
	 * Checks if the given updated settings event is for one of the given settings.
	 * 
	 * @param event
	 * @param settingNames
	 * @return {@code true} if the event was updating one of the given settings, {@code false} otherwise
	 */
	protected boolean isModuleUpdatedEventOfSettings(Event event, List<String> settingNames) {
		
		LOG.info(this.getClass().getSimpleName() + ".isModuleUpdatedEventOfSettings event=" + event + ", settingNames=" + settingNames);
		
		// Null arguments give false instead of throwing.
		if (event == null || settingNames == null) {
			return false;
		}
		
		Object updatedSettingsListObject = event.getProperty("setting");
		// The "setting" property must be a List; anything else, including absence, counts as no
		// match. Elements are cast to Setting without a check.
		if (updatedSettingsListObject instanceof List) {
			for (Setting updatedSetting : (List<Setting>) updatedSettingsListObject) {
				// Matches by name only; one matching setting is enough.
				if (settingNames.contains(updatedSetting.getName())) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	
	/**
	 * Returns the given setting from the list of settings in the event.
	 * 
	 * @param settingName
	 * @param event
	 * @return The setting or {@code null} if not found.
	 */
	protected Setting getSettingFromModuleUpdatedEvent(String settingName, Event event) {
		
		LOG.info(this.getClass().getSimpleName() + ".getSettingFromModuleUpdatedEvent settingName=" + settingName + ", event=" + event);
		
		// Null arguments give null instead of throwing.
		if (event == null || settingName == null) {
			return null;
		}
		
		Object updatedSettingsListObject = event.getProperty("setting");
		if (updatedSettingsListObject instanceof List) {
			for (Setting updatedSetting : (List<Setting>) updatedSettingsListObject) {
				// Returns the first setting with that name; later duplicates are ignored.
				if (updatedSetting.getName().equals(settingName)) {
					return updatedSetting;
				}
			}
		}
		
		return null;
	}
	
}
