/*
 * Gives subclasses helpers for module-updated events. Both helpers read the event's "setting"
 * property, which is expected to be a list of Setting objects. One tests whether any updated
 * setting has one of the given names, and the other returns the first updated setting with a given
 * name. Each call is logged at info level. A null argument or a property that is not a list gives
 * false or null.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.Setting;

import java.util.List;
import java.util.logging.Logger;

import org.osgi.service.event.Event;

/**
 * This abstract EventHandler will handle Events where the settings are
 * modified and checks if a particular setting was changed.
 * 
 */
public abstract class AbstractSettingsUpdatedEventHandler extends AbstractEventHandler {
    
    private static final Logger LOG = Logger.getLogger(AbstractSettingsUpdatedEventHandler.class.getName());
           
    protected boolean isModuleUpdatedEventOfSettings(Event event, List<String> settingNames) {
        LOG.info(this.getClass().getSimpleName() + ".isModuleUpdatedEventOfSettings event=" + event + ", settingNames=" + settingNames);
        
        if (event != null && settingNames != null) {
            Object updatedSettingsListObject = event.getProperty("setting");

            if (updatedSettingsListObject instanceof List) {
                // Unchecked cast: every element must be a Setting, otherwise iteration throws
                // ClassCastException.
                for (Setting updatedSetting : (List<Setting>)updatedSettingsListObject) {
                    // An exact, case-sensitive name match through List.contains stops the loop at
                    // the first hit.
                    if (settingNames.contains(updatedSetting.getName())) {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
    
    protected Setting getSettingFromModuleUpdatedEvent(String settingName, Event event) {
        LOG.info(this.getClass().getSimpleName() + ".getSettingFromModuleUpdatedEvent settingName=" + settingName + ", event=" + event);
        
        if (event != null && settingName != null) {
            Object updatedSettingsListObject = event.getProperty("setting");

            if (updatedSettingsListObject instanceof List) {
                for (Setting updatedSetting : (List<Setting>)updatedSettingsListObject) {
                    // Returns the first setting with that name, so later duplicates are never
                    // reached.
                    if (updatedSetting.getName().equals(settingName)) {
                        return updatedSetting;
                    }
                }
            }
        }
        
        return null;
    }    
}
