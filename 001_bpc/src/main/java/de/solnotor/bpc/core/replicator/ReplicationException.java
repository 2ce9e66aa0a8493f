/*
 * General replication error. Its five constructors hand the error code, message, placeholder
 * properties and cause unchanged to SystemException. ReplicationDisabledException builds on it and
 * fixes the code and the message.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

public class ReplicationException extends SystemException {

	public ReplicationException(final ErrorCode errorCode, final String message) {
		super(errorCode, message);
	}

	public ReplicationException(final ErrorCode errorCode, final String message, final Map<String, Object> props) {
		super(errorCode, message, props);
	}

	public ReplicationException(final ErrorCode errorCode, final Throwable cause) {
		super(errorCode, cause);
	}

	public ReplicationException(final ErrorCode errorCode, final String message, final Throwable cause) {
		super(errorCode, message, cause);
	}

	/**
	 * This is the fullest form: a templated message with its values plus the underlying cause.
	 */
	public ReplicationException(final ErrorCode errorCode, final String message, final Map<String, Object> props, final Throwable cause) {
		super(errorCode, message, props, cause);
	}

}
