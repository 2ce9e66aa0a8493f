/*
 * Holds the parameters of one collaboration search and turns them into an Elasticsearch query over
 * the "collaboration-artefacts" index. run picks one of two paths: a terms aggregation over task
 * state when type, action and actionValue are "tasks", "aggregate" and "state", or a paged search
 * through BaseCollabSupport.doSearch. Query building prefers a named base filter from a module
 * instance's "basefilter" setting and otherwise falls back to a generic query by artefact type. A
 * base filter embeds raw query maps as wrapper queries and can substitute the session's login name
 * into term filters. Building a query can store a fallback instanceId, so one Search object
 * carries that state across later calls.
 */
package de.solnotor.bpc.module.collaboration.application;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.module.collaboration.CollaborationModule;
import de.solnotor.bpc.module.collaboration.application.data.Sorter;
import de.solnotor.bpc.module.collaboration.application.types.ArtefactType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.WrapperQueryBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;

/**
 * This class handles the search calls
 */
public class Search {

    private final static Logger LOG = Logger.getLogger(Search.class.getName());

    private UserSession session;
    private String artefactId;
    /**
     * Never null after construction: the constructor stores 0 for a missing start and 100 for a
     * missing limit.
     */
    private Integer start;
    private Integer limit;
    private String startDate;
    private String endDate;
    private String query;
    private String baseFilterId;
    private String folder;
    private String type;
    /**
     * Together with actionValue, this selects the aggregation path in run; actionValue also names
     * the field that is aggregated.
     */
    private String action;
    private String actionValue;
    private String dateFilterField;
    /**
     * May be overwritten by getBaseFilterQueryById with the default inbox instance when it is
     * null.
     */
    private String instanceId;
    /**
     * JSON sort array passed unchanged to doSearch; the aggregation path does not use it.
     */
    private String sortString;


    public Search(UserSession session, String artefactId, Integer start, Integer limit, String startDate, String endDate, String query, String baseFilterId, String folder, String type,
                  String action, String actionValue, String dateFilterField, String instanceId, String sort) {
        this.session = session;
        this.artefactId = artefactId;
        this.start = start != null ? start : 0;
        this.limit = limit != null ? limit : 100;
        this.startDate = startDate;
        this.endDate = endDate;
        this.query = query;
        this.baseFilterId = baseFilterId;
        this.folder = folder;
        this.type = type;
        this.action = action;
        this.actionValue = actionValue;
        this.dateFilterField = dateFilterField;
        this.instanceId = instanceId;
        this.sortString = sort;
    }

    /**
     * Leaves baseFilterId, action and instanceId null, so run always takes the plain search path
     * and buildQuery falls back to the generic artefact-type query.
     */
    public Search(UserSession session, Integer start, Integer limit, String startDate, String endDate, String query, String type, String dateFilterField) {
        this(session, null, start, limit, startDate, endDate, query, null, null, type, null, null, dateFilterField, null, null);
    }


    /**
     * Parses a JSON array of Sorter objects into field sorts. For example,
     * [{"property":"created","direction":"DESC"}] gives one sort on "created" in descending order.
     * A null input or unparsable JSON yields an empty list, and parse errors are only logged. The
     * direction must match a SortOrder constant name exactly, because valueOf throws
     * IllegalArgumentException for any other value.
     */
    @SuppressWarnings("unchecked")
    public static List<SortBuilder<FieldSortBuilder>> getSortBuilderList(String sortJson){
        List<SortBuilder<FieldSortBuilder>> sortList = new ArrayList<>();

        if(sortJson != null) {
            Sorter[] sortArray = null;

            try {
                ObjectMapper om = new ObjectMapper();
                sortArray = om.readValue(sortJson, Sorter[].class);
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, "Parse JSON sort to object failed.", ex);
            }

            if(sortArray != null) {
                LOG.info("sort: " + sortJson);

                for (Sorter sorter : sortArray) {
                    sortList.add(SortBuilders.fieldSort(sorter.property).order(SortOrder.valueOf(sorter.direction)));
                }
            }
        }

