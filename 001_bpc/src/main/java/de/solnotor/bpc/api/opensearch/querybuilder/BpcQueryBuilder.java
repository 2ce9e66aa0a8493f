/*
 * Collects OpenSearch query clauses in an ordered list and joins them into one bool query. Each
 * add method turns its input (query string, JSON or object filters, date range, percolator
 * exclusion) into a QueryBuilder, appends it unless it is null, and returns this for chaining. The
 * two build methods put every collected clause in a must clause, either at the top level or inside
 * a filter clause. Filter translation chooses range, term, boolean, OR-over-values or wildcard
 * queries from the filter's operator and from the field type and multi-fields reported by
 * BpcIndexMapping.
 */
package de.solnotor.bpc.api.opensearch.querybuilder;

import de.solnotor.bpc.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.MatchNoneQueryBuilder;
import org.opensearch.index.query.Operator;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.query.RangeQueryBuilder;

public class BpcQueryBuilder {
	private static final Logger LOGGER = LogManager.getLogger(BpcQueryBuilder.class);

	/**
	 * Clauses are kept in the order they were added; neither build method clears the list, so
	 * building twice returns the same clauses plus any added in between.
	 */
	private final List<QueryBuilder> queries = new ArrayList<>();

	public BpcQueryBuilder() {
		// default constructor
	}

	@Deprecated(since = "4.1.10", forRemoval = true)
	public BpcQueryBuilder(String index) {
		// the index is ignored
	}

	public BpcQueryBuilder addSkipPercolatorDocumentsQuery() {
		return addQueryBuilder(getSkipPercolatorDocumentsQuery());
	}

	public BpcQueryBuilder addStringBasedQuery(String query) {
		if (!StringUtil.isNullOrEmpty(query)) {
			return addQueryBuilder(getStringBasedQuery(query));
		}
		return this;
	}

	/**
	 * Null or empty input adds nothing. Any exception, from parsing or from building the filter
	 * queries, is logged and replaced by a match-none clause, so the combined must query then
	 * matches no documents rather than ignoring the filters.
	 */
	public BpcQueryBuilder addQueriesForFilters(String filtersAsJsonArray, BpcIndexMapping indexMapping, String timeZoneId) {
		if (!StringUtil.isNullOrEmpty(filtersAsJsonArray)) {
			try {
				List<BpcDataFilter> filters = BpcDataFilter.fromJsonArray(filtersAsJsonArray);
				return addQueryBuilders(getQueriesForFilters(filters, indexMapping, timeZoneId));
			} catch (Exception ex) {
				LOGGER.error("Parsing a JSON filters string to a BpcDataFilter list failed.", ex);
				return addQueryBuilder(new MatchNoneQueryBuilder());
			}
		}
		return this;
	}

	/**
	 * Unlike the JSON variant, exceptions are not caught here; a null list adds nothing because
	 * getQueriesForFilters returns an empty list.
	 */
	public BpcQueryBuilder addQueriesForFilters(List<BpcDataFilter> filters, BpcIndexMapping indexMapping, String timeZoneId) {
		return addQueryBuilders(getQueriesForFilters(filters, indexMapping, timeZoneId));
	}
	public BpcQueryBuilder addQueryForFilter(BpcDataFilter filter, BpcIndexMapping indexMapping, String timeZoneId){
		return addQueryBuilder(getQueryForFilter(filter, indexMapping, timeZoneId));
	}

	/**
	 * getDateRangeQuery returns null when field, time zone or both dates are missing, and
	 * addQueryBuilder then skips it.
	 */
	public BpcQueryBuilder addDateRangeQuery(String dateField, String startDate, String endDate, String timeZoneId){
		return addQueryBuilder(getDateRangeQuery(dateField, startDate, endDate, timeZoneId));
	}

	public BpcQueryBuilder addQueryBuilders(List<QueryBuilder> queryBuilders){
		if(queryBuilders != null){
			queries.addAll(queryBuilders);
		}
		return this;
	}
	public BpcQueryBuilder addQueryBuilder(QueryBuilder query){
		if(query != null){
			queries.add(query);
		}
		return this;
	}
	/**
	 * With no clauses the result is an empty bool query, which OpenSearch treats as matching all
	 * documents; must clauses also take part in scoring.
	 */
	public QueryBuilder buildAsBoolMustQuery(){
		LOGGER.info("buildAsBoolMustQuery");
		BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
		if(!queries.isEmpty()){
			for(QueryBuilder qb : queries){
				finalQuery.must(qb);
			}
		}

		return finalQuery;
	}
	/**
	 * The clauses go into one inner bool must placed in filter context, so they restrict results
	 * without affecting scores; with no clauses the empty bool matches everything.
	 */
	public QueryBuilder buildAsBoolFilterQuery(){
		LOGGER.info("buildAsBoolFilterQuery");
		BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
		if(!queries.isEmpty()){
			BoolQueryBuilder bqb = QueryBuilders.boolQuery();
			for(QueryBuilder qb : queries){
				bqb.must(qb);
			}
			finalQuery.filter(bqb);
		}

		return finalQuery;
	}

