/*
 * Decides which parent ids are accessible under one fixed user session, module, query, filter set,
 * view and time zone, and asks MonitorService only about ids it has not just seen. Two sets
 * remember the previous call: which ids were requested and which of them came back allowed.
 * Repeated or overlapping calls can therefore avoid a service round trip.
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

public class ChildDataAccessCheckerWithFiltersImpl implements ChildDataAccessChecker {
    private final MonitorService monitorService;
    private final ModuleInstance moduleInstance;
    private final UserSession userSession;
    private final String query;
    private final String filtersAsJsonArray;
    private final String view;
    private final String timeZoneId;
    /**
     * Both caches hold only the most recent call's ids; each call replaces them instead of adding
     * to them.
     */
    private Set<String> lastAllowedChildIds;
    private Set<String> lastRequestedChildIds;

    public ChildDataAccessCheckerWithFiltersImpl(MonitorService monitorService, ModuleInstance moduleInstance,
                                                 UserSession userSession, String query, String filtersAsJsonArray,
                                                 String view, String timeZoneId) {
        this.monitorService = monitorService;
        this.moduleInstance = moduleInstance;
        this.userSession = userSession;
        this.query = query;
        this.filtersAsJsonArray = filtersAsJsonArray;
        this.view = view;
        this.timeZoneId = timeZoneId;
        this.lastRequestedChildIds = new HashSet<>();
        this.lastAllowedChildIds = new HashSet<>();
    }

    @Override
    public Set<String> filterAccessAllowedForParentIds(Set<String> parentIds) throws
            ServiceNotFoundException, OpenSearchRelatedException, IndexAccessNotAllowedException,
            OpenSearchIndexNotFoundException, OpenSearchIndexMappingNotFoundException, IOException {
        Set<String> result = new HashSet<>();
        // use result from cache
        for (String id : parentIds) {
            if (lastAllowedChildIds.contains(id)) {
                result.add(id);
            }
        }
        // find ids to ask for
        Set<String> unknownIds = new HashSet<>();
        // An id that was requested last time but not allowed is treated as denied and is not asked
        // about again. For example, if the last call was {a,b} and {a} was allowed, a call with
        // {a,b,c} starts with {a}, queries only {c}, and leaves b out.
        for (String id : parentIds) {
            if (!lastRequestedChildIds.contains(id)) {
                unknownIds.add(id);
            }
        }
        // ask for unknown ids
        if (!unknownIds.isEmpty()) {
            Set<String> newlyAllowed = monitorService.filterAccessAllowedForParentIdsWithFilters(
                    userSession, moduleInstance, unknownIds, query, filtersAsJsonArray, view, timeZoneId);
            // add result to final result
            result.addAll(newlyAllowed);
        }
        // refresh the caches
        this.lastRequestedChildIds = parentIds;
        // lastRequestedChildIds now refers to the caller's own parentIds set. After this, ids from
        // earlier calls are forgotten: if the next call is {d}, a and c must be queried again
        // later.
        this.lastAllowedChildIds = result;

        return result;
    }
}
