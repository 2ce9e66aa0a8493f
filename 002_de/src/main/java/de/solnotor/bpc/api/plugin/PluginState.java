/*
 * Values Plugin.getState returns for a plugin's current state.
 */
package de.solnotor.bpc.api.plugin;

public enum PluginState {
  ACTIVE,
  INACTIVE,
  FAILURE,
  UNKNOWN
}
