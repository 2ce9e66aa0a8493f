package de.solnotor.bpc.flow;

import de.solnotor.bpc.api.ModuleConfiguration;

/**
 * getName() is the key under which FlowModule registers and looks up the type.
 */
public interface FlowInstanceType {

    String getName();

    ModuleConfiguration getDefaultInstanceConfiguration(String moduleId);
}
