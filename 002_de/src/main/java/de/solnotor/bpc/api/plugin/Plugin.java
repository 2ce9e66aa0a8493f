/*
 * Read-only view of a plugin: id, name, state, type, and untyped content.
 */
package de.solnotor.bpc.api.plugin;

public interface Plugin {

  String getId();

  String getName();

  PluginState getState();

  PluginType getType();

  Object getContent();
}
