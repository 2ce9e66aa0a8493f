/*
 * Finds which instances of the module with ID monitor read from the given OpenSearch indices. Each
 * instance's configuration is checked for its data_index (parent) and data_historyIndex (child)
 * settings, and matching instances add their module ID to the result set. The single-name method
 * only wraps the set-based one, which accepts one or two names and rejects any other count.
 */
package de.solnotor.bpc.core.deeplink.monitor;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.module.AbstractModuleInstance;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MonitorInstanceInvestigator {

  private static final Logger LOGGER = LogManager.getLogger(MonitorInstanceInvestigator.class);
  private static final String SETTING_DATA_INDEX = "data_index";
  private static final String SETTING_DATA_HISTORY_INDEX = "data_historyIndex";
  private final ModuleManager moduleManager;


  public MonitorInstanceInvestigator(ModuleManager moduleManager) {
    this.moduleManager = moduleManager;
  }


  /**
   * Declared to throw ModuleNotFoundException, which both public methods pass on to their callers.
   */
  private de.solnotor.bpc.api.Module getMonitorModule() throws ModuleNotFoundException {
    return moduleManager.getModuleById("monitor");
  }

  public Set<String> getIDsOfMonitorInstancesUsingThisOpenSearchIndex(String indexName) throws ModuleNotFoundException {
    LOGGER.debug("getIDsOfMonitorInstancesUsingThisOpenSearchIndex indexName={}", indexName);
    return getIDsOfMonitorInstancesUsingThisOpenSearchIndices(Set.of(indexName));
  }

  /**
   * With one name, an instance matches when its parent index equals that name, whatever its child
   * index is. With two names, both the parent and the child index must be among them, in either
   * order. Example: {orders, orders-history} matches parent orders with child orders-history, and
   * also parent orders-history with child orders.
   */
  public Set<String> getIDsOfMonitorInstancesUsingThisOpenSearchIndices(Set<String> indexNames) throws ModuleNotFoundException {
    LOGGER.debug("getIDsOfMonitorInstancesUsingThisOpenSearchIndices indexNames={}", indexNames);

    Objects.requireNonNull(indexNames, "'indexNames' must not be null");
    if (indexNames.isEmpty()) {
      throw new IllegalArgumentException("No index names given");
    }
    if (indexNames.size() > 2) {
      throw new IllegalArgumentException("Too many index names given");
    }

    Set<String> moduleInstanceIds = new HashSet<>();


    // The cast requires the monitor module to be instantiable; any other module type fails here
    // with a ClassCastException.
    final InstantiableModule monitorModule = (InstantiableModule) getMonitorModule();


    // Every monitor module can have more than one instance
    final Collection<ModuleInstance> moduleInstances = monitorModule.getModuleInstances().values();


    for (ModuleInstance moduleInstance : moduleInstances) {

      // Instances that are not AbstractModuleInstance are skipped and never reach the result.
      if (moduleInstance instanceof AbstractModuleInstance) {

        final AbstractModuleInstance monitorModuleInstance = (AbstractModuleInstance) moduleInstance;

        // We need to access the internal values here.
        final ModuleConfiguration moduleInstanceConfiguration = monitorModuleInstance.getConfiguration();

        final String parentIndexName = moduleInstanceConfiguration.getSettingValue(SETTING_DATA_INDEX).asString("");
        final String childIndexName = moduleInstanceConfiguration.getSettingValue(SETTING_DATA_HISTORY_INDEX).asString("");

        if (indexNames.size() == 1) {

          // Only the parent index name is used by the investigated monitor module instance
          if (indexNames.contains(parentIndexName)) {
            moduleInstanceIds.add(monitorModuleInstance.getModuleId());
          }

        } else if (indexNames.size() == 2) {

          // Parent and child index names are used by the investigated monitor module instance
          if (indexNames.contains(parentIndexName) && indexNames.contains(childIndexName)) {
            moduleInstanceIds.add(monitorModuleInstance.getModuleId());
          }

        }

      }
    }

    // Being a set, an ID that several instances share appears once; the set is empty when nothing
    // matches.
    return moduleInstanceIds;
  }

}
