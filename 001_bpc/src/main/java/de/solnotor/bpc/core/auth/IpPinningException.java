/*
 * Signals a failed IP pinning check with a fixed core error code and message.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.core.exception.CoreErrorCode;

public class IpPinningException extends SystemException {

    public IpPinningException() {
        super(CoreErrorCode.AUTHENTICATION_IP_PINNING_CHECK_FAILED, "IP pinning failure");
    }
}
