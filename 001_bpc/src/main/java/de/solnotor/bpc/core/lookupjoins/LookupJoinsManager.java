/*
 * Contract for refreshing lookup joins from updater data, a refresh that may be interrupted, and
 * for reacting to index operations reported by the OpenSearch plugin.
 */
package de.solnotor.bpc.core.lookupjoins;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.opensearch.plugin.dto.IndexOperationDTO;

public interface LookupJoinsManager {
  void refreshLookupJoins(LookupJoinUpdaterData updaterData)
      throws InterruptedException, ServiceNotFoundException, OpenSearchRelatedException;

  void handleOpenSearchBpcPluginIndexOperation(IndexOperationDTO indexOperation) throws ServiceNotFoundException;
}
