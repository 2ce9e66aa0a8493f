/*
 * Global configuration, given as the list of module configurations.
 */
package de.solnotor.bpc.api.response;

import java.util.List;

public interface GlobalConfig {
    List<ModuleConfig> getModules();
}