        return sortList;
    }

    public Response run() throws IOException, SystemException {
        // Each value is null-checked before equals, so any missing parameter sends the request to
        // the plain search path.
        if(type != null && type.equals("tasks") && action != null && action.equals("aggregate") && actionValue != null && actionValue.equals("state")) {
            return runWithQueryAndAggregation();
        }
        else {
            return BaseCollabSupport.doSearch("collaboration-artefacts", buildQuery(), this.start, this.limit, this.sortString);
        }
    }

    public Response runWithQueryAndAggregation() throws IOException {
        Response response = null;
        // Checks the three values again without null checks; any other combination is answered
        // with 400 Bad Request.
        if (type.equals("tasks") && action.equals("aggregate") && actionValue.equals("state")) {
            /*
             * steps...
             * - get query by artefact type (including the search query)
             * - add base filter if found
             * - add aggregation for task state
             */

            BoolQueryBuilder query = BaseCollabSupport.getQueryByArtefactType(session, this.startDate, this.endDate, this.query, "tasks", this.dateFilterField);
            // The base filter is added as a must clause, so counted documents must match both the
            // type query and the filter.
            BoolQueryBuilder sessionQuery = getBaseFilterQueryById(this.baseFilterId);
            if(sessionQuery != null){
                query.must(sessionQuery);
            }

            String aggregationName = "values";
            // Passing null as the sort means the hits come back in default order; only the
            // aggregation is read from the response.
            SearchSourceBuilder ssb = BaseCollabSupport.getSearchSourceBuilder(query, this.start, this.limit, null);
            // Terms aggregation on the field named by actionValue, capped at 50 buckets, so values
            // beyond the 50 largest buckets are not reported.
            ssb.aggregation(AggregationBuilders.terms(aggregationName).field(actionValue).size(50));
            SearchResponse searchResponse = BaseCollabSupport.search(BaseCollabSupport.getSearchRequest("collaboration-artefacts", ssb));
            Terms distinctValues = searchResponse.getAggregations().get(aggregationName);
            List<Map<String, Object>> resultArray = new ArrayList<>();
            for(Terms.Bucket entry : distinctValues.getBuckets()){
                // Each bucket becomes a value/count pair. For example, 12 matching tasks with
                // state "open" give {"value":"open","count":12}, and the body is {"values":[...]}.
                resultArray.add(MapUtil.mapOf("value", entry.getKeyAsString(), "count", entry.getDocCount()));
            }
            response = Response.ok(Map.of(aggregationName, resultArray)).build();
        }
        else {
            response = BaseCollabSupport.ErrorResponse(Response.Status.BAD_REQUEST, "ArtefactType not set");
        }
        return response;
    }

    /**
     * Builds the query for one base filter entry, always starting from the base query for
     * this.type. Lists under "filter" are added as raw query clauses. Term definitions under "#"
     * replace the default user access query. this.type must be non-null, because the fallback
     * branch calls equals on it.
     */
    public BoolQueryBuilder getQueryFromBasefilterConfigItem(Map<String, Object> filterConfig) {
        LOG.info("getQueryFromBasefilterConfigItem");
        String staticFilterKey = "filter";
        String mustAllFilterKey = "#";

        BoolQueryBuilder query = QueryBuilders.boolQuery();
        query.must(BaseCollabSupport.getBaseQueryByArtefactType(this.type));

        if(filterConfig != null && filterConfig.containsKey(staticFilterKey)) {
            LOG.info("staticFilterKey found in BasefilterItem");

            // Each list element is a raw Elasticsearch query object; it is serialized back to JSON
            // and wrapped, so its content is not validated here.
            List<Map<String,Object>> filterList = (List<Map<String,Object>>) filterConfig.get(staticFilterKey);

            if(filterList != null) {
                ObjectMapper mapper = new ObjectMapper();

                for(Map<String,Object> filterMap : filterList) {

                    if(filterMap != null) {
                        LOG.info("filterDefinition found, trying to add to Query");
                        WrapperQueryBuilder wrapperQueryBuilder = null;
                        try {
                            wrapperQueryBuilder = QueryBuilders.wrapperQuery(mapper.writeValueAsString(filterMap));
                        } catch (Exception e) {
                            // An entry that cannot be serialized is skipped with a warning, and
                            // the remaining entries are still added.
                            LOG.warning("Error while creating the Query from filterMap");
                        }

                        if(wrapperQueryBuilder != null) {
                            LOG.info("Adding filterQuery to WrapperQuery");
                            query.must(wrapperQueryBuilder);
                        }
                    }
                }

            }
        }

        // The presence of the "#" key decides access filtering: when present, only its term
        // filters restrict the results, and the generic user query below is not added.
        if(filterConfig != null && filterConfig.containsKey(mustAllFilterKey)) {
            LOG.info("mustAllFilterKey found in BasefilterItem");
            List<Map<String,Object>> filterList = (List<Map<String,Object>>) filterConfig.get(mustAllFilterKey);

            if(filterList != null) {
                ObjectMapper mapper = new ObjectMapper();
                for(Map<String,Object> filterMap : filterList){
                    // Only entries with a "term" key are used; other entry shapes under "#" are
                    // ignored.
                    if(filterMap != null && filterMap.containsKey("term")){
                        LOG.info("dynamic term filter definition found");
                        Map<String, String> termDefinition = (Map<String, String>) filterMap.get("term");
                        Map<String, Map<String, String>> termFilter = new HashMap<>();

                        // Only a term with exactly one field is handled, and only the placeholder
                        // value, compared case-insensitively, produces a filter. For example,
                        // {"term":{"assignee":"#user.loginname#"}} becomes a term query on
                        // assignee with the session's login name. Any other value leaves
                        // termFilter empty, so nothing is added.
                        if(termDefinition != null && termDefinition.size() == 1){
                            for(Map.Entry<String, String> entry : termDefinition.entrySet()){
                                String termKey = entry.getKey();
                                String termValue = entry.getValue();

                                if(termValue != null) {
                                    if(termValue.equalsIgnoreCase("#user.loginname#")){
                                        LOG.info("Term filter found with loginName substitution");
                                        Map<String, String> rewrittenFilter = new HashMap<>();
                                        rewrittenFilter.put(termKey, this.session.getLoginName());
                                        termFilter.put("term", rewrittenFilter);
                                    }
                                }
                            }
                        }

                        if(termFilter.size() > 0){
                            WrapperQueryBuilder wrapperQueryBuilder = null;
                            try {
                                String filterJsonString = mapper.writeValueAsString(termFilter);
                                LOG.info(filterJsonString);
                                wrapperQueryBuilder = QueryBuilders.wrapperQuery(filterJsonString);
                            } catch (Exception e) {
                                LOG.warning("Error while creating the Query from filterMap");
                            }

                            if(wrapperQueryBuilder != null) {
                                LOG.info("Adding termQuery to WrapperQuery");
                                query.must(wrapperQueryBuilder);
                            }
                        }
                    }
                }
            }
        }
        else{
            //add default access query; only messages and tasks have recipients
            if (this.type.equals("messages") || this.type.equals("tasks")) {
                // Reached when the config is null or lacks "#"; other artefact types get no user
                // restriction.
                query.must(BaseCollabSupport.getGenericUserQuery(this.session));
            }
        }

        return query;
    }


    /**
     * Looks up a base filter by id in the instance's "basefilter" setting and builds its query.
     * Returns null for a null or empty id, a missing module or instance, a null setting value or
     * an unknown id. As a side effect, it stores a fallback instanceId when none was given.
     */
    private BoolQueryBuilder getBaseFilterQueryById(String baseFilterId) throws JsonProcessingException {
        LOG.info("getBaseFilterQueryById:" + baseFilterId);
        if(baseFilterId != null && baseFilterId.length() > 0) {
            CollaborationModule collabModule = CollaborationModule.getInstance();

            if (collabModule != null) {
                if(this.instanceId == null){
                    this.instanceId = getDefaultInboxInstance();
                    LOG.warning("SearchRequestFallbackInstance:" + this.instanceId);
                }

                if(this.instanceId != null) {
                    LOG.info("Trying to fetch basefilter from instance: " + this.instanceId);
                    ModuleInstance targetInstance = collabModule.getModuleInstance(this.instanceId);

                    if (targetInstance != null) {
                        LOG.info("targetInstance found");
                        // The setting value is expected to be a map from base filter id to its
                        // config map; the target instance must have a "basefilter" setting.
                        Map<String, Object> dataFilterSetting = (Map<String,Object>) targetInstance.getConfiguration().getSetting("basefilter").getValue();

                        if (dataFilterSetting != null) {
                            LOG.info("targetInstance SettingValue found");

                            if (dataFilterSetting.containsKey(baseFilterId)) {
                                LOG.info("BaseFilter found in targetInstance");
                                return getQueryFromBasefilterConfigItem((Map<String,Object>) dataFilterSetting.get(baseFilterId));
                            }
                            else {
                                LOG.info("BaseFilter not found.");
                            }
                        }
                    }
                }
            }
            else {
                LOG.warning("Collaboration module not found");
            }
        }
        return null;
    }



    /**
     * Tries to find the id of the default instance running the inbox UI (used as fallback).
     * @return The id or null
     */
    private String getDefaultInboxInstance() {
        // Returns the module id of the first instance, in the map's iteration order, whose
        // "instance_channelUi" is "inbox" and whose "isDefaultInstance" is true. If several match,
        // the result depends on that order. Every non-null instance must carry
        // "instance_channelUi", and inbox instances must also carry "isDefaultInstance", because
        // the values are used without null checks.
        CollaborationModule collabModule = CollaborationModule.getInstance();
        Map<String, ModuleInstance> moduleInstances = collabModule.getModuleInstances();
        for(Map.Entry<String, ModuleInstance> entry : moduleInstances.entrySet()){
            ModuleInstance mi = entry.getValue();
            if(mi != null){
                Setting instance_channelUi = mi.getConfiguration().getSetting("instance_channelUi");
                String uiType = (String) instance_channelUi.getValue();
                if(uiType.equals("inbox")){

                    Setting isDefaultInstance = mi.getConfiguration().getSetting("isDefaultInstance");
                    Boolean isDefault = (Boolean) isDefaultInstance.getValue();

                    if(isDefault) {
                        return mi.getModuleId();
                    }
                }
            }
        }
        return null;
    }


    /**
     * Requires a session and a type, and throws SystemException otherwise. A type that is not one
     * of ArtefactType's main types yields null, which is passed on to doSearch.
     */
    public BoolQueryBuilder buildQuery() throws IOException, SystemException {
        LOG.info("build search query");
        BoolQueryBuilder baseFilterQuery;

        if (this.session == null) {
            //ToDo throw proper exception
            throw new SystemException(CoreErrorCode.UNEXPECTED, "No valid session found to get messages.");

        }

        if (this.type != null) {
            if (ArtefactType.getMainTypes().contains(this.type)) {
                baseFilterQuery = getBaseFilterQueryById(this.baseFilterId);
                if(baseFilterQuery != null){
                    LOG.info("baseFilterQuery found.");
                    // In this path, the search text is added as a must clause on the base filter,
                    // while startDate, endDate and dateFilterField are not applied.
                    baseFilterQuery.must(BaseCollabSupport.getFilterQuery(this.query));
                    return baseFilterQuery;
                }
                else{
                    LOG.info("using generic artefactType query");
                    return BaseCollabSupport.getQueryByArtefactType(this.session, this.startDate, this.endDate, this.query, this.type, this.dateFilterField);
                }
            }
        }
        else {
            //ToDo throw proper exception
            throw new SystemException(CoreErrorCode.UNEXPECTED, "ArtefactType not set.");
        }
        return null;
    }




}
