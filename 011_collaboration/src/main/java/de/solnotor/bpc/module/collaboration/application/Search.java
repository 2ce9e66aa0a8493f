/*
 * Turns the parameters of a collaboration search into an OpenSearch query over the
 * collaboration-artefacts index and returns the outcome as a JAX-RS response. run dispatches: the
 * tasks/aggregate/state combination yields per-state document counts, and every other request runs
 * a search built by buildQuery with start, limit and sort. Both paths combine the artefact-type
 * query from OsQueries with an optional base filter. The base filter is looked up by id in the
 * "basefilter" setting of a collaboration module instance, with the default inbox instance used
 * when no instance id was given. Base filter entries become JSON wrapper queries, with the
 * session's login name substituted where requested.
 */
package de.solnotor.bpc.module.collaboration.application;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.module.collaboration.CollaborationModule;
import de.solnotor.bpc.module.collaboration.CollaborationModuleInstance;
import de.solnotor.bpc.module.collaboration.Exceptions.CollaborationException;
import de.solnotor.bpc.module.collaboration.application.types.ArtefactType;
import de.solnotor.bpc.module.collaboration.utils.CollaborationUtils;
import de.solnotor.bpc.module.collaboration.utils.OsQueries;
import de.solnotor.bpc.module.collaboration.utils.ResponseUtils;
import de.solnotor.bpc.util.MapUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.opensearch.action.search.SearchResponse;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.query.WrapperQueryBuilder;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.bucket.terms.Terms;
import org.opensearch.search.builder.SearchSourceBuilder;

public class Search {

    private static final Logger LOG = Logger.getLogger(Search.class.getName());

    private final UserSession session;
    private final Integer start;
    private final Integer limit;
    private final String startDate;
    private final String endDate;
    private final String query;
    private final String baseFilterId;
    private final String type;
    private final String action;
    private final String actionValue;
    private final String dateFilterField;
    private final String sortString;
    /**
     * Not final because applyInstanceId replaces a null value with the default inbox instance id.
     */
    private String instanceId;

    /**
     * Serializes base filter maps into the JSON strings that wrapperQuery parses.
     */
    private ObjectMapper mapper = new ObjectMapper();

    public Search(UserSession session, Integer start, Integer limit, String startDate, String endDate, String query, String baseFilterId, String type, String action, String actionValue, String dateFilterField, String instanceId, String sort) {
        this.session = session;
        // Null paging values default to offset 0 and page size 100.
        this.start = (start != null) ? start : 0;
        this.limit = (limit != null) ? limit : 100;
        this.startDate = startDate;
        this.endDate = endDate;
        this.query = query;
        this.baseFilterId = baseFilterId;
        this.type = type;
        this.action = action;
        this.actionValue = actionValue;
        this.dateFilterField = dateFilterField;
        this.instanceId = instanceId;
        this.sortString = sort;
    }

    public Response run() throws Exception {

        // TODO: Refactor how the dispatcher and the actual queries work.

        if ((this.type != null) && (this.type.equals("tasks")) && (this.action != null) && (this.action.equals("aggregate")) && (this.actionValue != null) && (this.actionValue.equals("state"))) {
            // Only type "tasks" with action "aggregate" and actionValue "state" takes the
            // aggregation path; the null checks let every other combination, including missing
            // parameters, fall through to the plain search.
            return runWithQueryAndAggregation();
        }

        // All other requests search collaboration-artefacts with the query from buildQuery,
        // passing start, limit and the raw sort string on to OsQueries.
        return OsQueries.doSearch("collaboration-artefacts", buildQuery(), this.start, this.limit, sortString);

    }

