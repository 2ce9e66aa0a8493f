package de.solnotor.bpc.api.filestorage.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

/**
 * Exception thrown when trying to add a file store item which is already present in the index.
 *
 */
public class FileStoreItemExistsException extends SystemException {

	/**
	 * Constructor which is immediately setting the message with the passed values.
	 *
	 * @param itemId ID of file store item which is already present in the index.
	 */
	public FileStoreItemExistsException(String itemId) {
		// The map key "itemId" must match the ${itemId} placeholder in the text so the id can be
		// filled in.
		super(BpcErrorCode.FILE_STORAGE_ITEM_EXISTS_ALREADY, "The file store item '${itemId}' already exists in the index.",
				MapUtil.mapOf("itemId", itemId));
	}
}
