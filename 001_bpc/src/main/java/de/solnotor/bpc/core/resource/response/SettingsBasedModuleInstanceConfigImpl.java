/*
 * Describes one module instance from its stored settings for JSON output, exposing the module
 * name, instance id, instance type and password-masked settings. The nested-instance and
 * default-configuration methods are excluded from JSON and return null.
 */
package de.solnotor.bpc.core.resource.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.Settings;
import de.solnotor.bpc.api.response.ModuleConfig;
import de.solnotor.bpc.api.response.ModuleInstanceConfig;

import java.util.List;

public class SettingsBasedModuleInstanceConfigImpl implements ModuleInstanceConfig {


    private final String moduleName;

    private final String instanceId;

    private final Settings settings;


    public SettingsBasedModuleInstanceConfigImpl(
        String moduleName, String instanceId, Settings settings
    ) {
        this.moduleName = moduleName;
        this.instanceId = instanceId;
        this.settings = settings;
    }


    /**
     * The JSON field moduleId carries the instance id given to the constructor, not the module
     * name.
     */
    @Override
    @JsonProperty("moduleId")
    public String getModuleId() {
        return this.instanceId;
    }


    @Override
    @JsonProperty("moduleName")
    public String getModuleName() {
        return this.moduleName;
    }


    @Override
    @JsonProperty("instanceType")
    public String getInstanceType() {
        // Takes the first instance type the settings iterate to; if there are none, the iterator's
        // next throws NoSuchElementException.
        return this.settings.getInstanceTypes().iterator().next();
    }


    /**
     * Returns the settings as produced by maskPasswords rather than as stored.
     */
    @Override
    @JsonProperty("settings")
    public List<Setting> getSettings() {
        // ggf. Passwörter überschreiben
        return settings.maskPasswords();
    }


    @Override
    @JsonIgnore
    public List<ModuleConfig> getInstances() {
        return null;
    }


    @Override
    @JsonIgnore
    public Object getDefaultConfiguration() throws SettingException {
        return null;
    }


    @Override
    @JsonIgnore
    public Object getInstancesDefaultConfiguration() throws SettingException {
        return null;
    }
}
