package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;

/**
 * Callback to persist the settings of a module or module instance.
 */
public interface ModuleConfigurationPersistenceCallback {

    /**
     * Called after the setting has left the in-memory map. Throwing puts it back.
     */
    void onSettingRemoved(Setting settingToRemove, ModuleConfiguration moduleConfiguration) throws SettingException;

    /**
     * Called before the setting is stored, so throwing keeps it out of the map.
     */
    void onSettingAddedOrUpdated(Setting newSetting, ModuleConfiguration moduleConfiguration) throws SettingException;

}
