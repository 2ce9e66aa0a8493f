/*
 * Signals that building a REST client failed, carrying the error code RS_WS_CLIENT_INIT_FAILED, a
 * fixed message and the underlying cause.
 */
package de.solnotor.bpc.core.utils;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.core.exception.CoreErrorCode;

public class RestWebServiceClientInitException extends SystemException {

    public RestWebServiceClientInitException(final Exception ex) {
        super(CoreErrorCode.RS_WS_CLIENT_INIT_FAILED, "Failed to initialize the rest web service client.", ex);
    }

}
