/*
 * Passes the single updated Setting from an event's "setting" list to processSetting. A list with
 * zero or several entries, or a property that is not a list, is skipped without any log.
 */
package de.solnotor.bpc.api;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.service.event.Event;

public abstract class AbstractSettingUpdatedEventHandler extends AbstractEventHandler {

    private static final Logger LOGGER = LogManager.getLogger(AbstractSettingUpdatedEventHandler.class);

    @Override
    protected void processEvent(Event event) {
        LOGGER.debug("{}.handleEvent event={}", getClass().getSimpleName(), event);

        if (event != null) {
            try {
                Object updatedSettingsListObject = event.getProperty("setting");
                // only one setting expected, if more are contained here, ignore them...
                if (updatedSettingsListObject instanceof List<?> && ((List<?>) updatedSettingsListObject).size() == 1) {
                    List<?> updatedSettings = (List<?>) updatedSettingsListObject;

                    // A non-Setting element throws ClassCastException here. The local catch logs
                    // it, so AbstractEventHandler's catch is not reached.
                    processSetting((Setting) updatedSettings.get(0));
                }

            } catch (Exception ex) {
                LOGGER.error(getClass().getSimpleName() + ": Failed to process event.", ex);
            }
        }

    }

    public abstract void processSetting(Setting setting);
}
