/*
 * Contract for narrowing a set of parent ids to the ones whose access is allowed. Implementations
 * may fail with service lookup, index, mapping, access or I/O exceptions raised while consulting
 * the search backend.
 */
package de.solnotor.bpc.module.monitor.resource;

import de.solnotor.bpc.api.exception.OpenSearchIndexMappingNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.module.monitor.exception.IndexAccessNotAllowedException;

import java.io.IOException;
import java.util.Set;

public interface ChildDataAccessChecker {
    Set<String> filterAccessAllowedForParentIds(Set<String> parentIds) throws
            ServiceNotFoundException, OpenSearchRelatedException, IndexAccessNotAllowedException,
            OpenSearchIndexNotFoundException, OpenSearchIndexMappingNotFoundException, IOException;
}
