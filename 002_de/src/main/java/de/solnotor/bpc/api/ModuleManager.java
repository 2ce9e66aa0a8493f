package de.solnotor.bpc.api;

import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.core.es.plugin.response.BroadcastMessage;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.exception.FrontendWarningException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The module manager manages the module lifecycle, takes care about functionalities such as loading and (re)configuring
 * modules and module instances.
 */
public interface ModuleManager {

    /**
     * Returns the model version of the BPC configuration index.
     *
     * @return the model version of the BPC configuration index.
     */
    public int getModelVersionOfBpcConfigurationIndex() throws ServiceNotFoundException;

    /** @deprecated As to release 4.0.0. Use the settingsValues or getSettings methods of the Module or ModuleInstance instead. */
    @Deprecated(since = "4.0.0", forRemoval = true)
    ModuleConfiguration getModuleConfiguration(String configType);

    /**
     * Retrieves the configurations of all module instances of the given module.
     *
     * @param module A module the module instances are to be retrieved of.
     * @return Module instance configurations mapped by their Ids.
     */
    Map<String, ModuleConfiguration> getModuleInstanceConfiguration(InstantiableModule module) throws SettingException, ServiceNotFoundException, ElasticsearchRelatedException;

    /**
     * Returns all loaded module mapped to their module identifiers.
     *
     * @return all loaded module mapped to their module identifiers.
     */
    Map<String, Module> getLoadedModules();

    /**
     * Returns all modules, regardless if loaded or not.
     *
     * @return all modules mapped by ids.
     */
    Map<String, Module> getAllModules();

    /**
     * Return the corresponding module for the passed id or null if none was found.
     *
     * @param moduleId related module identifier.
     * @return the corresponding module for the passed id or null if none was found.
     */
    Module getModule(String moduleId);

    /**
     * Return the corresponding module for the passed id
     *
     * @param moduleId        related module identifier.
     * @return the corresponding module for the passed id
     * @throws ModuleNotFoundException If no Module with the given id was previously loaded
     */
    @NotNull Module getModuleById(String moduleId) throws ModuleNotFoundException;

    /**
     * Return the corresponding module for the passed class
     *
     * @param moduleClass related module class object.
     * @return the corresponding module for the passed class
     * @throws ModuleNotFoundException If no Module of the given class was previously loaded
     */
    @NotNull <T> T getModuleByClass(Class<T> moduleClass) throws ModuleNotFoundException;

    /**
     * Loads the given module.
     *
     * @param module loads this module.
     */
    void loadModule(Module module) throws SettingException, ServiceNotFoundException;

    /**
     * Unloads a module that is no longer required.
     *
     * @param module the module to unload.
     */
    void unloadModule(Module module);

    /**
     * Reloads all modules.
     */
    void reloadAllModules() throws SettingException, ServiceNotFoundException;

    /**
     * When called, the management can choose what to do with the configuration as it might be a new changed one or just
     * retrieved from a persistence.
     *
     * @param module        generated the configuration.
     * @param configuration to manage.
     */
    ModuleConfiguration manageConfigurationPersistence(Module module, ModuleConfiguration configuration) throws SettingException;

    /**
     * Deletes the given module instance permanently off the system.
     *
     * @param moduleInstance Module Instance to be deleted
     */
    void deleteModuleInstance(ModuleInstance moduleInstance) throws ServiceNotFoundException, ElasticsearchRelatedException;

    /**
     * Deletes the given module instance permanently off the system.
     *
     * @param moduleId  Id of the module the instance belongs to
     * @param moduleInstanceId  Id of the module instance to be deleted
     */
    void deleteModuleInstance(String moduleId, String moduleInstanceId) throws ServiceNotFoundException, ElasticsearchRelatedException;

    /**
     * @deprecated As to release 3.1.
     */
    @Deprecated(since = "3.1", forRemoval = true)
    void setLicense(License license) throws LicenseException, SettingException, ServiceNotFoundException;

    /**
     * Annotated NotNull, so callers get a list they can iterate without a null check. It may be
     * empty.
     */
    @NotNull List<SettingValidator> getSettingValidators();
    /**
     * Registers a validator that validateModuleSettings and validateModuleInstanceSettings can
     * draw on. removeSettingValidator undoes it.
     */
    void setSettingValidator(SettingValidator settingValidator);
    void removeSettingValidator(SettingValidator settingValidator);

    /**
     * Annotated NotNull like the validator list. Testers are added and removed by the two methods
     * below.
     */
    @NotNull List<ConnectionTester> getConnectionTesters();
    /**
     * performConnectionTest throws NoSuitableConnectionTesterFoundException when no registered
     * tester covers the instance type. Its message names the instance type and the module id.
     */
    void setConnectionTester(ConnectionTester connectionTester);
    void removeConnectionTester(ConnectionTester connectionTester);


    /**
     * The result maps each module to its instances. searchText narrows the result, and the session
     * supplies the user the lookup is made for.
     */
    Map<Module, List<ModuleInstance>> getModulesAndModuleInstancesForUserSession(String searchText, UserSession userSession);


    /**
     * Reads the ids of the instances of the given module.
     */
    @NotNull
    Set<String> readModuleInstanceIDs(String moduleId, String searchText) throws ServiceNotFoundException, ElasticsearchRelatedException;

    /**
     * Reads the settings of the given module or module instance.
     */
    public Map<String, Setting> readModuleSettings(String moduleId, String moduleInstanceId, String overrideSettingsTyp) throws ServiceNotFoundException, SettingException;

    /**
     * Reads the settings of the given module or module instance.
     */
    public Map<String, Setting> readModuleSettings(String moduleId, String moduleInstanceId) throws ServiceNotFoundException, SettingException;

    /**
     * Reads the settings of the given module.
     */
    public Map<String, Setting> readModuleSettings(Module module) throws ServiceNotFoundException, SettingException;


    /**
     * Receives broadcast messages that come in through the Elasticsearch BPC plugin.
     */
    void handleElasticsearchBpcPluginBroadcastMessage(BroadcastMessage broadcastMessage);


    /**
     * Warnings are returned in the list rather than thrown, so a save can go on while still
     * showing them in the frontend. Only a ValidationException aborts. savedSettings holds the
     * stored state and newSettings the incoming one.
     */
    List<FrontendWarningException> validateModuleSettings(String actionType, Collection<Setting> savedSettings, Collection<? extends Setting> newSettings) throws ValidationException;
    /**
     * Same contract as validateModuleSettings, scoped to one instance by moduleId,
     * moduleInstanceId and typeName.
     */
    List<FrontendWarningException> validateModuleInstanceSettings(String moduleId, String moduleInstanceId, String typeName, Collection<Setting> savedSettings, Collection<? extends Setting> newSettings) throws ValidationException;

    /**
     * Two failure modes are kept apart. NoSuitableConnectionTesterFoundException means no tester
     * fits the instance. ConnectionTestException comes from the test itself.
     */
    void performConnectionTest(ModuleInstance moduleInstance, Map<String, Object> properties) throws NoSuitableConnectionTesterFoundException, ConnectionTestException;
}
