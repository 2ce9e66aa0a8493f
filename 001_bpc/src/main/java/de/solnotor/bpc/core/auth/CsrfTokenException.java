package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.core.exception.CoreErrorCode;

/**
 * Exception when the CSRF token check fails.
 *
 */
public class CsrfTokenException extends SystemException {

    /**
     * Carries a fixed error code and message, with no cause or detail.
     */
    public CsrfTokenException() {
        super(CoreErrorCode.AUTHENTICATION_CSRF_TOKEN_CHECK_FAILED, "CSRF token failure");
    }

}
