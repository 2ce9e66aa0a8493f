/*
 * Enriches a document field with data from another Elasticsearch index. Given a key value, it runs
 * a term query on lookupKeyField in lookupIndex and takes the single hit's source. Field names in
 * that source are prefixed with resultFieldsPrefix. The settings are read once from a
 * configuration map in the constructor. Found and not-found results are cached per key value until
 * clearCache is called. When a separator is configured, the key is split into several keys and
 * each one is looked up. The values found are then joined with the same separator, so each
 * position lines up with the position of its key.
 */
package de.solnotor.bpc.core.lookupjoins;

import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.core.utils.StringUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;

public class LookupJoin {

	private static final Logger LOG = Logger.getLogger(LookupJoin.class.getName());

	/**
	 * Shared empty map that serves as the not-found marker, both as a return value and as a cache
	 * entry. It must stay empty, because getLookupData reads any cached empty map as a miss.
	 */
	private static final Map<String, Object> NotFound = new HashMap<>();


	private String keyField;
	/**
	 * A non-empty separator turns the key field into a multi-value field; see
	 * isMultiValueKeyField.
	 */
	private String keyFieldValuesSeparator;
	private String lookupIndex;
	private String lookupKeyField;
	private String resultFieldsPrefix;
	/**
	 * Passed directly to fetchSource, so they limit which source fields come back from the lookup
	 * index.
	 */
	private String[] resultFieldsIncluded;
	private String[] resultFieldsExcluded;
	private boolean cachingEnabled;
	/**
	 * Keyed by the raw key value as passed in. It has no size limit and no eviction; only
	 * clearCache empties it.
	 */
	private Map<Object, Map<String, Object>> cache;


	public LookupJoin(Map<String, Object> lookupJoinConfig) {
		this.keyField = MapUtil.getValueAsString(lookupJoinConfig, "keyField", null);
		this.keyFieldValuesSeparator = MapUtil.getValueAsString(lookupJoinConfig, "keyFieldValuesSeparator", null);
		this.lookupIndex = MapUtil.getValueAsString(lookupJoinConfig, "lookupIndex", null);
		this.lookupKeyField = MapUtil.getValueAsString(lookupJoinConfig, "lookupKeyField", null);
		this.resultFieldsPrefix = MapUtil.getValueAsString(lookupJoinConfig, "resultFieldsPrefix", null);
		this.resultFieldsIncluded = MapUtil.getValueAsStringArray(lookupJoinConfig, "resultFieldsIncluded", null);
		this.resultFieldsExcluded = MapUtil.getValueAsStringArray(lookupJoinConfig, "resultFieldsExcluded", null);
		// Caching is on unless the configuration turns it off.
		this.cachingEnabled = MapUtil.getValueAsBoolean(lookupJoinConfig, "caching", true);
		this.cache = new HashMap<>();
	}


	/**
	 * Needed after the lookup index changes; otherwise stale hits and cached misses keep being
	 * returned.
	 */
	public void clearCache() {
		LOG.fine("clearCache");
		this.cache.clear();
	}


	public String getKeyField() {
		return this.keyField;
	}

	public boolean isMultiValueKeyField() {
		return !StringUtil.isNullOrEmpty(keyFieldValuesSeparator);
	}

	public String getKeyFieldValuesSeparator() {
		return keyFieldValuesSeparator;
	}

	public String getLookupIndex() {
		return lookupIndex;
	}

	public String getLookupKeyField() {
		return lookupKeyField;
	}

	public String getResultFieldsPrefix() {
		return resultFieldsPrefix;
	}

	/**
	 * Plain concatenation, for example prefix cust_ and field name gives cust_name.
	 */
	public String getResultFieldName(String fieldName) {
		return resultFieldsPrefix + fieldName;
	}

