/*
 * Signals a storage failure by handing an error code, message template and cause unchanged to
 * StorageException.
 */
package de.solnotor.bpc.api.storage.exception;

import de.solnotor.bpc.api.ErrorCode;

public class StorageGeneralException extends StorageException {

    public StorageGeneralException(ErrorCode errorCode, String template, Throwable th) {
        super(errorCode, template, th);
    }

}
