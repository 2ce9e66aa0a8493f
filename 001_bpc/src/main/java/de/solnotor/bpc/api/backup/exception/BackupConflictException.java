/*
 * Signals a conflict during a backup operation and carries an ErrorCode through SystemException;
 * every constructor passes its arguments unchanged to the matching SystemException constructor,
 * optionally with a parameter map, a cause, or both.
 */
package de.solnotor.bpc.api.backup.exception;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

public class BackupConflictException extends SystemException{
	public BackupConflictException(ErrorCode errorCode, String message) {
		super( errorCode, message);
		
	}

	/**
	 * The parameter map is passed to SystemException along with the message.
	 */
	public BackupConflictException(ErrorCode errorCode, String message, Map<String, Object> parameters) {
		super( errorCode, message,parameters);
		
	}

	public BackupConflictException(ErrorCode errorCode, Throwable cause) {
		super( errorCode, cause);
		
	}

	public BackupConflictException(ErrorCode errorCode, String message, Throwable cause) {
		super( errorCode, message, cause);
	}

	public BackupConflictException(ErrorCode errorCode, String message, Map<String, Object> parameters, Throwable cause) {
		super( errorCode, message,parameters, cause);
		
	}
}
