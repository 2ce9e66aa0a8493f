package de.solnotor.bpc.api;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.FrontendWarningException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Central registry for modules, their instance configurations, setting validators and connection
 * testers.
 */
public interface ModuleManager {

    int getModelVersionOfBpcConfigurationIndex() throws ServiceNotFoundException;

    /**
     * Deprecated for removal. It looks up a configuration by instance ID alone. Use
     * getModuleInstanceConfiguration, which goes through the module.
     */
    @Deprecated(since = "4.0.0", forRemoval = true)
    ModuleConfiguration getModuleConfiguration(String moduleInstanceId);

    /**
     * Can fail on reading settings, on a missing service, or on the OpenSearch request.
     */
    Map<String, ModuleConfiguration> getModuleInstanceConfiguration(InstantiableModule module)
            throws SettingException, ServiceNotFoundException, OpenSearchRelatedException;

    Map<String, Module> getLoadedModules();

    Map<String, Module> getAllModules();

    /**
     * No non-null guarantee here, unlike getModuleById, which throws instead. Callers must handle
     * a null result.
     */
    Module getModule(String id);

    /**
     * @param id
     * @return a Module or throws a ModuleNotFoundException
     */
    @NotNull
    Module getModuleById(String id) throws ModuleNotFoundException;

    /**
     * @param moduleClass the class of the module instance.
     * @return a Module (if exactly one of the given type found) or throws a ModuleNotFoundException
     */
    @NotNull
    <T> T getModuleByClass(Class<T> moduleClass) throws ModuleNotFoundException;

    /**
     * <b>Load the module correctly into the context.</b><br>
     * <br>
     * Beside loading the module, a module configuration object is prepared and the configuration is loaded, if needed.
     *
     * @param module the module to be loaded
     * @throws SettingException        if there was a problem while loading the module (loading configuration)
     * @throws ServiceNotFoundException if any required service is not available
     */
    void loadModule(Module module) throws SettingException, ServiceNotFoundException;

    /**
     * <b>Stop the module and shutdown its configuration.</b>
     *
     * @param module the module to be unloaded
     */
    void unloadModule(Module module);

    /**
     * <b>Reset and reload all module instances and configurations.</b><br>
     *
     * @throws SettingException        if there was a problem while loading the module (loading configuration)
     * @throws ServiceNotFoundException if any required service is not available
     */
    void reloadAllModules() throws SettingException, ServiceNotFoundException;

    /**
     * Takes a configuration and returns one, so callers should carry on with the returned object.
     */
    ModuleConfiguration manageConfigurationPersistence(Module module, ModuleConfiguration configuration)
            throws SettingException;

    /**
     * Deletes the given module instance.
     */
    public void deleteModuleInstance(ModuleInstance instance) throws ServiceNotFoundException, OpenSearchRelatedException;

    /**
     * Same deletion addressed by raw IDs instead of a ModuleInstance.
     */
    public void deleteModuleInstance(String moduleId, String instanceId) throws ServiceNotFoundException, OpenSearchRelatedException;

    /**
     * Never null. An empty list means no validator is registered.
     */
    @NotNull
    List<SettingValidator> getSettingValidators();

    /**
     * Validators are registered and withdrawn through this pair, and they show up in
     * getSettingValidators.
     */
    public void setSettingValidator(SettingValidator validator);

    public void removeSettingValidator(SettingValidator validator);

    /**
     * @return connection testers for connections to external endpoints using module instance settings. Or
     * an empty list if no connection tester is defined by any module.
     */
    @NotNull
    List<ConnectionTester> getConnectionTesters();

    /**
     * Testers registered here are the ones searched by performConnectionTest. When none are
     * registered, that search throws NoSuitableConnectionTesterFoundException.
     */
    public void setConnectionTester(ConnectionTester tester);

    public void removeConnectionTester(ConnectionTester tester);

    /**
     * The result is scoped to the given session, with the base URL passed along.
     */
    Map<Module, List<ModuleInstance>> getModulesAndModuleInstancesForUserSession(
            final String baseURL,
            final UserSession userSession
    );

