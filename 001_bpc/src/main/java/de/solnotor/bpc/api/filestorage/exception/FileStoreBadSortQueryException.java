package de.solnotor.bpc.api.filestorage.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

/**
 * Exception to be thrown when the given sort query is not valid.
 *
 */
public class FileStoreBadSortQueryException extends SystemException {

	public FileStoreBadSortQueryException(Exception ex) {
		// ex must not be null; only its message is kept, and the exception itself is not attached
		// as a cause.
		super(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, "An invalid Sort-Query has been specified: ${exception}",
				MapUtil.mapOf("exception", ex.getMessage()));
	}
}
