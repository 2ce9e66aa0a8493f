package de.solnotor.bpc.core.es.querybuilder;

import de.solnotor.bpc.core.utils.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MatchNoneQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;

/**
 * Encapsulate separation between index mapping and query building
 */
public class EsQueryBuilder {

    private static final Logger LOG = Logger.getLogger(EsQueryBuilder.class.getName());

    private final String index;

    private final List<QueryBuilder> queries;

    /**
     * Initialize query builder with the index name.
     *
     * @param index the index name this builder should work on
     */
    public EsQueryBuilder(String index) {
        this.index = index;
        this.queries = new ArrayList<>();
    }

    public EsQueryBuilder addSkipPercolatorDocumentsQuery() {
        // Make sure percolator documents are not included.
        return addQueryBuilder(getSkipPercolatorDocumentsQuery());
    }

    public EsQueryBuilder addStringBasedQuery(String query) {
        if (!StringUtil.isNullOrEmpty(query)) {
            return addQueryBuilder(getStringBasedQuery(query)
            );
        }
        return this;
    }

    public EsQueryBuilder addQueriesForFilter(String filterAsJsonArray, EsIndexMapping indexMapping, String timeZoneId) {
        if (!StringUtil.isNullOrEmpty(filterAsJsonArray)) {
            return addQueryBuilders(
                    getQueriesForFilter(filterAsJsonArray, index, indexMapping, timeZoneId));
        }
        return this;
    }

    public EsQueryBuilder addQueryForFilter(EsDataFilter filter, EsIndexMapping indexMapping, String timeZoneId) {
        return addQueryBuilder(getQueryForFilter(filter, index, indexMapping, timeZoneId));
    }

    public EsQueryBuilder addDateRangeQuery(String dateField, String startDate, String endDate, String timeZoneId) {
        return addQueryBuilder(getDateRangeQuery(dateField, startDate, endDate, timeZoneId));
    }

    public EsQueryBuilder addQueryBuilders(List<QueryBuilder> queryBuilders) {
        if (queryBuilders != null) {
            queries.addAll(queryBuilders);
        }
        return this;
    }

    /**
     * Add a query into the builder queue.
     * To put multiple queries at once into the queue use {@link #addQueryBuilders(List)}.
     *
     * @param query The query builder to add
     * @return EsQueryBuilder instance wit the added query (chainable)
     */
    public EsQueryBuilder addQueryBuilder(QueryBuilder query) {
        if (query != null) {
            queries.add(query);
        }
        return this;
    }

    /**
     * Builds a single query instance wrapping all queries to a {@link BoolQueryBuilder}
     *
     * @return single query object
     */
    public QueryBuilder buildAsBoolMustQuery() {
        LOG.info("buildAsBoolMustQuery");
        // With no queries, the bool query has no clauses and so matches every document.
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
        if (!queries.isEmpty()) {
            for (QueryBuilder qb : queries) {
                finalQuery.must(qb);
            }
        }
        return finalQuery;
    }

    /**
     * Builds a single query instance wrapping all queries to a set of {@link BoolQueryBuilder}
     * placed in a filter clause.
     *
     * @return single query object
     */
    public QueryBuilder buildAsBoolFilterQuery() {
        LOG.info("buildAsBoolFilterQuery");
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
        if (!queries.isEmpty()) {
            // Filter context skips scoring. The must clauses are nested, so all of them still have
            // to match.
            BoolQueryBuilder bqb = QueryBuilders.boolQuery();
            for (QueryBuilder qb : queries) {
                bqb.must(qb);
            }
            finalQuery.filter(bqb);
        }
        return finalQuery;
    }

    /**
     * Build a queryString query for given expression. Returns null on query is null or empty.
     *
     * @param query query expression
     * @return The query builder or {@code null}
     */
    private QueryBuilder getStringBasedQuery(String query) {
        LOG.info("getStringBasedQuery query=" + query);
        QueryBuilder result = null;
        if (!StringUtil.isNullOrEmpty(query)) {
            // AND as the default operator makes "foo bar" require both terms instead of either
            // one.
            result = QueryBuilders
                    .queryStringQuery(query)
                    .defaultOperator(Operator.AND);
        }
        return result;
    }

