/*
 * Contract for an instance type: a name, plus a default configuration for each module requirement
 * id.
 */
package de.solnotor.bpc.module.webtsm;

import de.solnotor.bpc.api.ModuleConfiguration;

public interface WebtsmInstanceType {
    String getName();

    ModuleConfiguration getDefaultInstanceConfiguration(String moduleRequirementId);
}
