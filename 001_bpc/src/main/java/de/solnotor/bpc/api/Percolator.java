package de.solnotor.bpc.api;

/**
 * The functionality for an Percolator Object. A Percolator can be stored in an OpenSearch index.
 * It can tell the Server UUID/Session/ComponentId/UID, in which OpenSearch index it was created.
 */
public interface Percolator {
  boolean isValid();
  String getIndex();
  /**
   * Server UUID, session id and component id are the values deletePercolators matches on.
   */
  String getServerUUID();
  String getSessionId();
  String getComponentId();
  String getCustomId();
  String getUID();
}
