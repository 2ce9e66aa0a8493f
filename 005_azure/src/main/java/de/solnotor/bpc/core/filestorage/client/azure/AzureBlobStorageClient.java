/*
 * Adapts Azure Blob Storage to the ObjectStorageClient contract, treating a bucket as a blob
 * container and a file key as a blob name. The constructor builds one service client from a
 * shared-key credential and a batch client derived from it, and these two are the only state the
 * instance keeps. Operations resolve container and blob clients from the service client on each
 * call. Azure SDK failures are mostly rewrapped as FileStoreConnectionException tagged with the
 * operation, while missing blobs and taken keys map to not-found and key-exists exceptions. Bulk
 * deletion returns the keys it could not delete instead of throwing.
 */
package de.solnotor.bpc.core.filestorage.client.azure;

import com.azure.core.exception.ResourceNotFoundException;
import com.azure.core.http.rest.PagedIterable;
import com.azure.core.http.rest.Response;
import com.azure.core.util.Context;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.batch.BlobBatch;
import com.azure.storage.blob.batch.BlobBatchClient;
import com.azure.storage.blob.batch.BlobBatchClientBuilder;
import com.azure.storage.blob.models.BlobContainerItem;
import com.azure.storage.blob.models.BlobErrorCode;
import com.azure.storage.blob.models.BlobHttpHeaders;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.BlobItemProperties;
import com.azure.storage.blob.models.BlobProperties;
import com.azure.storage.blob.models.BlobRequestConditions;
import com.azure.storage.blob.models.BlobStorageException;
import com.azure.storage.blob.models.ListBlobsOptions;
import com.azure.storage.blob.options.BlobUploadFromFileOptions;
import com.azure.storage.blob.sas.BlobSasPermission;
import com.azure.storage.blob.sas.BlobServiceSasSignatureValues;
import com.azure.storage.blob.specialized.BlobInputStream;
import com.azure.storage.common.StorageSharedKeyCredential;

import de.solnotor.bpc.api.filestorage.FileStoreItem;
import de.solnotor.bpc.api.filestorage.ObjectStorageFileInformation;
import de.solnotor.bpc.api.filestorage.ObjectStorageFileListingItem;
import de.solnotor.bpc.api.filestorage.ObjectStoreReference;
import de.solnotor.bpc.api.filestorage.clients.ClosableObjectStorageClient;
import de.solnotor.bpc.api.filestorage.clients.ObjectStorageClient;
import de.solnotor.bpc.api.filestorage.clients.ObjectStorageFileStream;
import de.solnotor.bpc.api.filestorage.exception.FileStoreConnectionException;
import de.solnotor.bpc.api.filestorage.exception.FileStoreFileKeyExistsException;
import de.solnotor.bpc.api.filestorage.exception.FileStoreItemNotFoundException;
import de.solnotor.bpc.api.filestorage.exception.enums.FileStorageOperation;
import de.solnotor.bpc.api.filestorage.exception.enums.FileStorageTypes;
import de.solnotor.bpc.api.multipart.UploadedFile;

