/*
 * Gives identity manager failures their own exception type; each of the six constructors passes
 * its ErrorCode and any message, property map and cause straight to the matching SystemException
 * constructor, adding no state or logic of its own.
 */
package de.solnotor.bpc.api.identityManagement;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * A handler that catches SystemException also catches this type, since it adds nothing beyond its
 * parent.
 */
public class IdentityManagerException extends SystemException {
    public IdentityManagerException(ErrorCode errorCode) {
        super(errorCode);
    }

    public IdentityManagerException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public IdentityManagerException(ErrorCode errorCode, String message, Map<String, Object> props) {
        super(errorCode, message, props);
    }

    public IdentityManagerException(ErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public IdentityManagerException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    public IdentityManagerException(ErrorCode errorCode, String message, Map<String, Object> props, Throwable cause) {
        super(errorCode, message, props, cause);
    }
}
