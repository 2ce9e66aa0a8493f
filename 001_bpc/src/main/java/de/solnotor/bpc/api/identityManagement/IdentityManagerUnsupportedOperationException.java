package de.solnotor.bpc.api.identityManagement;

import de.solnotor.bpc.api.exception.BpcErrorCode;

/**
 * Exception indicating an unsupported operation, i.e. the operation is not
 * available in some (or any) implementation of
 * {@link de.solnotor.bpc.api.identityManagement.IdentityManager}
 */
public class IdentityManagerUnsupportedOperationException extends IdentityManagerException {

    /**
     * Both constructors fix the error code to IM_UNSUPPORTED_OPERATION, so callers can tell this
     * case apart from other IdentityManagerException errors by code.
     */
    public IdentityManagerUnsupportedOperationException(String message) {
        super(BpcErrorCode.IM_UNSUPPORTED_OPERATION, message);
    }

    public IdentityManagerUnsupportedOperationException(String message, Throwable cause) {
        super(BpcErrorCode.IM_UNSUPPORTED_OPERATION, message, cause);
    }
}
