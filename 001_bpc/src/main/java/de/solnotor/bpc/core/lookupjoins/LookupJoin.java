/*
 * Enriches a key value with fields from a lookup index. Given a key, it runs a term search on the
 * configured key field of that index, takes the source of the single matching document and copies
 * its fields into a result map under the configured prefix. All settings come from one config map,
 * read once in the constructor. getAlreadyPrefixedLookupData is the entry point: it calls
 * getLookupData once per key, or once per separated part of a multi-value key. getLookupData
 * serves repeated keys from a per-instance cache, misses included, until clearCache empties it.
 */
package de.solnotor.bpc.core.lookupjoins;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.OpenSearchException;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchType;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

public class LookupJoin {
  private static final Logger LOGGER = LogManager.getLogger(LookupJoin.class);
  /**
   * Shared empty map that signals a miss. It is returned for null keys and for missing or
   * non-unique lookup documents, and it is stored in the cache, where its size of zero marks a
   * known miss.
   */
  private static final Map<String, Object> NotFound = new HashMap<>();

  private final String keyField;
  private final String keyFieldValuesSeparator;
  private final String lookupIndex;
  private final String lookupKeyField;
  private final String resultFieldsPrefix;
  private final String[] resultFieldsIncluded;
  private final String[] resultFieldsExcluded;
  private final boolean cachingEnabled;
  /**
   * Maps each key value seen by getLookupData to its lookup document source or to NotFound. It is
   * a plain HashMap with no size limit and is emptied only by clearCache.
   */
  private final Map<Object, Map<String, Object>> cache;

  /**
   * String and array settings that are absent stay null; a null include or exclude array is passed
   * as is to fetchSource. Caching is on unless the config sets it to false.
   */
  public LookupJoin(Map<String, Object> lookupJoinConfig) {
    keyField = MapUtil.getValueAsString(lookupJoinConfig, "keyField", null);

    keyFieldValuesSeparator = MapUtil.getValueAsString(lookupJoinConfig, "keyFieldValuesSeparator", null);

    lookupIndex = MapUtil.getValueAsString(lookupJoinConfig, "lookupIndex", null);
    lookupKeyField = MapUtil.getValueAsString(lookupJoinConfig, "lookupKeyField", null);
    resultFieldsPrefix = MapUtil.getValueAsString(lookupJoinConfig, "resultFieldsPrefix", null);
    resultFieldsIncluded = MapUtil.getValueAsStringArray(lookupJoinConfig, "resultFieldsIncluded", null);
    resultFieldsExcluded = MapUtil.getValueAsStringArray(lookupJoinConfig, "resultFieldsExcluded", null);

    cachingEnabled = MapUtil.getValueAsBoolean(lookupJoinConfig, "caching", true);
    cache = new HashMap<>();
  }

  public void clearCache() {
    LOGGER.debug("clearCache");
    cache.clear();
  }

  public String getKeyField() {
    return keyField;
  }

  /**
   * A non-empty separator makes getAlreadyPrefixedLookupData treat the key value as a string
   * holding several keys.
   */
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

  public String[] getResultFieldsIncluded() {
    return resultFieldsIncluded;
  }

  public String[] getResultFieldsExcluded() {
    return resultFieldsExcluded;
  }

  public String getResultFieldName(String fieldName) {
    return resultFieldsPrefix + fieldName;
  }

  /**
   * Returns a new map keyed by prefixed field names, which is empty when no key finds a document.
   * For a single key the found values are copied unchanged. For a multi-value key, each field
   * becomes a string that joins the values of the parts with the separator, so its positions line
   * up with the key parts.
   */
  public Map<String, Object> getAlreadyPrefixedLookupData(OpenSearchService oss, Object keyValue)
      throws OpenSearchRelatedException {
    LOGGER.debug("getAlreadyPrefixedLookupData oss=..., keyValue={}", keyValue);
    Map<String, Object> result = new HashMap<>();

    if (isMultiValueKeyField()) {
      // The key value must be a String here; each exploded part is looked up on its own and may be
      // served from the cache.
      List<String> values = StringUtil.explode((String) keyValue, keyFieldValuesSeparator);
      if (values != null) {
        // Counts consecutive parts without lookup data since the last hit, so that empty slots can
        // be inserted before the next found values.
        int previousLookupDataNotFoundCount = 0;
        for (String value : values) {
          Map<String, Object> lookupData = getLookupData(oss, value);
          if (!lookupData.isEmpty()) {
            if (previousLookupDataNotFoundCount > 0) {
              // append one separator per slot of the preceding values without lookup data
              final int notFoundCount = previousLookupDataNotFoundCount;
              lookupData.forEach((lookupDataKey, lookupDataValue) -> {
                String resultFieldName = getResultFieldName(lookupDataKey);
                Object existingResultFieldValueObject = result.get(resultFieldName);
                StringBuilder separators = new StringBuilder();
                for (int i = 0; i < notFoundCount; i++) {
                  separators.append(keyFieldValuesSeparator);
                }
                if (existingResultFieldValueObject == null) {
                  // Example with separator ',' and keys 'a,b' where only 'b' is found, with field
                  // x='X': the count is 1 and separators is ','. A field not yet in the result
                  // gets substring(1), the empty string, and the append below then yields ',X',
                  // leaving the first slot empty.
                  result.put(resultFieldName, separators.substring(keyFieldValuesSeparator.length()));
                } else {
                  // A field already in the result gets one separator per missed part. For example,
                  // 'A' from keys 'a,c,b' with 'c' missing becomes 'A,', and the append below
                  // turns it into 'A,,B'.
                  result.put(resultFieldName, existingResultFieldValueObject + separators.toString());
                }
              });
            }

            previousLookupDataNotFoundCount = 0; // reset
            // append all values with the separator
            lookupData.forEach((lookupDataKey, lookupDataValue) -> {
              String resultFieldName = getResultFieldName(lookupDataKey);
              // Values become strings so they can be joined; a null value is stored as null.
              String resultFieldValueAsString = lookupDataValue == null ? null : lookupDataValue.toString();

              Object existingResultFieldValueObject = result.get(resultFieldName);
              if (existingResultFieldValueObject == null) {
                result.put(resultFieldName, resultFieldValueAsString);
              } else {
                result.put(resultFieldName,
                    existingResultFieldValueObject + keyFieldValuesSeparator + resultFieldValueAsString);
              }
            });
          } else {
            previousLookupDataNotFoundCount++;
          }
        }
      }
    } else {
      // Single-value keys are passed as they are, so the term query and the cache use the original
      // object, not its string form.
      Map<String, Object> lookupData = getLookupData(oss, keyValue);
      if (!lookupData.isEmpty()) {
        lookupData.forEach((lookupDataKey, lookupDataValue) -> {
          String resultFieldName = getResultFieldName(lookupDataKey);

          result.put(resultFieldName, lookupDataValue);
        });
      }
    }
    return result;
  }

