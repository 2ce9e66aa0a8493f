/*
 * Immutable pair of an object key and its ObjectStorageFileInformation, forming one listing entry.
 */
package de.solnotor.bpc.api.filestorage;

public record ObjectStorageFileListingItem(
        String key,
        ObjectStorageFileInformation information
) {
}
