/*
 * Wraps OpenSearchService, logs each call and returns the field properties of an index mapping.
 * getIndexMapping returns null for an empty name, a missing index, a mapping whose "properties" is
 * not a Map, or any exception; otherwise it returns the properties with the percolator field
 * removed.
 */
package de.solnotor.bpc.module.monitor;

import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.StringUtil;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.client.RestHighLevelClient;

public class OpenSearch {
  private final static Logger LOGGER = LogManager.getLogger(OpenSearch.class);

  private final OpenSearchService openSearchService;

  public OpenSearch(OpenSearchService openSearchService) {
    LOGGER.info("OpenSearch openSearchService=...");
    this.openSearchService = openSearchService;
  }

  public RestHighLevelClient getClient() {
    LOGGER.info("getClient");
    return openSearchService.getClient();
  }

  public OpenSearchService getOpenSearchService() {
    LOGGER.info("getOpenSearchService");
    return openSearchService;
  }

  public Map getIndexMapping(String index) {
    LOGGER.info("getIndexMapping index={}", index);
    if (!StringUtil.isNullOrEmpty(index)) {
      try {
        if (!openSearchService.existsIndex(index)) {
          return null;
        }

        Map columnMap = openSearchService.getMapping(index);
        Object mappingPropertiesObject = columnMap.get("properties");

        if (!(mappingPropertiesObject instanceof Map)) {
          return null;
        }

        Map mappingProperties = (Map)mappingPropertiesObject;
        // remove percolator field
        mappingProperties.remove("_percolator_query");
        return mappingProperties;
      } catch (Exception ex) {
        // Only the index name is logged, not the exception, and the caller gets null just as for a
        // missing index.
        LOGGER.warn("Failed to get the mapping of the index: {}", index);
        return null;
      }
    }

    return null;
  }
}
