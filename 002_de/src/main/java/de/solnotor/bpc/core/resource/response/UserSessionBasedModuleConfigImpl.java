/*
 * Narrows SimpleModuleConfigImpl to what a user session may read. Settings and both default
 * configurations are filtered by role readability, and the list-or-map shape of the defaults is
 * kept. Instances come from getUseableModuleInstances for the session. The overridden factory
 * wraps them as UserSessionBasedModuleInstanceConfigImpl, which applies its own per-setting access
 * check.
 */
package de.solnotor.bpc.core.resource.response;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.RestrictedSetting;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.response.ModuleConfig;
import de.solnotor.bpc.api.response.ModuleInstanceConfig;
import de.solnotor.bpc.api.response.UserSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class UserSessionBasedModuleConfigImpl extends SimpleModuleConfigImpl {

    private final static Logger LOG = Logger.getLogger(UserSessionBasedModuleConfigImpl.class.getName());

    protected UserSession userSession;

    public UserSessionBasedModuleConfigImpl(Module module, UserSession userSession) {
        super(module);
        this.userSession = userSession;
    }

    @Override
    public List<Setting> getSettings() {
        // The superclass masks passwords first, and role filtering is then applied to the masked
        // list.
        return getFilteredSettingList(super.getSettings());
    }

    @Override
    public Object getDefaultConfiguration() throws SettingException {
        return getFilteredDefaultConfig(super.getDefaultConfiguration());
    }

    @Override
    public Object getInstancesDefaultConfiguration() throws SettingException {
        return getFilteredDefaultConfig(super.getInstancesDefaultConfiguration());
    }

    private Object getFilteredDefaultConfig(Object unfilteredConfig) {
        // Lists are filtered directly, and maps are filtered per instance type. Null or any other
        // shape is returned unchanged. Example: {A: [s1, s2], B: [s3]} with only s1 readable gives
        // {A: [s1], B: []}.
        if (unfilteredConfig instanceof List) {
            List<Setting> settings = (List<Setting>) unfilteredConfig;
            return getFilteredSettingList(settings);
        } else if (unfilteredConfig instanceof Map) {
            Map<String, List<Setting>> settingMap = (Map<String, List<Setting>>) unfilteredConfig;
            // A new map is built, so the superclass result is left alone and every key stays even
            // when its list ends up empty.
            Map<String, List<Setting>> result = new HashMap();
            for (Map.Entry<String, List<Setting>> entry : settingMap.entrySet()) {
                result.put(entry.getKey(), getFilteredSettingList(entry.getValue()));
            }
            return result;
        }
        return unfilteredConfig;
    }

    /**
     *
     * @param settings
     * @return a copy of the given list of settings where all settings not
     * readable are filtered
     */
    private List<Setting> getFilteredSettingList(List<Setting> settings) {
        return getFilteredSettingList(userSession, settings);
    }

    /**
     *
     * @param userSession
     * @param settings
     * @return a copy of the given list of settings where all settings not
     * readable in the given userSession are filtered
     */
    public static List<Setting> getFilteredSettingList(UserSession userSession, List<Setting> settings) {
        // Keeps only RestrictedSetting objects whose isReadableByRoles accepts the session's
        // roles, so plain Setting objects are always dropped. A null input gives an empty list,
        // not null. The roles are read only for restricted settings, because of the short-circuit
        // &&.
        List<Setting> result = new ArrayList();
        if (settings != null) {
            for (Setting setting : settings) {
                if (setting instanceof RestrictedSetting && ((RestrictedSetting) setting).isReadableByRoles(userSession.getRoles())) {
                    result.add(setting);
                }
            }
        }
        return result;
    }

    /**
     *
     * @return the instances of this module that are usable in the user
     * session, or null if the module is not instantiable
     */
    @Override
    public List<ModuleConfig> getInstances() {
        LOG.info("getInstances");
        List<ModuleConfig> result = null;
        if (module instanceof InstantiableModule) {
            InstantiableModule instantiableModule = (InstantiableModule) module;
            result = new ArrayList();
            // Uses the instances the module reports as usable in this session rather than all
            // instances; a module that is not instantiable still gives null.
            for (ModuleInstance moduleInstance : instantiableModule.getUseableModuleInstances(userSession)) {
                result.add(createModuleInstanceConfig(moduleInstance));
            }
        }
        return result;
    }

    /**
     *
     * @param moduleInstance
     * @return a UserSessionBasedModuleInstanceConfigImpl
     */
    @Override
    protected ModuleInstanceConfig createModuleInstanceConfig(ModuleInstance moduleInstance) {
        // This override is what getInstances calls, so every instance is returned with the session
        // attached for per-setting read checks.
        return new UserSessionBasedModuleInstanceConfigImpl(moduleInstance, userSession);
    }
}
