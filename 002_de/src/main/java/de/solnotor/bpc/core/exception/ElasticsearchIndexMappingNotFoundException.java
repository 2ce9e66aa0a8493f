package de.solnotor.bpc.core.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.core.utils.MapUtil;

/**
 * Indicates that no mapping was found for an Elasticsearch index.
 */
public class ElasticsearchIndexMappingNotFoundException extends SystemException {

  /**
   * Reports number 12030 with status 404. The index name fills the ${index} placeholder.
   */
  public ElasticsearchIndexMappingNotFoundException(final String esIndex) {
    super(CoreErrorCode.ELASTICSEARCH_INDEX_MAPPING_NOT_FOUND,
          "No mapping found for index '${index}'.",
          MapUtil.mapOf("index", esIndex));
  }
}
