/*
 * Wraps failures from Elasticsearch calls in the system's error type. The first two constructors
 * take an explicit error code, message and properties, with an optional cause. The IOException,
 * ElasticsearchException and RuntimeException constructors all use ELASTICSEARCH_FAILED and reuse
 * the cause's own message.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.ElasticsearchException;

public class ElasticsearchRelatedException extends SystemException {

  public ElasticsearchRelatedException(ErrorCode errorCode, String message, Map<String, Object> props) {
    super(errorCode, message, props, null);
  }

  public ElasticsearchRelatedException(ErrorCode errorCode, String message, Map<String, Object> props, Throwable cause) {
    super(errorCode, message, props, cause);
  }

  public ElasticsearchRelatedException(IOException ex) {
    super(BpcErrorCode.ELASTICSEARCH_FAILED, ex.getMessage(), ex);
  }

  /**
   * ElasticsearchException is itself a RuntimeException, so overload resolution picks this
   * constructor for it; the result matches the RuntimeException variant.
   */
  public ElasticsearchRelatedException(ElasticsearchException ex) {
    super(BpcErrorCode.ELASTICSEARCH_FAILED, ex.getMessage(), ex);
  }

  public ElasticsearchRelatedException(RuntimeException ex) {
    super(BpcErrorCode.ELASTICSEARCH_FAILED, ex.getMessage(), ex);
  }
}