	private QueryBuilder getStringBasedQuery(String query) {
		LOGGER.info("getStringBasedQuery query={}", query);
		QueryBuilder result = null;
		if (!StringUtil.isNullOrEmpty(query)) {
			// AND as default operator means "foo bar" requires both terms instead of either.
			result = QueryBuilders.queryStringQuery(query).defaultOperator(Operator.AND);
		}
		return result;
	}

	/**
	 * Produces one query per filter in the same order; a null list yields an empty list.
	 */
	private List<QueryBuilder> getQueriesForFilters(List<BpcDataFilter> filters, BpcIndexMapping indexMapping, String timezoneId) {
		LOGGER.debug("getQueriesForFilters filters={}, indexMapping=..., timezoneId={}", filters, timezoneId);
		List<QueryBuilder> result = new ArrayList<>();
		if (filters != null) {
			for (BpcDataFilter filter : filters) {
				result.add(getQueryForFilter(filter, indexMapping, timezoneId));
			}
		}
		return result;
	}

	private QueryBuilder getQueryForFilter(BpcDataFilter filter, BpcIndexMapping indexMapping, String timeZoneId) {
		LOGGER.debug("getQueryForFilter filter={}, indexMapping=..., timeZoneId={}", filter, timeZoneId);
		QueryBuilder query;
		// The operator is lower-cased before the check, so "GT" also gives a range query; the
		// operator must not be null.
		if (Arrays.asList("gt", "gte", "lt", "lte", ">", ">=", "<", "<=").contains(filter.getOperator().toLowerCase())) {
			// Only the single value is used; for a multi-value filter the values array is not
			// consulted in this branch.
			query = createRangeQuery(indexMapping, filter.getProperty(), filter.getValue(), filter.getOperator(), timeZoneId);
			LOGGER.debug("add range query: {}", query);
		} else if (filter.getOperator().equalsIgnoreCase("term")) {
			// The term query uses the property exactly as given, with no type lookup or source
			// suffix.
			query = QueryBuilders.termQuery(filter.getProperty(), filter.getValue());
			LOGGER.debug("add term query: {}", query);
		} else {
			String property = filter.getProperty();
			String fieldType = indexMapping.getFieldType(property);
			boolean textField = fieldType.equalsIgnoreCase("text") || fieldType.equalsIgnoreCase("keyword");
			boolean booleanField = fieldType.equalsIgnoreCase("boolean");
			String source = filter.getSource();
			// The source is appended only if the mapping defines that multi-field, e.g. property
			// "name" with source "raw" and a "raw" sub-field becomes "name.raw"; otherwise the
			// base field is queried.
			if (source != null && source.length() > 0 && indexMapping.hasMultiField(property, source)) {
				property = property + "." + source;
			}
			// Boolean fields get one term query, with getValueAsBoolean covering multi-value
			// filters as "any value truthy".
			if (booleanField) {
				query = QueryBuilders.termQuery(property, filter.getValueAsBoolean());
			} else if (filter.hasMultiValues()) {
				// Should clauses in a bool without must or filter require at least one to match,
				// so the values are ORed.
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
				LOGGER.info("create a simple term query for type {} with property = value", fieldType);
				query = QueryBuilders.termQuery(property, filter.getValue());
			}
		}
		// Inversion wraps whichever query was built, including range and term queries.
		if (filter.isInvert()) {
			// Generates a bool query with must_not (logical 'not')
			query = QueryBuilders.boolQuery().mustNot(query);
		}
		return query;
	}

