package de.solnotor.bpc.module.collaboration.instancetypes;

import de.solnotor.bpc.api.ModuleConfiguration;

/**
 * An interface to define possible instance types for a collaboration module instance
 *
 */
public interface CollaborationInstanceType {


    /**
     * Gets the name for this instance type
     *
     * @return an instance type name
     */
    String getName();


    /**
     * Gets an module configuration with default settings for this instance type
     *
     * @param moduleId a module id
     * @return a module configuration
     */
    ModuleConfiguration getDefaultInstanceConfiguration(String moduleId);
}
