package de.solnotor.bpc.api;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleInstanceCreateException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Module that owns and manages several ModuleInstance objects, each with its own id and an
 * instance type.
 */
public interface InstantiableModule extends Module {

  boolean usesInstanceTypes();
  String[] getSupportedInstanceTypes();
  ModuleConfiguration getInstanceConfiguration(String instanceType);

  ModuleConfiguration getDefaultInstanceConfiguration();
  ModuleConfiguration getDefaultInstanceConfiguration(String settingsObjectName);
  Map<String, ModuleInstance> getModuleInstances();
  ModuleInstance getModuleInstance(String id);

  /** returns the ModuleInstance for the given instance ID. The returned instance can have any instance type. Throws the respective
   * ModuleInstanceNotFoundException if it can't be found. */
  @NotNull ModuleInstance getModuleInstanceById(String moduleInstanceId) throws ModuleInstanceNotFoundException;

  /** returns the ModuleInstance that is matching the given id or name. The returned instance can have any instance type. Throws the respective
   * ModuleInstanceNotFoundException if it can't be found. */
  @NotNull ModuleInstance getModuleInstanceByIdOrName(String moduleInstanceIdOrName) throws ModuleInstanceNotFoundException;

  /** returns the ModuleInstances that are matching the given names. The returned instances can have any instance type.
   * Returns an empty list if no ModuleInstance with the given name can be found. */
  @NotNull List<ModuleInstance> getModuleInstancesByName(String name);

  /** returns the ModuleInstances of the given instance type. Returns an empty list if no ModuleInstance of the given instance type can be found. */
  @NotNull List<ModuleInstance> getModuleInstancesByInstanceType(String instanceType);

  /** returns the ModuleInstances which can be used by the given sessionUser. Returns an empty list if no usable ModuleInstance can be found. */
  @NotNull List<ModuleInstance> getUseableModuleInstances(UserSession userSession);

  /**
   * Creation can also fail on license or setting errors, not only with
   * ModuleInstanceCreateException.
   */
  ModuleInstance createModuleInstance(String moduleInstanceId, String instanceType, ModuleConfiguration instanceConfiguration) throws ModuleInstanceCreateException, LicenseException, SettingException;
  ModuleInstance createModuleInstance(String instanceType) throws ModuleInstanceCreateException, LicenseException, SettingException;
  ModuleInstance createModuleInstance(String moduleInstanceId, String instanceType) throws ModuleInstanceCreateException, LicenseException, SettingException;
  ModuleInstance createModuleInstance(String instanceType, ModuleConfiguration instanceConfiguration) throws ModuleInstanceCreateException, LicenseException, SettingException;
  /**
   * Notification hooks for instance lifecycle; deleteModuleInstance takes only an id, while
   * moduleInstanceDeleted receives the instance object itself.
   */
  void moduleInstanceCreated(ModuleInstance moduleInstance);
  void moduleInstanceUpdated(ModuleInstance moduleInstance);
  void deleteModuleInstance(String moduleInstanceId);
  void moduleInstanceDeleted(ModuleInstance moduleInstance);
}
