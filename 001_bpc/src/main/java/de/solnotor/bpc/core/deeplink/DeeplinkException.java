package de.solnotor.bpc.core.deeplink;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

/**
 * Error raised when a deeplink URL cannot be built; it passes an ErrorCode and message to
 * SystemException.
 */
public class DeeplinkException extends SystemException {

	public DeeplinkException(ErrorCode errorCode, String message) {
		super(errorCode, message);
	}
}
