/*
 * Values Plugin.getType returns: a client script or a generic plugin.
 */
package de.solnotor.bpc.api.plugin;

public enum PluginType {
  CLIENT_SCRIPT,
  GENERIC
}