    /**
     * Repeats the dispatch check of run, so when called directly, type, action and actionValue
     * must be non-null or equals throws. Any other combination returns 400 with the message
     * "ArtefactType not set".
     */
    public Response runWithQueryAndAggregation() throws Exception {

        //runQueryAndAggregation
        if ((type.equals("tasks")) && (action.equals("aggregate")) && (actionValue.equals("state"))) {

            // Builds the tasks query from the same session, date range, free-text query and date
            // field inputs that buildQuery uses.
            final BoolQueryBuilder query = OsQueries.getQueryByArtefactType(session, startDate, endDate, this.query, "tasks", this.dateFilterField);

            // filterPartOnly is false here, so the full base filter item is used, including its
            // type base query and user clauses; buildQuery instead asks for the static part only.
            final BoolQueryBuilder sessionQuery = getBaseFilterQueryById(baseFilterId, false);
            if (sessionQuery != null) {
                query.must(sessionQuery);
            }

            final String aggregationName = "values";
            SearchSourceBuilder ssb = OsQueries.getSearchSourceBuilder(query, this.start, this.limit, null);
            // Terms aggregation on the field named by actionValue ("state"), keeping at most the
            // 50 most frequent values; the hits fetched with start and limit are not part of the
            // response.
            ssb.aggregation(AggregationBuilders.terms(aggregationName).field(actionValue).size(50));
            SearchResponse searchResponse = OsQueries.search(OsQueries.getSearchRequest("collaboration-artefacts", ssb));
            Terms distinctValues = searchResponse.getAggregations().get(aggregationName);

            final List<Map<String, Object>> resultArray = new ArrayList<>();
            for (Terms.Bucket entry : distinctValues.getBuckets()) {
                // Each bucket becomes one entry, in OpenSearch's default order of descending
                // count, e.g. 5 tasks in "done" and 3 in "open" give
                // {"values":[{"value":"done","count":5},{"value":"open","count":3}]}.
                resultArray.add(MapUtil.mapOf("value", entry.getKeyAsString(), "count", entry.getDocCount()));
            }

            return Response.ok(Map.of("values", resultArray)).build();
        }

        return ResponseUtils.ErrorResponse(Response.Status.BAD_REQUEST,"ArtefactType not set");
    }

    /**
     * Converts one base filter item into a bool query. Entries under "filter" are raw OpenSearch
     * query JSON, each added as a must clause; with filterPartOnly set and a "filter" list
     * present, only those clauses are returned. Otherwise the type's base query is required, and
     * the "#" list adds login-name term filters; without a "#" key, the generic user query is
     * added as a should clause instead.
     */
    public BoolQueryBuilder getQueryFromBasefilterConfigItem(Map<String, Object> filterConfig, boolean filterPartOnly) {
        String staticFilterKey = "filter";
        String mustAllFilterKey = "#";

        BoolQueryBuilder query = QueryBuilders.boolQuery();
        /* hardcoded static queries start */
        if (filterConfig != null && filterConfig.containsKey(staticFilterKey)) {

            // Unchecked cast: a "filter" value that is not a list of maps throws
            // ClassCastException here or in the loop.
            List<Map<String, Object>> filterList = (List<Map<String, Object>>) filterConfig.get(staticFilterKey);
            if (filterList != null) {
                for (Map<String, Object> filterMap : filterList) {
                    if (filterMap != null) {
                        WrapperQueryBuilder wrapperQueryBuilder;
                        try {
                            // Each map must be a complete query object such as
                            // {"term":{"state":"open"}}; if serialization fails, the entry is
                            // skipped with a warning and the search goes on without it.
                            wrapperQueryBuilder = QueryBuilders.wrapperQuery(mapper.writeValueAsString(filterMap));
                        } catch (Exception e) {
                            LOG.warning("Error while creating the Query from filterMap");
                            wrapperQueryBuilder = null;
                        }
                        if (wrapperQueryBuilder != null) {
                            LOG.info("Adding filterQuery to WrapperQuery");
                            query.must(wrapperQueryBuilder);
                        }

                    }
                }
                // When filterPartOnly is set but the item has no "filter" list, this return is not
                // reached and the full query below is built.
                if (filterPartOnly) {
                    return query;
                }
            }
        }
        /* hardcoded static queries end */

        //Add the BaseQuery for the Type
        query.must(OsQueries.getBaseQueryByArtefactType(this.type));

        if (filterConfig != null && filterConfig.containsKey(mustAllFilterKey)) {
            LOG.info("mustAllFilterKey found in BasefilterItem");
            // Only entries whose "term" map has exactly one field with the value
            // "#user.loginname#" (any case) produce a clause; other term values and multi-field
            // terms are ignored.
            List<Map<String, Object>> filterList = (List<Map<String, Object>>) filterConfig.get(mustAllFilterKey);
            if (filterList != null) {
                for (Map<String, Object> filterMap : filterList) {
                    if (filterMap != null) {
                        if (filterMap.containsKey("term")) {
                            LOG.info("dynamic term filter definition found");
                            Map<String,String> termDefinition = (Map<String, String>) filterMap.get("term");


                            Map<String, Map<String, String>> termFilter = new HashMap<String, Map<String, String>>();
                            if (termDefinition != null && termDefinition.size() == 1) {
                                for (Map.Entry<String, String> entry : termDefinition.entrySet()) {
                                    String termKey = entry.getKey();
                                    String termValue = entry.getValue();
                                    if (termValue != null) {
                                        //TODO: refactor substitution logic when more substitutions are needed
                                        if (termValue.equalsIgnoreCase("#user.loginname#")) {
                                            LOG.info("Term filter found with loginName substitution");
                                            Map<String,String> rewrittenFilter = new HashMap<String, String>();
                                            // Example: {"term":{"owner":"#User.LoginName#"}}
                                            // becomes {"term":{"owner":<session login name>}}.
                                            rewrittenFilter.put(termKey, session.getLoginName());
                                            termFilter.put("term",rewrittenFilter);
                                        }
                                    }
                                }
                            }

                            // termFilter stays empty when no substitution matched, so nothing is
                            // added for that entry.
                            if (!termFilter.isEmpty()) {
                                WrapperQueryBuilder wrapperQueryBuilder;
                                try {
                                    String filterJsonString = mapper.writeValueAsString(termFilter);
                                    LOG.info(filterJsonString);
                                    wrapperQueryBuilder = QueryBuilders.wrapperQuery(filterJsonString);
                                } catch (Exception e) {
                                    LOG.warning("Error while creating the Query from filterMap");
                                    wrapperQueryBuilder = null;
                                }
                                if (wrapperQueryBuilder != null) {
                                    LOG.info("Adding termQuery to WrapperQuery");
                                    query.must(wrapperQueryBuilder);
                                }
                            }

                        }
                    }
                }
            }
        } else {
            // Because the bool query already holds the base query as a must clause, OpenSearch by
            // default treats this should clause as optional and uses it for scoring.
            query.should(OsQueries.getGenericUserQuery(session));
        }

        return query;
    }

