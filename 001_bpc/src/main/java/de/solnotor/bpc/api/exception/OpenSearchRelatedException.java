/*
 * Wraps OpenSearch failures in a SystemException; the cause-only constructors tag them
 * BpcErrorCode.OPENSEARCH_FAILED and reuse the cause's message.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.io.IOException;
import java.util.Map;

import org.opensearch.OpenSearchException;

public class OpenSearchRelatedException extends SystemException {

    /**
     * Passes an explicit null cause.
     */
    public OpenSearchRelatedException(ErrorCode errorCode, String message, Map<String, Object> props) {
        super(errorCode, message, props, null);
    }

    public OpenSearchRelatedException(ErrorCode errorCode, String message, Map<String, Object> props, Throwable cause) {
        super(errorCode, message, props, cause);
    }

    /**
     * The overload is chosen by the argument's static type; a null reference here throws
     * NullPointerException from getMessage.
     */
    public OpenSearchRelatedException(IOException ex) {
        super(BpcErrorCode.OPENSEARCH_FAILED, ex.getMessage(), ex);
    }

    public OpenSearchRelatedException(OpenSearchException ex) {
        super(BpcErrorCode.OPENSEARCH_FAILED, ex.getMessage(), ex);
    }

    public OpenSearchRelatedException(RuntimeException ex) {
        super(BpcErrorCode.OPENSEARCH_FAILED, ex.getMessage(), ex);
    }

    /**
     * Catch-all for causes not typed more narrowly; the message may be null.
     */
    public OpenSearchRelatedException(Throwable t) {
        super(BpcErrorCode.OPENSEARCH_FAILED, t.getMessage(), t);
    }

}
