/*
 * Decides whether a user may see monitor records stored in OpenSearch, either checking that every
 * requested process id is visible or narrowing a set of parent ids to the visible ones. Both
 * checks read the module instance's configured data index and reject it when it is in a blocked
 * set. They then combine the session-based data filter, a percolator-skip clause and a terms query
 * on the id field into one bool filter query, and run a single search of up to 10000 hits. The
 * blocked set is shared state: it is rebuilt only inside the synchronized isIndexAccessAllowed, on
 * first use or once it is at least five minutes old. isAccessible resolves the instance and checks
 * the user's use right before delegating to the process check.
 */
package de.solnotor.bpc.module.monitor.service;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexMappingNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcIndexMapping;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcQueryBuilder;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.module.monitor.MonitorModule;
import de.solnotor.bpc.module.monitor.api.service.MonitorService;
import de.solnotor.bpc.module.monitor.exception.IndexAccessNotAllowedException;
import de.solnotor.bpc.module.monitor.query.SessionBasedQuery;
import de.solnotor.bpc.module.monitor.query.ViewQuery;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.osgi.framework.BundleContext;

public class MonitorServiceImpl implements MonitorService, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(MonitorServiceImpl.class);

    private final BundleContext bundleContext;

    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;

    /**
     * Holds blocked index names and aliases, rebuilt in place by updateBlockedIndexAndAliasNames
     * and read only while holding this object's lock.
     */
    private final Set<String> blockedIndexAndAliasNames;

    /**
     * Time of the last successful rebuild of the blocked set; null means it was never loaded,
     * which forces a load on the first check.
     */
    private Date blockedIndexAndAliasNamesState;


    public MonitorServiceImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        this.blockedIndexAndAliasNames = new HashSet<>();
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
        BpcServicesTracker.stopAll(this);
    }


    @Override
    public boolean isAccessible(String instanceId, Set<String> processes, UserSession userSession)
            throws
            ModuleInstanceNotFoundException,
            OpenSearchIndexNotFoundException,
            OpenSearchRelatedException,
            IOException,
            OpenSearchIndexMappingNotFoundException,
            IndexAccessNotAllowedException,
            ServiceNotFoundException {
        LOGGER.info("isAccessible instanceId={}, processes={}, userSession={}", instanceId, processes, userSession);
        // A missing instance and a missing use right both end in the same
        // ModuleInstanceNotFoundException, so callers cannot tell the two cases apart.
        ModuleInstance mi = MonitorModule.getInstance().getModuleInstance(instanceId);
        if (mi != null && userSession.hasUseModuleInstanceRight(mi)) {
            return hasUserAccessToProcesses(userSession, mi, processes);
        }
        throw new ModuleInstanceNotFoundException("monitor", instanceId);
    }


    public boolean hasUserAccessToProcesses(
            UserSession userSession,
            ModuleInstance mi,
            Set<String> processes
    ) throws IndexAccessNotAllowedException, OpenSearchRelatedException, IOException, OpenSearchIndexNotFoundException, OpenSearchIndexMappingNotFoundException, ServiceNotFoundException {
        LOGGER.info("hasUserAccessToProcesses userSession=..., mi=..., processes={}", processes);

        // An empty set must not reach the count comparison below, where zero requested and zero
        // found would report access.
        if (processes == null || processes.isEmpty()) {
            throw new IllegalArgumentException("No processes given.");
        }

        // A missing setting yields an empty name, which isIndexAccessAllowed rejects, so this
        // throws IndexAccessNotAllowedException.
        String index = mi.getConfiguration().getSettingValue("data_index").asString("").toLowerCase();
        if (!isIndexAccessAllowed(index)) {
            throw new IndexAccessNotAllowedException(index);
        }

        OpenSearchService openSearchService = openSearchServiceTracker.getService();
        RestHighLevelClient osClient = openSearchService.getClient();
        BpcIndexMapping indexMapping = new BpcIndexMapping(openSearchService.getMappingMetaData(index));

        String idField = (String) mi.getConfiguration().getSetting("column_id").getValue();
        // The field queried for ids comes from the index mapping and may differ from idField,
        // which is still used to fetch the source.
        String idQueryField = indexMapping.getPreferredQueryFieldForIDs(idField);

        // SessionBased Filter
        String dataFilterOperator = mi.getConfiguration().getSettingValue("data_filter_operator").asString("").toLowerCase();
        // All clauses are added as filters, so a document counts only if it passes the user's
        // session filter as well as the id match.
        QueryBuilder query = new BpcQueryBuilder()
                .addQueryBuilder(SessionBasedQuery.getQueryBuilder(
                        userSession,
                        mi.getConfiguration().getSettingValue("data_filter").asMap(null),
                        dataFilterOperator
                ))
                .addSkipPercolatorDocumentsQuery()
                .addQueryBuilder(QueryBuilders.termsQuery(idQueryField, processes))
                .buildAsBoolFilterQuery();

        // trackTotalHits(true) makes the total exact even past the default tracking limit. The
        // size only caps the returned hits, which this method never reads.
        SearchRequest sr = new SearchRequest()
                .indices(index)
                .source(new SearchSourceBuilder()
                        .fetchSource(idField, null)
                        .size(10000)
                        .trackTotalHits(true)
                        .query(query)
                );

        SearchResponse searchResponse = osClient.search(sr, RequestOptions.DEFAULT);
        long foundProcesses = searchResponse.getHits().getTotalHits().value;

        // For example, requesting {a, b, c} when only a and b pass the filters gives 2 != 3, so
        // the result is false. Two documents sharing one id also make the count differ and yield
        // false.
        return processes.size() == foundProcesses;
    }


    @Override
    public Set<String> filterAccessAllowedForParentIds(UserSession userSession, ModuleInstance mi, Set<String> parentIds)
            throws ServiceNotFoundException, OpenSearchRelatedException, IndexAccessNotAllowedException, OpenSearchIndexNotFoundException, OpenSearchIndexMappingNotFoundException, IOException {
        // Delegates with null query, filters, view and time zone, leaving their handling to the
        // query builder.
        return filterAccessAllowedForParentIdsWithFilters(userSession, mi, parentIds, null, null, null, null);
    }


    @Override
    public Set<String> filterAccessAllowedForParentIdsWithFilters(UserSession userSession, ModuleInstance mi, Set<String> parentIds, String query, String filtersAsJsonArray, String view, String timeZoneId)
            throws ServiceNotFoundException, OpenSearchRelatedException, IndexAccessNotAllowedException, OpenSearchIndexNotFoundException, OpenSearchIndexMappingNotFoundException, IOException {
        LOGGER.info("filterAccessAllowedForParentIdsWithFilters userSession=..., mi=..., parentIds={}, query={}, filtersAsJsonArray={}, view={}", parentIds, query, filtersAsJsonArray, view);

        Set<String> allowedIds = new HashSet<>();
        // Null or empty input returns an empty mutable set before any index check or search.
        if (parentIds == null || parentIds.isEmpty()) {
            return allowedIds;
        }

        String index = mi.getConfiguration().getSettingValue("data_index").asString("").toLowerCase();
        if (!isIndexAccessAllowed(index)) {
            throw new IndexAccessNotAllowedException(index);
        }

        OpenSearchService openSearchService = openSearchServiceTracker.getService();
        BpcIndexMapping indexMapping = new BpcIndexMapping(openSearchService.getMappingMetaData(index));
        String idField = (String) mi.getConfiguration().getSetting("column_id").getValue();

        // The same restrictions as for the monitor's list: session filter, view, query and filters.
        String dataFilterOperator = mi.getConfiguration().getSettingValue("data_filter_operator").asString("").toLowerCase();
        // The free-text query and the JSON filters both pass through prepareFilterString with the
        // session before the builder adds them.
        QueryBuilder osQuery = new BpcQueryBuilder()
                .addQueryBuilder(SessionBasedQuery.getQueryBuilder(userSession, mi.getConfiguration().getSettingValue("data_filter").asMap(null), dataFilterOperator))
                .addQueryBuilder(ViewQuery.getQueryBuilder(mi, view, userSession))
                .addSkipPercolatorDocumentsQuery()
                .addStringBasedQuery(SessionBasedQuery.prepareFilterString(userSession, query))
                .addQueriesForFilters(SessionBasedQuery.prepareFilterString(userSession, filtersAsJsonArray), indexMapping, timeZoneId)
                .addQueryBuilder(QueryBuilders.termsQuery(indexMapping.getPreferredQueryFieldForIDs(idField), parentIds))
                .buildAsBoolFilterQuery();

        // No total is tracked because the hits themselves are read. Only ids found among at most
        // 10000 returned hits can be reported.
        SearchRequest sr = new SearchRequest()
                .indices(index)
                .source(new SearchSourceBuilder().fetchSource(idField, null).size(10000).query(osQuery));

        for (SearchHit hit : openSearchService.getClient().search(sr, RequestOptions.DEFAULT).getHits().getHits()) {
            Object id = hit.getSourceAsMap().get(idField);
            // Source values are compared by their string form, so a numeric id matches its decimal
            // string. Values outside parentIds are dropped, and the set collapses duplicate hits.
            if (id != null && parentIds.contains(id.toString())) {
                allowedIds.add(id.toString());
            }
        }
        return allowedIds;
    }


    @Override
    public synchronized boolean isIndexAccessAllowed(String indexOrAliasName) throws ServiceNotFoundException, OpenSearchRelatedException {
        LOGGER.debug("isIndexAccessAllowed indexOrAliasName={}", indexOrAliasName);

        // A null or empty name is denied at once and does not touch the cache.
        if (StringUtil.isNullOrEmpty(indexOrAliasName)) {
            return false;
        }
        if (blockedIndexAndAliasNamesState == null) {
            updateBlockedIndexAndAliasNames();
        } else {
            Date now = new Date();
            // The age is in whole minutes by integer division. For example, 299999 ms gives 4 and
            // the cache is kept, while 300000 ms gives 5 and it is rebuilt.
            long diff = now.getTime() - blockedIndexAndAliasNamesState.getTime();
            LOGGER.debug("Cache age of blockedIndexAndAliasNames {}", diff);
            long diffMinutes = diff / (60 * 1000);
            if (diffMinutes >= 5) {
                updateBlockedIndexAndAliasNames();
            }
        }
        // The match is exact and case-sensitive; the callers above lowercase the configured index
        // before asking.
        return !this.blockedIndexAndAliasNames.contains(indexOrAliasName);
    }


    private void updateBlockedIndexAndAliasNames() throws ServiceNotFoundException, OpenSearchRelatedException {
        LOGGER.debug("updateBlockedIndexAndAliasNames");
        OpenSearchService openSearchService = openSearchServiceTracker.getService();
        List<String> names = Arrays.asList(
                "bpc-configuration"
        );
        // The set is cleared before refilling. If a lookup throws, the set stays partial and the
        // timestamp is not advanced, so the next check rebuilds again.
        blockedIndexAndAliasNames.clear();
        for (String name : names) {
            LOGGER.debug("Get Indices and aliases for {}", name);
            blockedIndexAndAliasNames.add(name);
            // Aliases pointing at the blocked name are added, so querying through an alias is
            // refused as well.
            Set<String> aliases = openSearchService.getAliasesForIndexName(name);
            LOGGER.debug("Found aliases {}", String.join(", ", aliases));
            blockedIndexAndAliasNames.addAll(aliases);
            // Indices reachable when the name is used as an alias are added too, covering both
            // directions of the alias relation.
            Set<String> indices = openSearchService.getIndexNamesWithAlias(name);
            LOGGER.debug("Found indices {}", String.join(", ", indices));
            blockedIndexAndAliasNames.addAll(indices);
        }
        // The timestamp is set only after every lookup has succeeded, which starts the next
        // five-minute window.
        this.blockedIndexAndAliasNamesState = new Date();
    }

}
