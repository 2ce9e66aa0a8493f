/*
 * Exception type for lookup-join failures, declared for example by refreshAllLookupJoins and
 * refreshLookupJoinsOfLogService. Each constructor passes its error code and any message, property
 * map and cause unchanged to the matching SystemException constructor.
 */
package de.solnotor.bpc.core.lookupjoins;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

public class LookupJoinsException extends SystemException {

	public LookupJoinsException(ErrorCode errorCode) {
		super(errorCode);
	}

	public LookupJoinsException(ErrorCode errorCode, String message) {
		super(errorCode, message);
	}

	public LookupJoinsException(ErrorCode errorCode, String message, Map<String, Object> props) {
		super(errorCode, message, props);
	}

	public LookupJoinsException(ErrorCode errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public LookupJoinsException(ErrorCode errorCode, String message, Throwable cause) {
		super(errorCode, message, cause);
	}

	public LookupJoinsException(ErrorCode errorCode, String message, Map<String, Object> props, Throwable cause) {
		super(errorCode, message, props, cause);
	}

}
