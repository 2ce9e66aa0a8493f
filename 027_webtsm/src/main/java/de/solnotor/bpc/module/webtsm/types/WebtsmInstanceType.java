/*
 * Contract for an instance type: a name and a default configuration built for a given module id.
 */
package de.solnotor.bpc.module.webtsm.types;

import de.solnotor.bpc.api.ModuleConfiguration;

public interface WebtsmInstanceType {

    String getName();

    ModuleConfiguration getDefaultInstanceConfiguration(String moduleId);

}
