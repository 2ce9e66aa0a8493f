/*
 * Names each file storage action as a constant that carries a fixed phrase, set once through the
 * private constructor.
 */
package de.solnotor.bpc.api.filestorage.exception.enums;

public enum FileStorageOperation {
	ESTABLISH_CONNECTION("establishing connecting"),
	LIST_BUCKETS("listing buckets"),
	LIST_BUCKET_FILES("listing bucket files"),
	UPLOAD_FILE("uploading file"),
	DELETE_FILE("deleting file"),
	GET_PRESIGNED_URL("generating presigned URL"),
	GET_FILE_STREAM("get file stream"),
	GET_FILE_INFORMATION("retrieving file information");
	
	private final String displayName;
	
	FileStorageOperation(String displayName) {
        this.displayName = displayName;
    }
	
	/**
	 * Returns the phrase given at declaration, which cannot change because the field is final.
	 */
	public String getDisplayName() {
		return displayName;
	}
}
