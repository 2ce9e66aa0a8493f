package de.solnotor.bpc.api.filestorage.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

/**
 * Exception thrown when rights to an item are not sufficient.
 *
 */
public class FileStoreItemRightsException extends SystemException {

	/**
	 * Constructor which is immediately setting the message with the passed values.
	 *
	 * @param itemId ID of file store item for which access rights are not
	 *               sufficient.
	 */
	public FileStoreItemRightsException(String itemId) {
		// No cause is attached; the exception carries only the item id, under the key matching the
		// ${itemId} placeholder.
		super(BpcErrorCode.FILE_STORAGE_ACCESS_RIGHTS_NOT_SUFFICIENT,
				"Insufficient access rights to access file store item '${itemId}'.",
				MapUtil.mapOf("itemId", itemId));
	}
}
