/*
 * Helpers for handlers of events whose "setting" property lists updated Setting objects. One
 * helper reports whether any of the given names was updated, and the other returns the updated
 * Setting with a given name. Both scan the list in order and stop at the first match.
 */
package de.solnotor.bpc.api;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.service.event.Event;

public abstract class AbstractSettingsUpdatedEventHandler extends AbstractEventHandler {

    private static final Logger LOGGER = LogManager.getLogger(AbstractSettingsUpdatedEventHandler.class);

    protected boolean isModuleUpdatedEventOfSettings(Event event, List<String> settingNames) {
        LOGGER.info("{}.isModuleUpdatedEventOfSettings event={}, settingNames={}", getClass().getSimpleName(), event, settingNames);

        if (event != null && settingNames != null) {

            Object updatedSettingsListObject = event.getProperty("setting");
            if (updatedSettingsListObject instanceof List<?>) {

                // The cast is unchecked, so a non-Setting element throws ClassCastException inside
                // the loop, and a null element throws NullPointerException.
                List<Setting> updatedSettings = (List<Setting>) updatedSettingsListObject;
                for (Setting updatedSetting : updatedSettings) {
                    if (settingNames.contains(updatedSetting.getName())) {
                        // one setting updated of the settings we are looking for
                        return true;
                    }
                }
            }
        }

        // A null event, a null name list or a property that is not a list all give false.
        return false;
    }

    protected Setting getSettingFromModuleUpdatedEvent(String settingName, Event event) {
        LOGGER.info("{}.getSettingFromModuleUpdatedEvent settingName={}, event={}", getClass().getSimpleName(), settingName, event);

        if (event != null && settingName != null) {

            Object updatedSettingsListObject = event.getProperty("setting");
            if (updatedSettingsListObject instanceof List<?>) {

                List<Setting> updatedSettings = (List<Setting>) updatedSettingsListObject;
                for (Setting updatedSetting : updatedSettings) {
                    // equals is called on the Setting's own name, so a Setting with a null name
                    // throws. If several settings share the name, the first one wins, and null
                    // means no match.
                    if (updatedSetting.getName().equals(settingName)) {
                        return updatedSetting;
                    }
                }
            }
        }

        return null;
    }

}
