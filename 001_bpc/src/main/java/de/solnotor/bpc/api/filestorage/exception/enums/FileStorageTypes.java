/*
 * Lists storage back ends as constants, each paired with a fixed display text that its getter
 * returns unchanged.
 */
package de.solnotor.bpc.api.filestorage.exception.enums;

public enum FileStorageTypes {
	AWS_S3("AWS S3"),
	AZURE_BLOB_STORAGE("Azure Blob Storage"),
	GOOGLE_GLOUD_STORAGE("Google Cloud Storage"),
	UNKNOWN("Unknown");
	
	private final String displayName;
	
	FileStorageTypes(String displayName) {
        this.displayName = displayName;
    }
	
	public String getDisplayName() {
		return displayName;
	}
}
