package de.solnotor.bpc.api.filestorage;

import java.time.ZonedDateTime;

/**
 * This class represents information about a file located in object storage,
 * such as AWS S3, Azure Blob Storage, or Google Cloud Storage.
 */
public record ObjectStorageFileInformation(
        long size,
        String contentType,
        String crc32,
        ZonedDateTime creationDate,
        ZonedDateTime lastModified) {
}
