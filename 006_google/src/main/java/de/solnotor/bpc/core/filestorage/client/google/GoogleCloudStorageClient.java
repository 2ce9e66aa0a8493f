/*
 * Adapts Google Cloud Storage to the object-storage client interface used by the rest of the
 * program. The constructor builds a single Storage service from service-account JSON. Every other
 * method logs the call, works through that one shared field, and turns a StorageException into a
 * FileStoreConnectionException tagged with the failing operation. The key-only listing is built on
 * the listing with information, and both listings and single lookups map blob metadata through the
 * private static getFileInformation. close releases the shared Storage service, so it belongs
 * after the last call that uses it.
 */
package de.solnotor.bpc.core.filestorage.client.google;

import com.google.api.gax.paging.Page;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.BucketInfo;
import com.google.cloud.storage.HttpMethod;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageException;
import com.google.cloud.storage.StorageOptions;

import de.solnotor.bpc.api.filestorage.FileStoreItem;
import de.solnotor.bpc.api.filestorage.ObjectStorageFileInformation;
import de.solnotor.bpc.api.filestorage.ObjectStorageFileListingItem;
import de.solnotor.bpc.api.filestorage.ObjectStoreReference;
import de.solnotor.bpc.api.filestorage.clients.ClosableObjectStorageClient;
import de.solnotor.bpc.api.filestorage.clients.ObjectStorageClient;
import de.solnotor.bpc.api.filestorage.clients.ObjectStorageFileStream;
import de.solnotor.bpc.api.filestorage.exception.FileStoreConnectionCloseException;
import de.solnotor.bpc.api.filestorage.exception.FileStoreConnectionException;
import de.solnotor.bpc.api.filestorage.exception.FileStoreFileKeyExistsException;
import de.solnotor.bpc.api.filestorage.exception.FileStoreItemNotFoundException;
import de.solnotor.bpc.api.filestorage.exception.enums.FileStorageOperation;
import de.solnotor.bpc.api.filestorage.exception.enums.FileStorageTypes;
import de.solnotor.bpc.api.multipart.UploadedFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GoogleCloudStorageClient implements ClosableObjectStorageClient {

    private static final Logger LOGGER = LogManager.getLogger(GoogleCloudStorageClient.class);

    /**
     * Assigned only in the constructor; it is neither private nor final, so code in this package
     * can read or replace it.
     */
    Storage cloudStorage;

    /**
     * The service account JSON is read as UTF-8 bytes. A null string throws NullPointerException
     * before the try block, so it is not wrapped. Unparsable credentials fail here as
     * ESTABLISH_CONNECTION. An empty host keeps the library's default endpoint.
     */
    public GoogleCloudStorageClient(String projectId, String serviceAccountJson, String host) throws FileStoreConnectionException {
        InputStream inputStream = new ByteArrayInputStream(serviceAccountJson.getBytes(StandardCharsets.UTF_8));

        try {
            ServiceAccountCredentials credentials = ServiceAccountCredentials.fromStream(inputStream);

            StorageOptions.Builder builder = StorageOptions.newBuilder()
                    .setProjectId(projectId)
                    .setCredentials(credentials);
            // A null host is treated like an empty one, so the builder keeps its default endpoint
            // in both cases.
            if (host != null && !host.isEmpty()) {
                builder.setHost(host);
            }
            // The built Storage service is kept and used by every later call on this client.
            this.cloudStorage = builder.build().getService();

        } catch (IOException e) {
            throw new FileStoreConnectionException(e, FileStorageTypes.GOOGLE_GLOUD_STORAGE, FileStorageOperation.ESTABLISH_CONNECTION);
        }
    }

    @Override
    public List<String> listBuckets() throws FileStoreConnectionException {
        LOGGER.info("Listing buckets");

        try {
            // Unlike the file listing, streamAll walks every page, so all buckets of the project
            // are returned. Later pages are fetched while the stream runs, so their failures still
            // fall inside this try.
            Page<Bucket> buckets = cloudStorage.list();
            return buckets.streamAll().map(BucketInfo::getName).toList();
        } catch (StorageException e) {
            throw new FileStoreConnectionException(e, FileStorageTypes.GOOGLE_GLOUD_STORAGE, FileStorageOperation.LIST_BUCKETS);
        }
    }

    @Override
    public List<String> listBucketFiles(String bucket, String startAfterKey, int limit) throws FileStoreConnectionException {
        // Only the keys are kept, so this inherits the skipping of folder keys and of
        // startAfterKey and can return fewer than limit entries.
        return listBucketFilesWithInformation(bucket, startAfterKey, limit).stream()
                .map(ObjectStorageFileListingItem::key)
                .toList();
    }

    /**
     * Lists the first page of at most limit objects, starting after startAfterKey. Keys ending
     * with "/" are folders and left out.
     */
    @Override
    public List<ObjectStorageFileListingItem> listBucketFilesWithInformation(String bucket, String startAfterKey, int limit) throws FileStoreConnectionException {
        LOGGER.info("Listing files of bucket '{}' with information", bucket);

        try {
            // startOffset is inclusive, so the startAfterKey object itself is skipped below.
            Page<Blob> blobs = startAfterKey == null || startAfterKey.isEmpty()
                    ? cloudStorage.list(bucket, Storage.BlobListOption.pageSize(limit))
                    : cloudStorage.list(bucket, Storage.BlobListOption.pageSize(limit), Storage.BlobListOption.startOffset(startAfterKey));

            List<ObjectStorageFileListingItem> fileItems = new ArrayList<>();
            // getValues holds only the first page and no further page is fetched, so skipped
            // entries shrink the result. For example, limit 10 with startAfterKey present in the
            // bucket and one folder key in the page gives 8 items.
            for (Blob blob : blobs.getValues()) {
                // With a null startAfterKey, equals is simply false, so only the folder test
                // applies.
                if (blob.getName().equals(startAfterKey) || blob.getName().endsWith("/")) {
                    continue;
                }
                fileItems.add(new ObjectStorageFileListingItem(blob.getName(), getFileInformation(blob)));
            }
            return fileItems;
        } catch (StorageException e) {
            throw new FileStoreConnectionException(e, FileStorageTypes.GOOGLE_GLOUD_STORAGE, FileStorageOperation.LIST_BUCKET_FILES);
        }
    }

    @Override
    public URL getPresignedDownloadURL(FileStoreItem storeItem, boolean isInline, int urlValidityMinutes) throws FileStoreConnectionException {
        LOGGER.info("getPresignedDownloadURL storeItem={}, urlValidityMinutes={}", storeItem, urlValidityMinutes);

        ObjectStoreReference fileStoreRef = storeItem.getObjectStoreReference();

        // Only bucket and key are set; no metadata is read from the service before signing.
        BlobInfo blobInfo = BlobInfo.newBuilder(fileStoreRef.bucket(), fileStoreRef.fileKey()).build();

        // This query parameter makes the signed response carry the Content-Disposition with the
        // stored filename.
        Map<String, String> extensionQueryParams = new HashMap<>();
        // The header text comes from the shared static helper on ObjectStorageClient, driven by
        // the stored filename and isInline.
        extensionQueryParams.put("response-content-disposition", ObjectStorageClient.getContentDispositionHeader(storeItem.getFilename(), isInline));

        try {
            // The URL allows GET only and expires after urlValidityMinutes. V4 signing caps that
            // lifetime at seven days. It points at the host the client talks to.
            return cloudStorage.signUrl(blobInfo, urlValidityMinutes, TimeUnit.MINUTES,
                    Storage.SignUrlOption.httpMethod(HttpMethod.GET),
                    Storage.SignUrlOption.withV4Signature(),
                    Storage.SignUrlOption.withHostName(cloudStorage.getOptions().getHost()),
                    Storage.SignUrlOption.withQueryParams(extensionQueryParams)
            );

        } catch (Exception e) {
            // Any exception is wrapped here, not only StorageException, so argument errors raised
            // while signing are also reported as GET_PRESIGNED_URL.
            throw new FileStoreConnectionException(e, FileStorageTypes.GOOGLE_GLOUD_STORAGE, FileStorageOperation.GET_PRESIGNED_URL);
        }
    }

    @Override
    public ObjectStorageFileStream getFileAsStream(FileStoreItem storeItem) throws FileStoreConnectionException, FileStoreItemNotFoundException {
        LOGGER.info("getFileAsStream storeItem={}", storeItem);

        ObjectStoreReference fileStoreRef = storeItem.getObjectStoreReference();
        try {
            Blob blob = cloudStorage.get(fileStoreRef.bucket(), fileStoreRef.fileKey());
            // A missing object comes back as null rather than as an exception. The not-found
            // exception thrown here is not a StorageException, so it passes the catch below
            // unwrapped.
            if (blob == null) {
                throw new FileStoreItemNotFoundException(fileStoreRef.bucket(), fileStoreRef.fileKey());
            }
            // The input stream reads lazily through the blob's read channel. The caller owns it
            // and must close it, and read errors after this method returns are not translated
            // here.
            return new ObjectStorageFileStream(Channels.newInputStream(blob.reader()), blob.getSize());
        } catch (StorageException e) {
            throw new FileStoreConnectionException(e, FileStorageTypes.GOOGLE_GLOUD_STORAGE, FileStorageOperation.GET_FILE_STREAM);
        }
    }

    /**
     * A missing object gives null. GCS keeps a CRC32C checksum, not a CRC32 one, so none is given.
     */
    @Override
    public ObjectStorageFileInformation getFileInformation(String bucket, String fileKey) throws FileStoreConnectionException {
        LOGGER.info("getFileInformation bucket={}, fileKey={}", bucket, fileKey);

        try {
            Blob blob = cloudStorage.get(bucket, fileKey);
            return blob == null ? null : getFileInformation(blob);
        } catch (StorageException e) {
            throw new FileStoreConnectionException(e, FileStorageTypes.GOOGLE_GLOUD_STORAGE, FileStorageOperation.GET_FILE_INFORMATION);
        }
    }

    private static ObjectStorageFileInformation getFileInformation(BlobInfo blob) {
        OffsetDateTime createdAt = blob.getCreateTimeOffsetDateTime();
        OffsetDateTime updatedAt = blob.getUpdateTimeOffsetDateTime();
        // A missing size is reported as 0, so 0 alone does not tell an empty object from an
        // unknown size. Times absent from the metadata stay null.
        return new ObjectStorageFileInformation(
                blob.getSize() != null ? blob.getSize() : 0L,
                blob.getContentType(),
                null,
                createdAt != null ? createdAt.toZonedDateTime() : null,
                updatedAt != null ? updatedAt.toZonedDateTime() : null
        );
    }

    @Override
    public void uploadFile(UploadedFile file, String bucket, String fileKey, String contentType) throws FileStoreConnectionException {
        LOGGER.info("uploadFile file=..., bucket={}, fileKey={}, contentType={}", bucket, fileKey, contentType);

        BlobInfo blobInfo = BlobInfo.newBuilder(bucket, fileKey)
                .setContentType(contentType)
                .build();

        try {
            // Without a precondition, an object already stored under the key is replaced.
            // IOException covers reading the temporary file.
            cloudStorage.createFrom(blobInfo, file.getTemporaryContentFile().toPath());
        } catch (IOException | StorageException e) {
            throw new FileStoreConnectionException(e, FileStorageTypes.GOOGLE_GLOUD_STORAGE, FileStorageOperation.UPLOAD_FILE);
        }
    }

    /**
     * The doesNotExist precondition makes the service refuse an existing key with HTTP 412.
     */
    @Override
    public void uploadNewFile(UploadedFile file, String bucket, String fileKey, String contentType) throws FileStoreFileKeyExistsException, FileStoreConnectionException {
        LOGGER.info("uploadNewFile file=..., bucket={}, fileKey={}, contentType={}", bucket, fileKey, contentType);

        BlobInfo blobInfo = BlobInfo.newBuilder(bucket, fileKey)
                .setContentType(contentType)
                .build();

        try {
            cloudStorage.createFrom(blobInfo, file.getTemporaryContentFile().toPath(), Storage.BlobWriteOption.doesNotExist());
        } catch (StorageException e) {
            // 412 means the doesNotExist precondition failed, that is, the key is taken; every
            // other service error becomes a connection exception.
            if (e.getCode() == 412) {
                throw FileStoreFileKeyExistsException.forCloudFile(bucket, fileKey);
            }
            throw new FileStoreConnectionException(e, FileStorageTypes.GOOGLE_GLOUD_STORAGE, FileStorageOperation.UPLOAD_FILE);
        } catch (IOException e) {
            throw new FileStoreConnectionException(e, FileStorageTypes.GOOGLE_GLOUD_STORAGE, FileStorageOperation.UPLOAD_FILE);
        }
    }

    @Override
    public void deleteFile(String bucket, String fileKey) throws FileStoreConnectionException {
        LOGGER.info("deleteFile bucket={}, fileKey={}", bucket, fileKey);

        try {
            // The boolean result of delete is ignored, so deleting a missing key succeeds
            // silently.
            cloudStorage.delete(bucket, fileKey);
        } catch (StorageException e) {
            throw new FileStoreConnectionException(e, FileStorageTypes.GOOGLE_GLOUD_STORAGE, FileStorageOperation.DELETE_FILE);
        }
    }

    /**
     * Deletes one key after the other and reports failed keys instead of throwing. A missing key
     * counts as deleted.
     */
    @Override
    public Set<String> deleteFiles(String bucket, Collection<String> fileKeys) {
        LOGGER.info("deleteFiles bucket={}, count={}", bucket, fileKeys.size());

        Set<String> failedKeys = new LinkedHashSet<>();
        // Copying into a LinkedHashSet drops duplicate keys and keeps the caller's order, so each
        // key is deleted once and the failed set lists keys in input order.
        for (String fileKey : new LinkedHashSet<>(fileKeys)) {
            try {
                // A failure on one key does not stop the loop; later keys are still tried.
                cloudStorage.delete(bucket, fileKey);
            } catch (StorageException e) {
                LOGGER.warn("Failed to delete file '{}' in bucket '{}'", fileKey, bucket, e);
                failedKeys.add(fileKey);
            }
        }
        return failedKeys;
    }

    @Override
    public FileStorageTypes getStorageType() {
        return FileStorageTypes.GOOGLE_GLOUD_STORAGE;
    }

    @Override
    public void close() throws Exception {
        try {
            // Any exception from closing is wrapped in FileStoreConnectionCloseException together
            // with the storage type.
            cloudStorage.close();
        } catch (Exception e) {
            throw new FileStoreConnectionCloseException(e, FileStorageTypes.GOOGLE_GLOUD_STORAGE);
        }
    }
}