import java.io.IOException;
import java.net.URL;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AzureBlobStorageClient implements ClosableObjectStorageClient {

    private static final Logger LOGGER = LogManager.getLogger(AzureBlobStorageClient.class);
    /**
     * Chunk size for deleteFiles, so each submitted batch holds at most this many delete
     * subrequests; 600 keys become batches of 256, 256 and 88.
     */
    private static final int MAX_BLOBS_PER_BATCH_REQUEST = 256;

    private final BlobServiceClient blobServiceClient;
    private final BlobBatchClient blobBatchClient;


    /**
     * Any failure while building the credential or either client is rewrapped with
     * ESTABLISH_CONNECTION, so callers see one exception type from construction.
     */
    public AzureBlobStorageClient(String endpointUrl, String accountName, String accountKey) throws FileStoreConnectionException {
        try {
            StorageSharedKeyCredential credential = new StorageSharedKeyCredential(accountName, accountKey);
            blobServiceClient = new BlobServiceClientBuilder()
                    .endpoint(endpointUrl)
                    .credential(credential)
                    .buildClient();
            // Derived from the service client, so batch requests go to the same endpoint with the
            // same credential.
            blobBatchClient = new BlobBatchClientBuilder(blobServiceClient).buildClient();
        } catch (Exception e) {
            throw new FileStoreConnectionException(e, FileStorageTypes.AZURE_BLOB_STORAGE, FileStorageOperation.ESTABLISH_CONNECTION);
        }
    }

    @Override
    public List<String> listBuckets() throws FileStoreConnectionException {
        LOGGER.info("Listing buckets");

        // Pages are fetched while the stream below is consumed, so service errors during the
        // listing surface inside the try.
        PagedIterable<BlobContainerItem> containers = blobServiceClient.listBlobContainers();
        try {
            return containers.stream()
                    .map(BlobContainerItem::getName)
                    .toList();
        }
        catch (Exception e) {
            throw new FileStoreConnectionException(e, FileStorageTypes.AZURE_BLOB_STORAGE, FileStorageOperation.LIST_BUCKETS);
        }
    }

    @Override
    public List<String> listBucketFiles(String bucket, String startAfterKey, int limit) throws FileStoreConnectionException {
        // Delegates to the detailed listing and keeps only the keys, so the same skipping and
        // limit rules apply.
        return listBucketFilesWithInformation(bucket, startAfterKey, limit).stream()
                .map(ObjectStorageFileListingItem::key)
                .toList();
    }

    @Override
    public List<ObjectStorageFileListingItem> listBucketFilesWithInformation(String bucket, String startAfterKey, int limit) throws FileStoreConnectionException {
        LOGGER.info("Listing files of bucket '{}' with information", bucket);

        try {
            BlobContainerClient containerClient = blobServiceClient.getBlobContainerClient(bucket);
            // The listing starts at startAfterKey itself, which is why the loop drops an exact
            // match. limit only sets the page size; the loop enforces the total across pages.
            ListBlobsOptions options = new ListBlobsOptions()
                    .setStartFrom(startAfterKey)
                    .setMaxResultsPerPage(limit);

            PagedIterable<BlobItem> blobs = containerClient.listBlobs(options, null);

            List<ObjectStorageFileListingItem> fileItems = new ArrayList<>();
            // Example with startAfterKey "b", blobs "b", "c/", "c/d", "e", "f" and limit 2: "b"
            // and "c/" are skipped, "c/d" and "e" are collected, and the loop breaks before "f".
            for (BlobItem blobItem : blobs) {
                // Skip the startAfterKey item itself
                if (blobItem.getName().equals(startAfterKey))
                    continue;
                // Skip if this is a virtual folder (ends with /)
                if (blobItem.getName().endsWith("/"))
                    continue;

                BlobItemProperties properties = blobItem.getProperties();
                // A missing content length is reported as size 0, and missing timestamps stay null
                // rather than failing the listing.
                long size = properties.getContentLength() != null ? properties.getContentLength() : 0L;
                ZonedDateTime createdAt = properties.getCreationTime() != null 
                        ? properties.getCreationTime().toZonedDateTime() 
                        : null;
                ZonedDateTime updatedAt = properties.getLastModified() != null 
                        ? properties.getLastModified().toZonedDateTime() 
                        : null;

                ObjectStorageFileInformation info = new ObjectStorageFileInformation(
                        size,
                        properties.getContentType(),
                        null, // Etag
                        createdAt,
                        updatedAt
                );
                fileItems.add(new ObjectStorageFileListingItem(blobItem.getName(), info));
                // The check runs only after an item is added, so skipped entries never count
                // towards the limit.
                if (fileItems.size() >= limit)
                    break;
            }
            return fileItems;
        } catch (Exception e) {
            throw new FileStoreConnectionException(e, FileStorageTypes.AZURE_BLOB_STORAGE, FileStorageOperation.LIST_BUCKET_FILES);
        }
    }

    /**
     * Builds a read-only service SAS for the blob, signed locally with the account key, so the
     * blob's existence is not checked here. The content type and disposition are embedded in the
     * token, so downloads through the URL return these headers.
     */
    @Override
    public URL getPresignedDownloadURL(FileStoreItem storeItem, boolean isInline, int urlValidityMinutes) throws FileStoreConnectionException {
        LOGGER.info("getPresignedDownloadURL storeItem={}, urlValidityMinutes={}", 
                storeItem, urlValidityMinutes);

        ObjectStoreReference objectStoreReference = storeItem.getObjectStoreReference();
        BlobContainerClient blobContainerClient = blobServiceClient.getBlobContainerClient(objectStoreReference.bucket());
        BlobClient blobClient = blobContainerClient.getBlobClient(objectStoreReference.fileKey());

        BlobSasPermission permissions = new BlobSasPermission().setReadPermission(true);
        // With urlValidityMinutes 15, the URL is valid from one minute before now until 15 minutes
        // after now, a 16-minute window.
        OffsetDateTime expiryTime = OffsetDateTime.now().plusMinutes(urlValidityMinutes);
        String contentDispositionHeader = ObjectStorageClient.getContentDispositionHeader(storeItem.getFilename(), isInline);
        BlobServiceSasSignatureValues values = new BlobServiceSasSignatureValues(expiryTime, permissions)
                .setStartTime(OffsetDateTime.now().minusMinutes(1))
                .setContentType(storeItem.getContentType())
                .setContentDisposition(contentDispositionHeader);
        String sasToken = blobClient.generateSas(values);

        String sasUrl = blobClient.getBlobUrl() + "?" + sasToken;
        // Only the URL parsing is wrapped; a malformed result is reported as GET_PRESIGNED_URL.
        try {
            return new URL(sasUrl);
        } catch (Exception e) {
            throw new FileStoreConnectionException(e, FileStorageTypes.AZURE_BLOB_STORAGE, FileStorageOperation.GET_PRESIGNED_URL);
        }
    }

    /**
     * Returns an open stream plus its length from the blob properties; the stream is not closed
     * here, so the caller owns it. A missing blob can surface as ResourceNotFoundException or as a
     * BlobStorageException with a not-found code. Both, and a missing container, become
     * FileStoreItemNotFoundException, and other failures become connection exceptions.
     */
    @Override
    public ObjectStorageFileStream getFileAsStream(FileStoreItem storeItem) throws FileStoreConnectionException, FileStoreItemNotFoundException {
        LOGGER.info("getFileAsStream storeItem={}", storeItem);

        ObjectStoreReference objectStoreReference = storeItem.getObjectStoreReference();
        BlobContainerClient blobContainerClient = blobServiceClient.getBlobContainerClient(objectStoreReference.bucket());
        BlobClient blobClient = blobContainerClient.getBlobClient(objectStoreReference.fileKey());


        try {
            BlobInputStream fileStream = blobClient.openInputStream();
            long streamLength = fileStream.getProperties().getBlobSize();
            return new ObjectStorageFileStream(fileStream, streamLength);
        } catch (ResourceNotFoundException rnfe) {
            throw new FileStoreItemNotFoundException(objectStoreReference.bucket(), objectStoreReference.fileKey());
        } catch (BlobStorageException bse) {
            if (BlobErrorCode.BLOB_NOT_FOUND.equals(bse.getErrorCode())
                    || BlobErrorCode.CONTAINER_NOT_FOUND.equals(bse.getErrorCode())) {
                throw new FileStoreItemNotFoundException(objectStoreReference.bucket(), objectStoreReference.fileKey());
            }
            throw new FileStoreConnectionException(bse, FileStorageTypes.AZURE_BLOB_STORAGE, FileStorageOperation.GET_FILE_STREAM);
        } catch (Exception e) {
            throw new FileStoreConnectionException(e, FileStorageTypes.AZURE_BLOB_STORAGE, FileStorageOperation.GET_FILE_STREAM);
        }
    }

    /**
     * Unlike getFileAsStream, a missing blob yields null instead of an exception. exists() and
     * getProperties() are two separate requests, so a blob deleted in between fails the second
     * one, which is then reported as a connection exception.
     */
    @Override
    public ObjectStorageFileInformation getFileInformation(String bucket, String fileKey) throws FileStoreConnectionException {
        LOGGER.info("getFileInformation bucket={}, fileKey={}", bucket, fileKey);

        try {
            BlobContainerClient blobContainerClient = blobServiceClient.getBlobContainerClient(bucket);
            BlobClient blobClient = blobContainerClient.getBlobClient(fileKey);

            if (!blobClient.exists()) {
                return null;
            }

            BlobProperties blobProperties = blobClient.getProperties();

            long size = blobProperties.getBlobSize();
            ZonedDateTime createdAt = blobProperties.getCreationTime().toZonedDateTime();
            ZonedDateTime updatedAt = blobProperties.getLastModified().toZonedDateTime();

            return new ObjectStorageFileInformation(
                    size,
                    blobProperties.getContentType(),
                    null, // Etag
                    createdAt,
                    updatedAt
            );
        } catch (Exception e) {
            throw new FileStoreConnectionException(e, FileStorageTypes.AZURE_BLOB_STORAGE, FileStorageOperation.GET_FILE_INFORMATION);
        }
    }

    /**
     * No request conditions are sent, so an existing blob with the same key is replaced.
     */
    @Override
    public void uploadFile(UploadedFile file, String bucket, String fileKey, String contentType) throws FileStoreConnectionException {
        LOGGER.info("uploadFile file=..., bucket={}, fileKey={}, contentType={}", bucket, fileKey, contentType);

        try {
            uploadFromFile(file, bucket, fileKey, contentType, null);
        } catch (Exception e) {
            throw new FileStoreConnectionException(e, FileStorageTypes.AZURE_BLOB_STORAGE, FileStorageOperation.UPLOAD_FILE);
        }
    }

    @Override
    public void uploadNewFile(UploadedFile file, String bucket, String fileKey, String contentType) throws FileStoreFileKeyExistsException, FileStoreConnectionException {
        LOGGER.info("uploadNewFile file=..., bucket={}, fileKey={}, contentType={}", bucket, fileKey, contentType);

        try {
            // If-None-Match "*" makes the service reject the write when any blob already exists at
            // the key. The rejection can arrive as BlobAlreadyExists or as status 412, and both
            // map to FileStoreFileKeyExistsException.
            BlobRequestConditions requestConditions = new BlobRequestConditions()
                    .setIfNoneMatch("*");

            uploadFromFile(file, bucket, fileKey, contentType, requestConditions);
        } catch (BlobStorageException e) {
            if (BlobErrorCode.BLOB_ALREADY_EXISTS.equals(e.getErrorCode()) || e.getStatusCode() == 412) {
                throw FileStoreFileKeyExistsException.forCloudFile(bucket, fileKey);
            }
            throw new FileStoreConnectionException(e, FileStorageTypes.AZURE_BLOB_STORAGE, FileStorageOperation.UPLOAD_FILE);
        } catch (Exception e) {
            throw new FileStoreConnectionException(e, FileStorageTypes.AZURE_BLOB_STORAGE, FileStorageOperation.UPLOAD_FILE);
        }
    }

    /**
     * Shared upload path that reads the multipart upload's temporary file from disk by path and
     * stores contentType as the blob's Content-Type header. requestConditions may be null for an
     * unconditional write. IOException and SDK exceptions propagate so that each caller can map
     * them.
     */
    private void uploadFromFile(UploadedFile file, String bucket, String fileKey, String contentType,
                                BlobRequestConditions requestConditions) throws IOException {
        BlobContainerClient blobContainerClient = blobServiceClient.getBlobContainerClient(bucket);
        BlobClient blobClient = blobContainerClient.getBlobClient(fileKey);
        BlobHttpHeaders headers = new BlobHttpHeaders().setContentType(contentType);

        BlobUploadFromFileOptions options = new BlobUploadFromFileOptions(
                file.getTemporaryContentFile().toPath().toString())
                .setHeaders(headers)
                .setRequestConditions(requestConditions);

        // The null timeout and context arguments leave the SDK defaults in effect.
        blobClient.uploadFromFileWithResponse(options, null, null);
    }

    @Override
    public void deleteFile(String bucket, String fileKey) throws FileStoreConnectionException {
        LOGGER.info("deleteFile bucket={}, fileKey={}", bucket, fileKey);

        try {
            BlobContainerClient blobContainerClient = blobServiceClient.getBlobContainerClient(bucket);
            BlobClient blobClient = blobContainerClient.getBlobClient(fileKey);

            // A missing blob is not an error here; whether anything was deleted is ignored.
            blobClient.deleteIfExists();
        } catch (Exception e) {
            throw new FileStoreConnectionException(e, FileStorageTypes.AZURE_BLOB_STORAGE, FileStorageOperation.DELETE_FILE);
        }
    }

    /**
     * Deletes keys in batches and returns the keys that could not be deleted, in first-seen order;
     * an empty collection means every key is now gone. Service failures never escape. A failed
     * subrequest marks only its key, while a failure of the whole chunk marks every key in that
     * chunk.
     */
    @Override
    public Set<String> deleteFiles(String bucket, Collection<String> fileKeys) {
        LOGGER.info("deleteFiles bucket={}, count={}", bucket, fileKeys.size());

        // Duplicates are removed in first-seen order, so each key gets one subrequest and one
        // entry in the responses map; ["a","b","a"] becomes ["a","b"].
        List<String> uniqueKeys = new ArrayList<>(new LinkedHashSet<>(fileKeys));
        Set<String> failedKeys = new LinkedHashSet<>();

        for (int start = 0; start < uniqueKeys.size(); start += MAX_BLOBS_PER_BATCH_REQUEST) {
            List<String> chunk = uniqueKeys.subList(start, Math.min(start + MAX_BLOBS_PER_BATCH_REQUEST, uniqueKeys.size()));

            try {
                BlobContainerClient blobContainerClient = blobServiceClient.getBlobContainerClient(bucket);
                BlobBatch batch = blobBatchClient.getBlobBatch();
                Map<String, Response<Void>> responses = new LinkedHashMap<>();

                for (String fileKey : chunk) {
                    BlobClient blobClient = blobContainerClient.getBlobClient(fileKey);
                    // The returned Response is a placeholder that is filled only when the batch is
                    // submitted, so it is inspected after submitBatchWithResponse.
                    Response<Void> response = batch.deleteBlob(blobClient.getBlobUrl());
                    responses.put(fileKey, response);
                }

                // false keeps individual subrequest failures from throwing here; they appear when
                // each response is read. Failures of the batch request as a whole still throw and
                // reach the catch.
                blobBatchClient.submitBatchWithResponse(batch, false, null, Context.NONE);

                responses.forEach((fileKey, response) -> {
                    if (!isDeletedOrMissing(bucket, fileKey, response)) {
                        failedKeys.add(fileKey);
                    }
                });
            } catch (Exception e) {
                LOGGER.warn("Failed to delete {} files in container '{}'", chunk.size(), bucket, e);
                // The exact outcome of the chunk is unknown here, so all of its keys are reported
                // as failed.
                failedKeys.addAll(chunk);
            }
        }

        return failedKeys;
    }

    /**
     * Reading the status code rethrows the subrequest's own failure. Success and BlobNotFound both
     * count as done, matching deleteIfExists in deleteFile. Other BlobStorageExceptions are logged
     * and count as failed. Any other exception type escapes the forEach into the chunk's catch and
     * marks the whole chunk as failed.
     */
    private static boolean isDeletedOrMissing(String bucket, String fileKey, Response<Void> response) {
        try {
            response.getStatusCode();
            return true;
        } catch (BlobStorageException e) {
            if (BlobErrorCode.BLOB_NOT_FOUND.equals(e.getErrorCode())) {
                return true;
            }

            LOGGER.warn("Failed to delete file '{}' in container '{}': {}", fileKey, bucket, e.getErrorCode(), e);
            return false;
        }
    }

    @Override
    public FileStorageTypes getStorageType() {
        return FileStorageTypes.AZURE_BLOB_STORAGE;
    }

    /**
     * Empty because the instance holds nothing it releases itself, so pooled clients can be closed
     * any number of times without effect.
     */
    @Override
    public void close() {
    }
}