    /**
     * Fills instanceId from CollaborationUtils.getDefaultInboxInstance when none was passed, and
     * throws CollaborationException if no default exists; an explicit id is left unchanged.
     */
    private void applyInstanceId() throws Exception {
        if (this.instanceId == null) {
            LOG.log(Level.FINE,"NO INSTANCE ID SET, USING FALLBACK - defaultInstance");
            String defaultInstanceId = CollaborationUtils.getDefaultInboxInstance();
            if (defaultInstanceId == null) {
                throw new CollaborationException("NO DEFAULTINSTANCE FOUND");
            } else {
                this.instanceId = defaultInstanceId;
            }
        }
    }

    /**
     * Returns null when baseFilterId is null or empty, or when the instance, its "basefilter"
     * setting or the id within that setting is not found; callers then use the type query alone.
     */
    private BoolQueryBuilder getBaseFilterQueryById(String baseFilterId, final boolean filterPartOnly) throws Exception {
        if (baseFilterId != null && !baseFilterId.isEmpty()) {
            CollaborationModule collabModule = CollaborationModule.getInstance();
            if (collabModule == null) {
                throw new Exception("NO MODULE FOUND");
            }

            // Throws before any lookup when neither an instance id nor a default inbox instance
            // exists, even though a base filter id was given.
            applyInstanceId();
            if (this.instanceId != null) {
                final CollaborationModuleInstance targetInstance = (CollaborationModuleInstance) collabModule.getModuleInstance(this.instanceId);
                if (targetInstance != null) {
                    // The "basefilter" setting maps filter ids to config items of the form
                    // {"filter":[...], "#":[...]}, which getQueryFromBasefilterConfigItem
                    // interprets.
                    Map dataFilterSetting = targetInstance.getAsMap("basefilter");
                    if (dataFilterSetting != null) {

                        if (dataFilterSetting.containsKey(baseFilterId)) {
                            return getQueryFromBasefilterConfigItem((Map<String, Object>) dataFilterSetting.get(baseFilterId), filterPartOnly);
                        }
                    }
                }
            }
            LOG.info("BaseFilter not found.");
        }
        LOG.info("BaseFilter not set.");
        return null;
    }

    /**
     * Requires a type among ArtefactType.getMainTypes: a null type throws SystemException and an
     * unknown type throws CollaborationException. The base filter is requested with
     * filterPartOnly, which still yields the full item when it has no "filter" list. When a base
     * filter is found, it is ANDed with the type query in a new bool query.
     */
    public BoolQueryBuilder buildQuery() throws Exception {

        if (this.type == null) {
            throw new SystemException(CoreErrorCode.UNEXPECTED, "ArtefactType not set.");
        }

        if (ArtefactType.getMainTypes().contains(type)) {

            final BoolQueryBuilder baseFilterQuery = getBaseFilterQueryById(baseFilterId, true);

            final BoolQueryBuilder q = OsQueries.getQueryByArtefactType(session, startDate, endDate, query, type, dateFilterField);

            if (baseFilterQuery == null) {
                return q;
            } else {
                return QueryBuilders.boolQuery().must(q).must(baseFilterQuery);
            }
        } else {
            throw new CollaborationException("Collaboration type not found");
        }

    }

}
