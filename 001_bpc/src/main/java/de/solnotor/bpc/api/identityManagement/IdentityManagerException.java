/*
 * Gives identity management failures their own exception type, where every constructor only
 * forwards its error code and any message, property map or cause to the matching SystemException
 * constructor.
 */
package de.solnotor.bpc.api.identityManagement;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

public class IdentityManagerException extends SystemException {

    public IdentityManagerException(ErrorCode errorCode, String msg) {
        super(errorCode, msg);
    }

    /**
     * Hands the property map straight to the parent, so how its entries are stored or shown is
     * decided there.
     */
    public IdentityManagerException(ErrorCode errorCode, String msg, Map<String,Object> props) {
        super(errorCode, msg, props);
    }
    
    public IdentityManagerException(ErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }
       
	public IdentityManagerException(ErrorCode errorCode, String msg, Throwable cause) {
		super(errorCode, msg, cause);
	}
	
    public IdentityManagerException(ErrorCode errorCode, String msg, Map<String,Object> props, Throwable cause) {
        super(errorCode, msg, props, cause);
    }
}
