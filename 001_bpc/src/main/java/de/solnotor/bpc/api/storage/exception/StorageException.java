/*
 * Gives storage failures their own SystemException subtype, so callers can catch storage errors
 * separately, with constructors for a message map, a cause, or both.
 */
package de.solnotor.bpc.api.storage.exception;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * Base type for storage failures; all arguments go unchanged to SystemException.
 */
public class StorageException extends SystemException
{

    public StorageException( ErrorCode errorCode, String errorMessageText, Map<String, Object> errorMessageMap )
    {
        super( errorCode, errorMessageText, errorMessageMap );
    }

    /**
     * Use when wrapping an underlying throwable and no message map is needed.
     */
    public StorageException( ErrorCode errorCode, String errorMessageText, Throwable cause )
    {
        super( errorCode, errorMessageText, cause );
    }

    /**
     * Combines the message map and the cause.
     */
    public StorageException( ErrorCode errorCode, String errorMessageText, Map<String, Object> errorMessageMap, Throwable cause )
    {
        super( errorCode, errorMessageText, errorMessageMap, cause );
    }

}
