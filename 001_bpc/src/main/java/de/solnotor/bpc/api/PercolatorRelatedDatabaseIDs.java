package de.solnotor.bpc.api;

import java.util.Set;

/**
 * Item of the result of webhooks / percolators / websockets feature.
 * This item is specific for one {@link de.solnotor.bpc.api.Percolator Percolator}
 * and has a Set of ids of those DatabaseObjects where the query stored within the Percolator with its uuid as
 * _uid fits to.
 */
public interface PercolatorRelatedDatabaseIDs {

  /**
   * Returns a set of all new or updated database ids.
   *
   * @return {@link java.util.Set Set} of collected new or updated database ids.
   */
  Set<String> getNewOrUpdatedDatabaseIDs();

  /**
   * Collects one id into the set returned by getNewOrUpdatedDatabaseIDs.
   */
  void keepAsNewOrUpdatedDatabaseId(String databaseId);

  /**
   * Returns a set of all deleted database ids.
   *
   * @return {@link java.util.Set Set} of collected deleted database ids.
   */
  Set<String> getDeletedDatabaseIDs();

  /**
   * Collects one id into the set returned by getDeletedDatabaseIDs.
   */
  void keepAsDeletedDatabaseId(String databaseId);
}
