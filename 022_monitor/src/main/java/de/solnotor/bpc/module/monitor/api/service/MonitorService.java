package de.solnotor.bpc.module.monitor.api.service;

import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexMappingNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.module.monitor.exception.IndexAccessNotAllowedException;

import java.io.IOException;
import java.util.Set;

/**
 * isAccessible answers for a set of process IDs in an index and a user session.
 * isIndexAccessAllowed answers for the index alone, without a session.
 */
public interface MonitorService {

  boolean isAccessible(String index, Set<String> processIDs, UserSession userSession) throws ModuleInstanceNotFoundException, OpenSearchIndexNotFoundException, OpenSearchRelatedException, IOException, OpenSearchIndexMappingNotFoundException, IndexAccessNotAllowedException, ServiceNotFoundException;
  boolean isIndexAccessAllowed(String index) throws ServiceNotFoundException, OpenSearchRelatedException;

  /**
   * Returns the subset of the given process ids (values of the instance's "column_id" field in
   * its data index) that the session may see.
   */
  Set<String> filterAccessAllowedForParentIds(UserSession userSession, ModuleInstance moduleInstance, Set<String> parentIds) throws ServiceNotFoundException, OpenSearchRelatedException, IndexAccessNotAllowedException, OpenSearchIndexNotFoundException, OpenSearchIndexMappingNotFoundException, IOException;

  /**
   * Like filterAccessAllowedForParentIds, but a process must also match the given query, filters
   * and view.
   */
  Set<String> filterAccessAllowedForParentIdsWithFilters(UserSession userSession, ModuleInstance moduleInstance, Set<String> parentIds, String query, String filtersAsJsonArray, String view, String timeZoneId) throws ServiceNotFoundException, OpenSearchRelatedException, IndexAccessNotAllowedException, OpenSearchIndexNotFoundException, OpenSearchIndexMappingNotFoundException, IOException;
}
