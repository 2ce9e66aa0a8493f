/*
 * Error type for reindex actions. Each constructor hands its error code, message, property map and
 * cause unchanged to SystemException, so callers can pick any of five combinations.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

public class ReindexActionException extends SystemException {

	public ReindexActionException(final ErrorCode errorCode, final String message) {
		super(errorCode, message);
	}

	/**
	 * In this package, the property map supplies the values for ${...} placeholders in the
	 * message.
	 */
	public ReindexActionException(final ErrorCode errorCode, final String message, final Map<String, Object> props) {
		super(errorCode, message, props);
	}

	public ReindexActionException(final ErrorCode errorCode, final Throwable cause) {
		super(errorCode, cause);
	}

	public ReindexActionException(final ErrorCode errorCode, final String message, final Throwable cause) {
		super(errorCode, message, cause);
	}

	public ReindexActionException(final ErrorCode errorCode, final String message, final Map<String, Object> props, final Throwable cause) {
		super(errorCode, message, props, cause);
	}

}