    /**
     * Get a set of IDs of all used module instances for a given moduleId in the given context.
     *
     * @param moduleId to read the associated settings for
     * @param context  to filter the database request properly
     * @return the set of ids of all module instances for given moduleId in the context
     * @throws ServiceNotFoundException if the required OpenSearch service could not be found
     * @throws OpenSearchRelatedException if the request to OpenSearch could not fulfilled. Please check log file
     */
    @NotNull
    Set<String> readModuleInstanceIDs(String moduleId, String context) throws ServiceNotFoundException, OpenSearchRelatedException;

    /**
     * Get all settings which are associated with the given moduleId, instanceType and instanceId.
     *
     * @param moduleId to read the associated settings for
     * @param instanceType  to filter the database request properly
     * @param instanceId to assign the settings to
     * @return the map with all settings which are associated with the moduleId and instanceId
     * @throws ServiceNotFoundException if the required OpenSearch service could not be found
     * @throws SettingException if the request to OpenSearch could not fulfilled. Please check log file
     */
    Map<String, Setting> readModuleSettings(String moduleId, String instanceType, String instanceId) throws ServiceNotFoundException, SettingException;

    /**
     * Overload without the instance type. The three-argument form filters the request by type as
     * well.
     */
    Map<String, Setting> readModuleSettings(String moduleId, String instanceId) throws ServiceNotFoundException, SettingException;

    /**
     * Reads all settings that are associated with the specified module.
     *
     * @param module the module for which to read settings
     * @return a map of settings keyed by their names
     * @throws ServiceNotFoundException if the required service is not found
     * @throws SettingException if there is an error reading the settings
     */
    Map<String, Setting> readModuleSettings(Module module) throws ServiceNotFoundException, SettingException;

    /**
     * Validates the settings, to be saved in the context.<br>
     * <br>
     * The method compares the passed in settings with any already existing settings in the same context for the same moduleId.<br>
     * The method does NOT assign an instanceId to the settings nor does it validate that.<br>
     * <br>
     * If any operation is being performed during validation which is not critical, a warning is added to the
     * return list instead of throwing a ValidationException.
     *
     * @param moduleId         The ID of the module associated with the settings.
     * @param settings         The list of settings to be validated.
     * @param existingSettings The list of settings already existing in the context.
     * @return A list of warnings generated during the validation process.
     * @throws ValidationException If validation fails for critical reasons.
     */
    List<FrontendWarningException> validateModuleSettings(String moduleId, Collection<Setting> settings, Collection<? extends Setting> existingSettings) throws ValidationException;

    /**
     * Same contract as the Collection overload above, taking Settings containers instead.
     */
    List<FrontendWarningException> validateModuleSettings(String moduleId, Settings settings, Settings existingSettings) throws ValidationException;

    /**
     * Validates the settings for a module instance.
     *
     * @param moduleId   The ID of the module associated with the settings.
     * @param instanceType The type of the instance to which the settings belong.
     * @param instanceId The ID of the instance to which the settings belong.
     * @param settings         The list of settings to be validated.
     * @param existingSettings The list of settings already existing in the context.
     * @return A list of warnings generated during the validation process.
     * @throws ValidationException If validation fails for critical reasons.
     */
    List<FrontendWarningException> validateModuleInstanceSettings(String moduleId, String instanceType, String instanceId, Collection<Setting> settings, Collection<? extends Setting> existingSettings) throws ValidationException;

    /**
     * Same contract as the Collection overload above, taking Settings containers instead.
     */
    List<FrontendWarningException> validateModuleInstanceSettings(String moduleId, String instanceType, String instanceId, Settings settings, Settings existingSettings) throws ValidationException;

    /**
     * Tests a connection to an external endpoint for a given module instance.<br>
     * Searches for a suitable tester for the given module id instance using all registered {@link ConnectionTester}s.
     *
     * @param settingValues The settings used for connecting to the module instance. May be <code>null</code>.
     * @throws NoSuitableConnectionTesterFoundException if no tester was found for the given id
     * @throws ConnectionTestException if a connection to the module id instance could not be established
     */
    void performConnectionTest(ModuleInstance moduleInstance, Map<String, Object> settingValues) throws NoSuitableConnectionTesterFoundException, ConnectionTestException;
}
