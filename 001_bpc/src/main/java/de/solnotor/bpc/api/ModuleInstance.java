/*
 * Module created from an InstantiableModule parent and tagged with an instance type.
 */
package de.solnotor.bpc.api;

public interface ModuleInstance extends Module {

  InstantiableModule getParentModule();

  void deleteInstance();

  String getInstanceType();

}
