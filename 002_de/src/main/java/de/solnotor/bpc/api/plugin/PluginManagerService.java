package de.solnotor.bpc.api.plugin;

import java.util.List;

/**
 * Access to activated plugins and their content. The pluginId is the value of Plugin.getId.
 */
public interface PluginManagerService {

  /**
   * Returns all activated plugins.
   * @return List of activated plugins.
   */
  List<Plugin> getPlugins();

  /**
   * Returns the content of the plugin, identified by its id. The content is
   * mostly a JavaScript source code.
   * @param pluginId ID of the plugin.
   * @return JavaScript sourcecode.
   */
  Object getPluginContent(String pluginId);
}
