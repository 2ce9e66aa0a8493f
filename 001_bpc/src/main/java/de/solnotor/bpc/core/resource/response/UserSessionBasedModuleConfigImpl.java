/*
 * Builds a per-user, JSON-serializable view of one module's configuration. Settings, default
 * configurations and instance lists are filtered by the session's roles and by flags fixed at
 * construction. Inherited settings first pass through a SettingValueFilter, then through
 * getFilteredSettingList. Instances come either as full UserSessionBasedModuleInstanceConfigImpl
 * objects, which receive the same session and flags, or as compact id/type/name maps. When a flag
 * is off, the getter returns null and the NON_NULL annotation leaves that property out of the
 * JSON.
 */
package de.solnotor.bpc.core.resource.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.RestrictedSetting;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.response.ModuleConfig;
import de.solnotor.bpc.api.response.ModuleInstanceConfig;
import de.solnotor.bpc.util.MapUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserSessionBasedModuleConfigImpl extends SimpleModuleConfigImpl {
    private static final Logger LOGGER = LogManager.getLogger(UserSessionBasedModuleConfigImpl.class);
    protected UserSession userSession;

    /**
     * Built from the same session as userSession, so value filtering and role filtering apply to
     * one user.
     */
    protected SettingValueFilter settingValueFilter;
    protected boolean embedInstances;
    protected boolean embedInstanceIDs;
    protected boolean onlySettingsMandatoryForFrontend;
    protected boolean embedDefaultConfigurations;
    protected boolean embedStorageServiceData;

    public UserSessionBasedModuleConfigImpl(de.solnotor.bpc.api.Module module, UserSession userSession, boolean embedInstances, boolean embedInstanceIDs, boolean onlySettingsMandatoryForFrontend, boolean embedDefaultConfigurations, boolean embedStorageServiceData) {
        super(module);
        this.userSession = userSession;
        this.settingValueFilter = new SettingValueFilter(userSession);
        this.embedInstances = embedInstances;
        this.embedInstanceIDs = embedInstanceIDs;
        this.onlySettingsMandatoryForFrontend = onlySettingsMandatoryForFrontend;
        this.embedDefaultConfigurations = embedDefaultConfigurations;
        this.embedStorageServiceData = embedStorageServiceData;
    }

    @Override
    public List<Setting> getSettings() {
        // Two stages: value filtering first, then role and mandatory-flag filtering of whatever
        // list that returns.
        return getFilteredSettingList(settingValueFilter.filter(super.getSettings()), onlySettingsMandatoryForFrontend);
    }

    @Override
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Object getDefaultConfiguration() throws SettingException {
        // Passes false, so default configurations are filtered by role only, even when
        // onlySettingsMandatoryForFrontend is set.
        return (embedDefaultConfigurations) ? getFilteredDefaultConfiguration(super.getDefaultConfiguration(), false) : null;
    }

    @Override
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Object getInstancesDefaultConfiguration() throws SettingException {
        return (embedDefaultConfigurations) ? getFilteredDefaultConfiguration(super.getInstancesDefaultConfiguration(), false)  : null;
    }

    /**
     * A List is filtered directly, and a Map is rebuilt with each value treated as a setting list
     * and filtered. Anything else, including null, is returned unchanged.
     */
    private Object getFilteredDefaultConfiguration( Object unfilteredConfig, boolean onlySettingsMandatoryForFrontend) {
        if (unfilteredConfig instanceof List<?> settings) {
            return getFilteredSettingList((List<Setting>)settings, onlySettingsMandatoryForFrontend);
        } else if (unfilteredConfig instanceof Map<?, ?> settingMap) {
            Map<String, List<Setting>> result = new HashMap<>();
            // Keys are cast to String and values to List<Setting>, so other entry types fail here
            // with a ClassCastException.
            settingMap.forEach((key, value) -> result.put((String)key, getFilteredSettingList((List<Setting>)value, onlySettingsMandatoryForFrontend)));
            return result;
        }
        return unfilteredConfig;
    }

    private List<Setting> getFilteredSettingList(List<Setting> settings, boolean onlySettingsMandatoryForFrontend) {
        return getFilteredSettingList(userSession, settings, onlySettingsMandatoryForFrontend);
    }

    /**
     * A null list yields an empty list. Settings that are not RestrictedSetting are always
     * dropped. With the flag set, a readable setting whose custom field _mandatoryForFrontend is
     * missing defaults to false and is dropped; one where it is true is kept.
     */
    public static List<Setting> getFilteredSettingList(UserSession userSession, List<Setting> settings, boolean onlySettingsMandatoryForFrontend) {
        List<Setting> result = new ArrayList<>();

        if (settings != null) {
            for (Setting setting : settings) {
                if (setting instanceof RestrictedSetting && ((RestrictedSetting) setting).isReadableByRoles(userSession.getRoles())) {
                    if (onlySettingsMandatoryForFrontend) {
                        if ((setting.getCustomFields().getBooleanValue("_mandatoryForFrontend", false))) {
                            result.add(setting);
                        }
                    } else {
                        result.add(setting);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Serialized as "instancesCompact". It is non-null only when embedInstanceIDs is set and the
     * module is an InstantiableModule.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("instancesCompact")
    public List<Map<String,Object>> getInstanceIDs() {
        LOGGER.info("getInstanceIDs");
        List<Map<String,Object>> result = null;
        if (embedInstanceIDs && module instanceof InstantiableModule) {
            final InstantiableModule instantiableModule = (InstantiableModule) module;
            result = new ArrayList<>();
            // Only the instances that getUseableModuleInstances returns for this session are
            // listed.
            for (final ModuleInstance moduleInstance : instantiableModule.getUseableModuleInstances(userSession)) {
                result.add(
                        MapUtil.mapOf(
                        "instanceId", moduleInstance.getModuleId(),
                        "instanceType", moduleInstance.getInstanceType(),
                        "instanceName", moduleInstance.getConfiguration().getSettingValue("module_name").asString("")
                        ));
            }
        }
        return result;
    }

    @Override
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public List<ModuleConfig> getInstances() {
        LOGGER.info("getInstances");
        List<ModuleConfig> result = null;
        // Same guard and instance source as getInstanceIDs, but each entry is a full
        // configuration.
        if (embedInstances && module instanceof InstantiableModule) {
            final InstantiableModule instantiableModule = (InstantiableModule) module;
            result = new ArrayList<>();
            for (final ModuleInstance moduleInstance : instantiableModule.getUseableModuleInstances(userSession)) {
                result.add(createModuleInstanceConfig(moduleInstance));
            }
        }
        return result;
    }

    @Override
    protected ModuleInstanceConfig createModuleInstanceConfig(ModuleInstance moduleInstance) {
        // Passes the session and the frontend and storage flags down, so instance configs filter
        // the same way this module config does.
        return new UserSessionBasedModuleInstanceConfigImpl(moduleInstance, userSession, onlySettingsMandatoryForFrontend, embedStorageServiceData);
    }

}
