/*
 * Describes one module's configuration: its id and name, its settings, a default configuration,
 * and nested instance configurations with their own defaults; both default getters may throw
 * SettingException.
 */
package de.solnotor.bpc.api.response;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;

import java.util.List;

public interface ModuleConfig {
    String getModuleId();
    String getModuleName();
    Object getDefaultConfiguration() throws SettingException;
    List<Setting> getSettings();
    List<ModuleConfig> getInstances();
    Object getInstancesDefaultConfiguration() throws SettingException;
}
