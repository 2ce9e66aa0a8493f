/*
 * Error raised by replication jobs. The mapping updater uses the cause-carrying form to wrap IO,
 * SQL and OpenSearch failures. The already-started and not-found errors extend this class with
 * their own fixed codes and messages.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

public class ReplicationJobException extends SystemException {

	public ReplicationJobException(final ErrorCode errorCode, final String message) {
		super(errorCode, message);
	}

	public ReplicationJobException(final ErrorCode errorCode, final String message, final Map<String, Object> props) {
		super(errorCode, message, props);
	}

	public ReplicationJobException(final ErrorCode errorCode, final Throwable cause) {
		super(errorCode, cause);
	}

	public ReplicationJobException(final ErrorCode errorCode, final String message, final Throwable cause) {
		super(errorCode, message, cause);
	}

	/**
	 * The props map fills ${...} placeholders in the message, for example ${index} from the index
	 * name.
	 */
	public ReplicationJobException(final ErrorCode errorCode, final String message, final Map<String, Object> props, final Throwable cause) {
		super(errorCode, message, props, cause);
	}

}
