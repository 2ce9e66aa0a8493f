package de.solnotor.bpc.api;

import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.core.exception.ModuleInstanceCreateException;
import de.solnotor.bpc.core.exception.ModuleInstanceNotFoundException;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Modules implement this interface in order to instantiate, administer and query Module instances for this type.
 */
public interface InstantiableModule extends Module {

	boolean usesInstanceTypes();
	String[] getSupportedInstanceTypes();

	ModuleConfiguration getInstanceConfiguration(String instanceType);

	ModuleConfiguration getDefaultInstanceConfiguration();
	ModuleConfiguration getDefaultInstanceConfiguration(String instanceType);

	Map<String, ModuleInstance> getModuleInstances();

	/**
	 * Search the module instances of the module for the passed id.
	 */
	ModuleInstance getModuleInstance(String id);

	/**
	 * Get the module instance by its id.
	 * @param id the module instance id
	 * @return the instance, should not be null
	 * @throws ModuleInstanceNotFoundException when no module instance with this id exists
	 */
	@NotNull
	ModuleInstance getModuleInstanceById(final String id) throws ModuleInstanceNotFoundException;

	/**
	 * Get the module instance by its id or by its name.
	 * @param idOrName the module instance id or name
	 * @return the instance, should not be null
	 * @throws ModuleInstanceNotFoundException when no module instance with this id or name exists
	 */
	@NotNull
	ModuleInstance getModuleInstanceByIdOrName(final String idOrName) throws ModuleInstanceNotFoundException;

	/**
	 * @param name the name of the module instance
	 * @return a list of module instances with this name. All instances that do not have this name or are not of this module are ignored.
	 */
	@NotNull
	List<ModuleInstance> getModuleInstancesByName(String name);

	@NotNull
	List<ModuleInstance> getModuleInstancesByInstanceType(String instanceType);

	@NotNull
	List<ModuleInstance> getUseableModuleInstances(UserSession userSession);

	/**
	 * @throws ModuleInstanceCreateException when there is no default instance type or when there are more than one
	 */
	@Deprecated(since = "3.1", forRemoval = true)
	ModuleInstance createModuleInstance(String name) throws ModuleInstanceCreateException, LicenseException, SettingException;
	/**
	 * Deprecated for removal; use createModuleInstance(name, instanceType, configuration).
	 */
	@Deprecated(since = "3.1", forRemoval = true)
	ModuleInstance createModuleInstance(String name, String instanceType) throws ModuleInstanceCreateException, LicenseException, SettingException;
	/**
	 * Deprecated for removal; use createModuleInstance(name, instanceType, configuration).
	 */
	@Deprecated(since = "3.1", forRemoval = true)
	ModuleInstance createModuleInstance(String name, ModuleConfiguration configuration) throws ModuleInstanceCreateException, LicenseException, SettingException;
	/**
	 * The only create overload not deprecated; besides the create failure it can also throw
	 * license and setting exceptions.
	 */
	ModuleInstance createModuleInstance(String name, String instanceType, ModuleConfiguration configuration) throws ModuleInstanceCreateException, LicenseException, SettingException;

	/**
	 * These take the instance itself, while deleteModuleInstance takes only an id.
	 */
	void moduleInstanceCreated(ModuleInstance moduleInstance);
	void moduleInstanceUpdated(ModuleInstance moduleInstance);
	void deleteModuleInstance(String moduleInstanceId);
	void moduleInstanceDeleted(ModuleInstance moduleInstance);

}
