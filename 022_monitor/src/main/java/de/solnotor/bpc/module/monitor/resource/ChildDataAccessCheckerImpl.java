/*
 * Filters parent ids down to those the current user may access, asking the monitor service only
 * about ids absent from the previous call. It remembers the previous call's requested and allowed
 * ids, so the answer depends on call order; each call replaces that memory, and an id seen two
 * calls back is checked again.
 */
package de.solnotor.bpc.module.monitor.resource;

import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.OpenSearchIndexMappingNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.module.monitor.api.service.MonitorService;
import de.solnotor.bpc.module.monitor.exception.IndexAccessNotAllowedException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class ChildDataAccessCheckerImpl implements ChildDataAccessChecker {

    private final MonitorService monitorService;
    private final ModuleInstance moduleInstance;
    private final UserSession userSession;

    /**
     * Ids allowed by the previous call; its results are reused without asking the service.
     */
    private Set<String> lastAllowedChildIds;
    /**
     * Ids requested in the previous call; any not also in lastAllowedChildIds count as denied.
     */
    private Set<String> lastRequestedChildIds;

    public ChildDataAccessCheckerImpl(MonitorService monitorService, ModuleInstance moduleInstance, UserSession userSession) {
        this.monitorService = monitorService;
        this.moduleInstance = moduleInstance;
        this.userSession = userSession;

        this.lastRequestedChildIds = new HashSet<>();
        this.lastAllowedChildIds = new HashSet<>();
    }

    @Override
    public Set<String> filterAccessAllowedForParentIds(Set<String> parentIds) throws ServiceNotFoundException, OpenSearchRelatedException, IndexAccessNotAllowedException, OpenSearchIndexNotFoundException, OpenSearchIndexMappingNotFoundException, IOException {
        Set<String> result = new HashSet<>();

        for (String id : parentIds) {
            if (lastAllowedChildIds.contains(id)) {
                result.add(id);
            }
        }
        // only ids not requested in the previous call are checked by the monitor service
        Set<String> unknownIds = new HashSet<>();
        // For example, if the previous call asked {a,b} and allowed {a}, a request for {a,b,c}
        // takes a from the cache, skips b as denied and sends only c.
        for (String id : parentIds) {
            if (lastRequestedChildIds.contains(id)) {
                continue;
            }
            unknownIds.add(id);
        }
        if (!unknownIds.isEmpty()) {
            Set<String> newlyAllowed = monitorService.filterAccessAllowedForParentIds(userSession, moduleInstance, unknownIds);
            result.addAll(newlyAllowed);
        }

        // Keeps a reference to the caller's set, not a copy.
        lastRequestedChildIds = parentIds;
        lastAllowedChildIds = result;
        return result;
    }
}