	private QueryBuilder createRangeQuery(BpcIndexMapping indexMapping, String property, String value, String operator, String timeZoneId) {
		LOGGER.debug("createRangeQuery indexMapping=..., property={}, value=..., operator={}, timeZoneId={}", property, operator, timeZoneId);

		RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery(property);
		// set timezone if dateField and timeZoneId is set
		if (!StringUtil.isNullOrEmpty(timeZoneId) && indexMapping.getFieldType(property).equals("date")) {
			rangeQueryBuilder.timeZone(timeZoneId);
		}

		// The caller only passes the eight range operators, so exactly one case applies;
		// lower-casing again matches the caller's check.
		switch (operator.toLowerCase()) {
			case ">", "gt" -> rangeQueryBuilder.gt(value);
			case ">=", "gte" -> rangeQueryBuilder.gte(value);
			case "<", "lt" -> rangeQueryBuilder.lt(value);
			case "<=", "lte" -> rangeQueryBuilder.lte(value);
		}
		return rangeQueryBuilder;
	}
	private QueryBuilder createTextQuery(String property, String value, String source, String operator) {
		LOGGER.info("createTextQuery property={}, value{}=, source={}, operator={}", property, value, source, operator);
		QueryBuilder q = null;
		// Unless the source is "raw" (any case) the value is lower-cased, e.g. "Text" becomes
		// "text"; this uses the filter's source even when no such multi-field was appended. A null
		// value would throw here.
		if (source == null || !source.equalsIgnoreCase("raw")) {
			value = value.toLowerCase();
		}
		// For "=*" the value is wrapped in asterisks, end first then start: "abc" and "*abc" both
		// become "*abc*".
		if ((operator.equalsIgnoreCase("=*") && !value.endsWith("*"))) {
			value += "*";
		}
		if ((operator.equalsIgnoreCase("=*") && !value.startsWith("*"))) {
			value = '*' + value;
		}
		LOGGER.info("Using as text query value: {}", value);
		// "!" alone, or "*!*" after "=*" wrapping, matches documents where the field is missing or
		// holds the empty string.
		if (value.equals("*!*") || value.equals("!")) {
			//-- empty string and no value.
			q = QueryBuilders.boolQuery().should(
					QueryBuilders.boolQuery().mustNot(
							QueryBuilders.existsQuery(property))).should(
					QueryBuilders.termsQuery(property, ""));
		} else if (value.startsWith("*!")) {
			//-- exclude values via a bool query with must not
			q = QueryBuilders.boolQuery().mustNot(
					QueryBuilders.wildcardQuery(property, value.substring(2)));
		} else {
			// With operator "=" no asterisks are added, so "text" is a wildcard query without
			// wildcards and matches only that exact term.
			q = QueryBuilders.wildcardQuery(property, value);
			LOGGER.debug("add  query: {}", q);
		}
		return q;
	}
	/**
	 * Both dates give an inclusive gte/lte range, only an end date an exclusive lt, only a start
	 * date an exclusive gt; the three conditions never overlap. No date, field or time zone leaves
	 * the result null. The format accepts "yyyy-MM-dd HH:mm:ss", ISO dates or epoch milliseconds.
	 */
	private QueryBuilder getDateRangeQuery(String dateField, String startDate, String endDate, String timezoneId){
		LOGGER.debug("getDateRangeQuery dateField={}, startDate={}, endDate={}, timezoneId={}", dateField, startDate, endDate, timezoneId);
		QueryBuilder dateRangeQuery = null;
		if(!StringUtil.isNullOrEmpty(dateField) && !StringUtil.isNullOrEmpty(timezoneId)) {
			if (!StringUtil.isNullOrEmpty(startDate) && !StringUtil.isNullOrEmpty(endDate)) {
				dateRangeQuery = QueryBuilders.rangeQuery(dateField).gte(startDate).lte(endDate).timeZone(timezoneId)
						.format("yyyy-MM-dd HH:mm:ss||strict_date_optional_time||epoch_millis");
			}
			if (StringUtil.isNullOrEmpty(startDate) && !StringUtil.isNullOrEmpty(endDate)) {
				dateRangeQuery = QueryBuilders.rangeQuery(dateField).lt(endDate).timeZone(timezoneId)
						.format("yyyy-MM-dd HH:mm:ss||strict_date_optional_time||epoch_millis");
			}
			if (!StringUtil.isNullOrEmpty(startDate) && StringUtil.isNullOrEmpty(endDate)) {
				dateRangeQuery = QueryBuilders.rangeQuery(dateField).gt(startDate).timeZone(timezoneId)
						.format("yyyy-MM-dd HH:mm:ss||strict_date_optional_time||epoch_millis");
			}
		}
		return dateRangeQuery;
	}

	private QueryBuilder getSkipPercolatorDocumentsQuery() {
		LOGGER.debug("getSkipPercolatorDocumentsQuery");

		// Drops every document that has a "_percolator_query" field.
		return QueryBuilders.boolQuery().mustNot(QueryBuilders.existsQuery("_percolator_query"));
	}
}