  /**
   * Runs at most one search per uncached key. It returns NotFound or the source map of the unique
   * hit, and that same map object is what the cache keeps.
   */
  private Map<String, Object> getLookupData(OpenSearchService oss, Object keyValue)
      throws OpenSearchRelatedException {
    LOGGER.debug("getLookupData keyValue={}", keyValue);

    if (keyValue == null) {
      return NotFound;
    }

    if (cachingEnabled) {
      // check cache
      Map<String, Object> cachedResult = cache.get(keyValue);
      if (cachedResult != null) {
        // An empty cached map can only be NotFound, so a cached miss returns without a new search.
        if (cachedResult.size() == 0) {
          LOGGER.debug("{}: No cached result found", keyValue);
          return NotFound;
        }
        LOGGER.debug("{}: Returning cached result: {}", keyValue, cachedResult);
        return cachedResult;
      }
    }

    try {
      RestHighLevelClient osClient = oss.getClient();
      // two hits are enough to detect a non-unique lookup key
      SearchRequest searchReq = (new SearchRequest()).indices(lookupIndex)
          .source(new SearchSourceBuilder().from(0)
              .size(2)
              .query(QueryBuilders.constantScoreQuery(QueryBuilders.termQuery(lookupKeyField, keyValue)))
              .fetchSource(resultFieldsIncluded, resultFieldsExcluded))
          .searchType(SearchType.DEFAULT);
      SearchResponse response = osClient.search(searchReq, RequestOptions.DEFAULT);

      SearchHit[] hits = response.getHits().getHits();

      Map<String, Object> result = null;
      if (hits == null || hits.length == 0) {
        LOGGER.debug("{}: No lookup document found. {}", keyValue, this);
      } else if (hits.length > 1) {
        LOGGER.error("{}: No unique lookup document found. They must be unique. {}", keyValue, this);
      } else {
        result = hits[0].getSourceAsMap();
        LOGGER.debug("{}: Found the lookup document: {}", keyValue, result);
      }

      // Hits and misses, non-unique keys included, are all cached, so a later change in the lookup
      // index is not seen for that key until clearCache runs.
      if (cachingEnabled) {
        if (result == null) {
          LOGGER.debug("{}: Caching the 'Not found' result", keyValue);
          cache.put(keyValue, NotFound);
        } else {
          LOGGER.debug("{}: Caching the found result: {}", keyValue, result);
          cache.put(keyValue, result);
        }
      }

      return result == null ? NotFound : result;
    } catch (IOException ex) {
      // IO and OpenSearch failures are both wrapped in OpenSearchRelatedException; a failed search
      // leaves the cache unchanged.
      throw new OpenSearchRelatedException(ex);
    } catch (OpenSearchException ex) {
      throw new OpenSearchRelatedException(ex);
    }
  }

  @Override
  public String toString() {
    return "LookupJoin{" + "keyField='" + keyField + '\'' + ", keyFieldValuesSeparator='" + keyFieldValuesSeparator
        + '\'' + ", lookupIndex='" + lookupIndex + '\'' + ", lookupKeyField='" + lookupKeyField + '\''
        + ", resultFieldsPrefix='" + resultFieldsPrefix + '\'' + ", resultFieldsIncluded="
        + Arrays.toString(resultFieldsIncluded) + ", resultFieldsExcluded=" + Arrays.toString(resultFieldsExcluded)
        + ", cachingEnabled=" + cachingEnabled + '}';
  }
}
