/*
 * Wraps Elasticsearch failures as system exceptions. Two constructors take an explicit error code,
 * message and placeholder properties, while three wrap a caught exception under
 * ELASTICSEARCH_FAILED and reuse its message.
 */
package de.solnotor.bpc.core.exception;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.ElasticsearchException;

/**
 * A custom exception that is thrown for different Elasticsearch related exceptions
 */
public class ElasticsearchRelatedException extends SystemException {

  public ElasticsearchRelatedException(final ErrorCode errorCode, final String message, final Map<String, Object> props) {
    // The cause is passed as an explicit null so that the four-argument super constructor is used
    // without a cause.
    super(errorCode, message, props, null);
  }

  public ElasticsearchRelatedException(final ErrorCode errorCode, final String message, final Map<String, Object> props, final Throwable cause) {
    super(errorCode, message, props, cause);
  }

  public ElasticsearchRelatedException(final IOException ex) {
    // No property map is passed, so the wrapped exception's own message text is kept, along with
    // the exception itself as the cause.
    super(CoreErrorCode.ELASTICSEARCH_FAILED, ex.getMessage(), ex);
  }

  public ElasticsearchRelatedException(final ElasticsearchException ex) {
    super(CoreErrorCode.ELASTICSEARCH_FAILED, ex.getMessage(), ex);
  }

  public ElasticsearchRelatedException(final RuntimeException ex) {
    super(CoreErrorCode.ELASTICSEARCH_FAILED, ex.getMessage(), ex);
  }
}
