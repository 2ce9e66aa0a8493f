/*
 * Signals a missing Elasticsearch index, with the name stored under "index" for the message's
 * ${index} placeholder.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

public class ElasticsearchIndexNotFoundException extends SystemException {

  public ElasticsearchIndexNotFoundException(String esIndex) {
    super(BpcErrorCode.ELASTICSEARCH_INDEX_NOT_FOUND, "Index '${index}' not found.", MapUtil.mapOf("index", esIndex));
  }
}