	/**
	 * @return Map&lt;String,Object&gt; with fields like &lt;PREFIX&gt;&lt;FIELDNAME&gt;
	 */
	public Map<String, Object> getAlreadyPrefixedLookupData(ElasticsearchService es, Object keyValue) throws ElasticsearchRelatedException {
		LOG.fine("getAlreadyPrefixedLookupData keyValue:" + keyValue);

		Map<String, Object> result = new HashMap<>();

		if (isMultiValueKeyField()) {
			List<String> values = StringUtil.explode((String) keyValue, keyFieldValuesSeparator);
			if (values != null) {
				// Counts consecutive keys without lookup data since the last key that had some, so
				// the gap can be filled with separators later.
				int previousLookupDataNotFoundCount = 0;
				for (String value : values) {
					final Map<String, Object> lookupData = getLookupData(es, value);

					if (!lookupData.isEmpty()) {
						// Every existing value already present in the result object should get one new separator
						// per preceding value without lookup data
						if (previousLookupDataNotFoundCount > 0) {
							// One separator per missing key, for example two misses after "A" turn
							// it into "A,,", and the normal join then adds ",C".
							final String separators = keyFieldValuesSeparator.repeat(previousLookupDataNotFoundCount);
							for (Map.Entry<String, Object> stringObjectEntry : lookupData.entrySet()) {
								final String resultFieldName = getResultFieldName(stringObjectEntry.getKey());
								final Object existingResultFieldValueObject = result.get(resultFieldName);
								if (existingResultFieldValueObject == null) {
									// With no earlier value there is nothing on the left to
									// separate from, so one separator is dropped. Two leading
									// misses therefore give "," and then ",,C".
									result.put(resultFieldName, separators.substring(keyFieldValuesSeparator.length()));
								} else {
									result.put(resultFieldName, existingResultFieldValueObject + separators);
								}
							}
						}

						previousLookupDataNotFoundCount = 0;

						for (Map.Entry<String, Object> stringObjectEntry : lookupData.entrySet()) {
							final String resultFieldName = getResultFieldName(stringObjectEntry.getKey());
							final Object resultFieldValue = stringObjectEntry.getValue();
							final String resultFieldValueAsString = resultFieldValue == null ? null : resultFieldValue.toString();
							final Object existingResultFieldValueObject = result.get(resultFieldName);
							if (existingResultFieldValueObject == null) {
								result.put(resultFieldName, resultFieldValueAsString);
							} else {
								// Multi-value results are always joined as strings, even when the
								// source values are numbers or other objects.
								result.put(resultFieldName, existingResultFieldValueObject + keyFieldValuesSeparator + resultFieldValueAsString);
							}
						}
					} else {
						previousLookupDataNotFoundCount++;
					}
				}
			}

		} else {
			final Map<String, Object> lookupData = getLookupData(es, keyValue);
			if (!lookupData.isEmpty()) {
				for (Map.Entry<String, Object> stringObjectEntry : lookupData.entrySet()) {
					final String resultFieldName = getResultFieldName(stringObjectEntry.getKey());
					final Object resultFieldValue = stringObjectEntry.getValue();
					result.put(resultFieldName, resultFieldValue);
				}
			}
		}

		return result;
	}

	/**
	 * Never returns null: a miss, a non-unique key or a null key all give the shared empty
	 * NotFound map.
	 */
	private Map<String, Object> getLookupData(ElasticsearchService es, Object keyValue) throws ElasticsearchRelatedException {
		LOG.fine("getLookupData keyValue:" + keyValue);

		// A null key is neither queried nor cached.
		if (keyValue == null) {
			return NotFound;
		}

		if (cachingEnabled) {
			Map<String, Object> cachedResult = cache.get(keyValue);
			if (cachedResult != null) {
				// An empty cached map is a remembered miss, so no query is sent for it again.
				if (cachedResult.size() == 0) {
					LOG.fine(keyValue + ": No cached result found");
					return NotFound;
				}
				LOG.fine(keyValue + ": Returning cached result: " + cachedResult);
				return cachedResult;
			}
		}

		// Fetching data for key value
		try {
			RestHighLevelClient esClient = es.getClient();
			// size(2) is enough to tell a unique hit from a duplicate key without fetching more
			// documents. The constant-score term query matches the exact key value.
			SearchRequest searchReq = new SearchRequest()
					.indices(lookupIndex)
					.source(new SearchSourceBuilder()
							.from(0)
							.size(2)
							.query(QueryBuilders.constantScoreQuery(QueryBuilders.termQuery(lookupKeyField, keyValue)))
							.fetchSource(resultFieldsIncluded, resultFieldsExcluded))
					.searchType(SearchType.DEFAULT);

			SearchResponse response = esClient.search(searchReq, RequestOptions.DEFAULT);
			SearchHit[] hits = response.getHits().getHits();

			Map<String, Object> result = null;
			if (hits == null || hits.length == 0) {
				LOG.fine(keyValue + ": No lookup document found. " + this);
			} else if (hits.length > 1) {
				// A non-unique key is treated as not found and cached as not found.
				LOG.log(Level.SEVERE, keyValue + ": No unique lookup document found. They must be unique. " + this);
			} else {
				result = hits[0].getSourceAsMap();
				LOG.fine(keyValue + ": Found the lookup document: " + result);
			}

			// Caching
			if (cachingEnabled) {
				if (result == null) {
					LOG.fine(keyValue + ": Caching the 'Not found' result");
					cache.put(keyValue, NotFound);
				} else {
					LOG.fine(keyValue + ": Caching the found result: " + result);
					cache.put(keyValue, result);
				}
			}

			return result == null ? NotFound : result;
		} catch (IOException ex) {
			throw new ElasticsearchRelatedException(ex);
		} catch (ElasticsearchException ex) {
			throw new ElasticsearchRelatedException(ex);
		}
	}

	@Override
	public String toString() {
		return "LookupJoin{" +
		       "keyField='" + keyField + '\'' +
		       ", keyFieldValuesSeparator='" + keyFieldValuesSeparator + '\'' +
		       ", lookupIndex='" + lookupIndex + '\'' +
		       ", lookupKeyField='" + lookupKeyField + '\'' +
		       ", resultFieldsPrefix='" + resultFieldsPrefix + '\'' +
		       ", resultFieldsIncluded=" + Arrays.toString(resultFieldsIncluded) +
		       ", resultFieldsExcluded=" + Arrays.toString(resultFieldsExcluded) +
		       ", cachingEnabled=" + cachingEnabled +
		       '}';
	}

}
