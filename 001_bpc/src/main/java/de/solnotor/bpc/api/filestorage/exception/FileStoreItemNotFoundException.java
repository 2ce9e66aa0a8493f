package de.solnotor.bpc.api.filestorage.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

/**
 * Exception thrown when the searched file store item is not found in the index.
 *
 */
public class FileStoreItemNotFoundException extends SystemException {

	/**
	 * Constructor which is immediately setting the message with the passed values.
	 *
	 * @param itemId ID of missing file store item.
	 */
	public FileStoreItemNotFoundException(String itemId) {
		// The map key "itemId" has to match the ${itemId} placeholder in the message text so the
		// id can be filled in.
		super(BpcErrorCode.FILE_STORAGE_ITEM_NOT_FOUND, "Did not find the file store item '${itemId}' in the index.",
				MapUtil.mapOf("itemId", itemId));
	}

	public FileStoreItemNotFoundException(String bucket, String fileKey) {
		super(BpcErrorCode.FILE_STORAGE_ITEM_NOT_FOUND, "Did not find the file '${fileKey}' in the bucket '${bucket}'.",
				MapUtil.mapOf("bucket", bucket, "fileKey", fileKey));
	}
}