    private List<QueryBuilder> getQueriesForFilter(String filterAsJsonArray, String index, EsIndexMapping indexMapping, String timezoneId) {
        LOG.fine("getQueriesForFilter filterAsJsonArray=" + filterAsJsonArray + ", index=" + index + ", indexMapping=..., timezoneId=" + timezoneId);
        List<QueryBuilder> result = new ArrayList<>();
        // A parse error is logged and ends the loop. A match-none query is then added, so the
        // search returns nothing rather than unfiltered results.
        try {
            List<EsDataFilter> filterList = EsDataFilter.fromJsonArray(filterAsJsonArray);
            for (EsDataFilter f : filterList) {
                result.add(getQueryForFilter(f, index, indexMapping, timezoneId));
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Parse JSON filter to MonitorDataFilter list failed.", ex);
            result.add(new MatchNoneQueryBuilder());
        }
        return result;
    }

    private QueryBuilder getQueryForFilter(EsDataFilter filter, String index, EsIndexMapping indexMapping, String timeZoneId) {

        LOG.fine("getQueryForFilter filter=" + filter + ", index=" + index + ", indexMapping=..., timeZoneId=" + timeZoneId);
        QueryBuilder query;

        // Range operators are checked first, whatever the field type, and they use only the single
        // value. For an array value, value is null here.
        if (Arrays.asList("gt", "gte", "lt", "lte", ">", ">=", "<", "<=").contains(filter.getOperator().toLowerCase())) {
            query = createRangeQuery(index, indexMapping, filter.getProperty(), filter.getValue(), filter.getOperator(), timeZoneId);
            LOG.fine("add range query: " + query);
        } else if (filter.getOperator().equalsIgnoreCase("term")) {
            query = QueryBuilders.termQuery(filter.getProperty(), filter.getValue());
            LOG.fine("add term query: " + query);
        } else {
            // Prepare field name for query
            String property = filter.getProperty();
            String fieldType = indexMapping.getFieldType(property);
            boolean textField = fieldType.equalsIgnoreCase("text") || fieldType.equalsIgnoreCase("keyword");
            boolean booleanField = fieldType.equalsIgnoreCase("boolean");
            String source = filter.getSource();
            // The source is appended only when the mapping has that subfield. "name" with source
            // "raw" becomes "name.raw" if defined, and stays "name" otherwise.
            if (source != null && source.length() > 0 && indexMapping.hasMultiField(property, source)) {
                property = property + "." + source;
            }
            // Boolean fields take precedence over multiple values: all values collapse into one
            // truthy test.
            if (booleanField) {
                query = QueryBuilders.termQuery(property, filter.getValueAsBoolean());
            } else if (filter.hasMultiValues()) {
                // With should clauses only, any one value matches. An empty value array adds no
                // clauses, so the filter then matches every document.
                BoolQueryBuilder multiQuery = QueryBuilders.boolQuery();
                for (String val : filter.getValues()) {
                    if (textField) {
                        multiQuery.should(createTextQuery(property, val, source, filter.getOperator()));
                    } else {
                        multiQuery.should(QueryBuilders.termQuery(property, val));
                    }
                }
                query = multiQuery;
            } else if (textField) {
                query = createTextQuery(property, filter.getValue(), source, filter.getOperator());
            } else {
                // TODO what todo with term queries on non text type fields
                LOG.info("create a simple term query for type " + fieldType + " with property = value");
                query = QueryBuilders.termQuery(property, filter.getValue());
            }
        }

        // Inversion wraps the finished query, so it applies alike to range, term and multi-value
        // filters.
        if (filter.isInvert()) {
            query = QueryBuilders.boolQuery().mustNot(query);
        }
        return query;
    }

    private QueryBuilder createRangeQuery(String index, EsIndexMapping indexMapping, String property, String value, String operator, String timeZoneId) {
        LOG.finest("createRangeQuery index=" + index + ", indexMapping=..., property=" + property +
                " value=..., operator=" + operator + ", timeZoneId=" + timeZoneId);
        RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery(property);
        // The time zone is set only when the mapping reports a date field.
        if (!StringUtil.isNullOrEmpty(timeZoneId)
                && indexMapping.getFieldType(property).equals("date")) {
            rangeQueryBuilder.timeZone(timeZoneId);
        }
        switch (operator.toLowerCase()) {
            case "gt":
            case ">":
                rangeQueryBuilder.gt(value);
                break;
            case "gte":
            case ">=":
                rangeQueryBuilder.gte(value);
                break;
            case "lt":
            case "<":
                rangeQueryBuilder.lt(value);
                break;
            case "lte":
            case "<=":
                rangeQueryBuilder.lte(value);
                break;
        }
        return rangeQueryBuilder;
    }

    private QueryBuilder createTextQuery(String property, String value, String source, String operator) {
        LOG.info("createTextQuery property=" + property + ", value=" + value + ", source=" + source + ", operator=" + operator);
        QueryBuilder q = null;
        // Lowercasing is skipped only for the "raw" source. Every other source, including null, is
        // matched in lower case.
        if (source == null || !source.equalsIgnoreCase("raw")) {
            value = value.toLowerCase();
        }
        // add * always at end if operator is =*
        if (operator.equalsIgnoreCase("=*") && !value.endsWith("*")) {
            value = value + "*";
        }
        // add * always at start if operator is =*
        if (operator.equalsIgnoreCase("=*") && !value.startsWith("*")) {
            value = "*" + value;
        }
        LOG.info("Using as text query value: " + value);
        // "!" stands for empty, and with "=*" it arrives as "*!*". This matches documents where
        // the field is missing or holds an empty string.
        if (value.equals("*!*") || value.equals("!")) {
            // empty - add empty query
            q = QueryBuilders.boolQuery()
                    .should(QueryBuilders.boolQuery().mustNot(QueryBuilders.existsQuery(property)))
                    .should(QueryBuilders.termsQuery(property, ""));
        } else if (value.startsWith("*!")) {
            // exclude
            q = QueryBuilders.boolQuery().mustNot(
                    QueryBuilders.wildcardQuery(property, value.substring(2)));
        } else {
            // default
            q = QueryBuilders.wildcardQuery(property, value);
            LOG.fine("add  query: " + q);
        }
        return q;
    }

    private QueryBuilder getDateRangeQuery(String dateField, String startDate, String endDate, String timezoneId) {
        LOG.finest("getDateRangeQuery dateField=" + dateField + ", startDate=" + startDate + ", endDate=" + endDate + ", timezoneId=" + timezoneId);
        QueryBuilder dateRangeQuery = null;

        // Both the field and the time zone are required. Otherwise null is returned, and
        // addQueryBuilder drops it.
        if (!StringUtil.isNullOrEmpty(dateField) && !StringUtil.isNullOrEmpty(timezoneId)) {
            // With both dates the bounds are inclusive. Dates may be "yyyy-MM-dd HH:mm:ss", an ISO
            // date-time or epoch milliseconds.
            if (!StringUtil.isNullOrEmpty(startDate) && !StringUtil.isNullOrEmpty(endDate)) {

                dateRangeQuery = QueryBuilders.rangeQuery(dateField)
                        .gte(startDate)
                        .lte(endDate)
                        .timeZone(timezoneId)
                        .format("yyyy-MM-dd HH:mm:ss||strict_date_optional_time||epoch_millis");
            }
            // With only one date the bound is exclusive: strictly before the end or strictly after
            // the start.
            if (StringUtil.isNullOrEmpty(startDate) && !StringUtil.isNullOrEmpty(endDate)) {
                dateRangeQuery = QueryBuilders.rangeQuery(dateField)
                        .lt(endDate)
                        .timeZone(timezoneId)
                        .format("yyyy-MM-dd HH:mm:ss||strict_date_optional_time||epoch_millis");
            }

            if (!StringUtil.isNullOrEmpty(startDate) && StringUtil.isNullOrEmpty(endDate)) {
                dateRangeQuery = QueryBuilders.rangeQuery(dateField)
                        .gt(startDate)
                        .timeZone(timezoneId)
                        .format("yyyy-MM-dd HH:mm:ss||strict_date_optional_time||epoch_millis");
            }
        }
        return dateRangeQuery;
    }

    /**
     * This Query will be used to always add a BoolMustNot query
     * for default queries for indices which have a percolator index for those same fields.
     * It skips percolator documents in the index.
     *
     * @return QueryBuilder Query to skip percolator Docs in Index
     */
    private QueryBuilder getSkipPercolatorDocumentsQuery() {
        LOG.finest("getSkipPercolatorDocumentsQuery");
        // Documents that hold a "_percolator_query" field are excluded.
        return QueryBuilders.boolQuery().mustNot(QueryBuilders.existsQuery("_percolator_query"));
    }
}
