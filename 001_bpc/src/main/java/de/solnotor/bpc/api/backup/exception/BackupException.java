package de.solnotor.bpc.api.backup.exception;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * <p>
 * Supposed to be thrown, if something went wrong during an operation concerning backups.
 * The BPC error code is provided via the {@link BackupException#getErrorCode()}.
 * </p>
 * 
 * @see SystemException
 */
public class BackupException extends SystemException {
	
	/**
	 * Base type of the backup not-found exceptions in this package. Every constructor only
	 * forwards to SystemException.
	 */
	public BackupException(ErrorCode errorCode, String message) {
		super( errorCode, message);
	}

	/**
	 * Subclasses put ${name} placeholders in message and pair each with a same-named key in
	 * parameters.
	 */
	public BackupException(ErrorCode errorCode, String message, Map<String, Object> parameters) {
		super( errorCode, message,parameters);
	}

	public BackupException(ErrorCode errorCode, Throwable cause) {
		super( errorCode, cause);
	}
	
	public BackupException(ErrorCode errorCode, String message, Throwable cause) {
		super( errorCode, message, cause);
	}

	public BackupException(ErrorCode errorCode, String message, Map<String, Object> parameters, Throwable cause) {
		super( errorCode, message,parameters, cause);
	}
}
