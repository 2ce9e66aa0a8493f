/*
 * Response pairing an upload's success flag with the resulting stored item.
 */
package de.solnotor.bpc.api.filestorage;

public record FileUploadedResponseDto(boolean success, FileStoreItem item) {
}
