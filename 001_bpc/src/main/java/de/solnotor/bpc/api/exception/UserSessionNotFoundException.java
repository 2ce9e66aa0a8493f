package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

/**
 * Thrown, if a user session cannot be found by its user session ID.
 *
 */
public class UserSessionNotFoundException extends SystemException {
    /**
     * Creates an instance of the UserSessionNotFoundException.
     *
     * @param nonHijackableSessionId The session ID, which cannot be found
     */
    public UserSessionNotFoundException(String nonHijackableSessionId) {
        // The ID is exposed to message formatting under the key sessionId, not under the
        // parameter's own name.
        super(BpcErrorCode.AUTHENTICATION_USER_SESSION_NOT_FOUND, "The user session could not be found.", MapUtil.mapOf("sessionId", nonHijackableSessionId));
    }
}
