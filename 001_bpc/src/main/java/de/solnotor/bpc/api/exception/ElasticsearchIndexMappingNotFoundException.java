/*
 * Signals that an Elasticsearch index has no mapping, putting the index name under "index" to fill
 * the ${index} placeholder.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

public class ElasticsearchIndexMappingNotFoundException extends SystemException {

  public ElasticsearchIndexMappingNotFoundException(String esIndex) {
    super(
      BpcErrorCode.ELASTICSEARCH_INDEX_MAPPING_NOT_FOUND,
      "No mapping found for index '${index}'.",
      MapUtil.mapOf("index", esIndex)
    );
  }
}
