package de.solnotor.bpc.core.es;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;

/**
 * this is needed to get a callback from the ModuleConfiguration
 * to be able to give an exception that prevents to persist a new setting (or removal of a setting)
 *
 */
public interface ModuleConfigurationPersistenceCallback {

    /**
     * Throwing vetoes the change. Removal is reported after the in-memory delete, while add or
     * update is reported before the put.
     */
    void onSettingRemoved(Setting settingToRemove, ModuleConfiguration moduleConfiguration) throws SettingException;
    void onSettingAddedOrUpdated(Setting newSetting, ModuleConfiguration moduleConfiguration) throws SettingException;

}
