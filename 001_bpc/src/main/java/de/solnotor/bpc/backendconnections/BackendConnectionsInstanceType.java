/*
 * Describes one kind of backend connection: its name and its default instance configuration.
 */
package de.solnotor.bpc.backendconnections;

import de.solnotor.bpc.api.ModuleConfiguration;

public interface BackendConnectionsInstanceType {

	public String getName();
	
	public ModuleConfiguration getDefaultInstanceConfiguration(String moduleId);
}
