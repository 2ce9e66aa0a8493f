/*
 * Signals, with error code FILE_STORAGE_BAD_REQUEST, that neither the request nor the file storage
 * connection supplied a bucket.
 */
package de.solnotor.bpc.api.filestorage.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.BpcErrorCode;

public class FileStoreNoBucketSpecifiedException extends SystemException {

	public FileStoreNoBucketSpecifiedException() {
		super(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, "No bucket has been specified and the file storage connection has no default bucket");
	}
}
