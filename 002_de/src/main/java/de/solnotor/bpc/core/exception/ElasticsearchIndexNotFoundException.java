/*
 * Signals a missing Elasticsearch index, passing the index name as the "index" property so the
 * message's ${index} placeholder can be filled from it.
 */
package de.solnotor.bpc.core.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.core.utils.MapUtil;

/**
 * Indicates that an Elasticsearch index was not found.
 */
public class ElasticsearchIndexNotFoundException extends SystemException {

  public ElasticsearchIndexNotFoundException(final String esIndex) {
    super(CoreErrorCode.ELASTICSEARCH_INDEX_NOT_FOUND,
          "Index '${index}' not found.",
          MapUtil.mapOf("index", esIndex));
  }
}
