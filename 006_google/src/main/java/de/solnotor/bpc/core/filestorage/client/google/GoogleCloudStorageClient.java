package de.solnotor.bpc.core.filestorage.client.google;

import com.google.api.gax.paging.Page;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.BucketInfo;
import com.google.cloud.storage.HttpMethod;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageException;
import com.google.cloud.storage.StorageOptions;

import de.solnotor.bpc.api.filestorage.FileStoreItem;
import de.solnotor.bpc.api.filestorage.ObjectStoreReference;
import de.solnotor.bpc.api.filestorage.clients.ObjectStorageClient;
import de.solnotor.bpc.api.filestorage.exception.FileStoreConnectionCloseException;
import de.solnotor.bpc.api.filestorage.exception.FileStoreConnectionException;
import de.solnotor.bpc.api.filestorage.exception.enums.FileStorageOperation;
import de.solnotor.bpc.api.filestorage.exception.enums.FileStorageTypes;
import de.solnotor.bpc.api.multipart.UploadedFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Google Cloud Storage implementation of ObjectStorageClient. Each StorageException or IOException
 * is rethrown as FileStoreConnectionException, tagged with the operation that failed.
 */
public class GoogleCloudStorageClient implements ObjectStorageClient {

    private static final Logger LOGGER = LogManager.getLogger(GoogleCloudStorageClient.class);

    Storage cloudStorage;

    /**
     * The service account JSON is read as UTF-8 bytes. A null string throws NullPointerException
     * before the try block, so it is not wrapped. Unparsable credentials fail here as
     * ESTABLISH_CONNECTION.
     */
    public GoogleCloudStorageClient(String projectId, String serviceAccountJson) throws FileStoreConnectionException {
        InputStream inputStream = new ByteArrayInputStream(serviceAccountJson.getBytes(StandardCharsets.UTF_8));

        try {
            ServiceAccountCredentials credentials = ServiceAccountCredentials.fromStream(inputStream);

            this.cloudStorage = StorageOptions.newBuilder()
                    .setProjectId(projectId)
                    .setCredentials(credentials)
                    .build()
                    .getService();

        } catch (IOException e) {
            throw new FileStoreConnectionException(e, FileStorageTypes.GOOGLE_GLOUD_STORAGE, FileStorageOperation.ESTABLISH_CONNECTION);
        }
    }

    @Override
    public List<String> listBuckets() throws FileStoreConnectionException {
        LOGGER.info("Listing buckets");

        try {
            Page<Bucket> buckets = cloudStorage.list();
            // streamAll follows every result page, so projects with many buckets are listed in
            // full, not just the first page.
            return buckets.streamAll().map(BucketInfo::getName).toList();
        } catch (StorageException e) {
            throw new FileStoreConnectionException(e, FileStorageTypes.GOOGLE_GLOUD_STORAGE, FileStorageOperation.LIST_BUCKETS);
        }
    }

    @Override
    public URL getPresignedDownloadURL(FileStoreItem storeItem, int urlValidityMinutes) throws FileStoreConnectionException {
        LOGGER.info("getPresignedDownloadURL storeItem={}, urlValidityMinutes={}", storeItem, urlValidityMinutes);

        ObjectStoreReference fileStoreRef = storeItem.getObjectStoreReference();

        BlobInfo blobInfo = BlobInfo.newBuilder(fileStoreRef.bucket(), fileStoreRef.fileKey()).build();

        String filename = storeItem.getFilename();
        filename = filename.replace("\"", "'"); // double quotes become single quotes inside the quoted filename

        // This query parameter makes the signed response carry Content-Disposition: attachment
        // with the stored filename. A raw double quote in the name would end the quoted value
        // early, which is why quotes are swapped above.
        Map<String, String> extensionQueryParams = new HashMap<>();
        extensionQueryParams.put("response-content-disposition", "attachment; filename=\"" + filename + "\"");

        try {
            // The URL allows GET only and expires after urlValidityMinutes. V4 signing caps that
            // lifetime at seven days.
            return cloudStorage.signUrl(blobInfo, urlValidityMinutes, TimeUnit.MINUTES,
                    Storage.SignUrlOption.httpMethod(HttpMethod.GET),
                    Storage.SignUrlOption.withV4Signature(),
                    Storage.SignUrlOption.withQueryParams(extensionQueryParams)
            );

        } catch (Exception e) {
            throw new FileStoreConnectionException(e, FileStorageTypes.GOOGLE_GLOUD_STORAGE, FileStorageOperation.GET_PRESIGNED_URL);
        }
    }

    @Override
    public void uploadFile(UploadedFile file, String bucket, String fileKey, String contentType) throws FileStoreConnectionException {
        LOGGER.info("uploadFile file=..., bucket={}, fileKey={}, contentType={}", bucket, fileKey, contentType);

        BlobInfo blobInfo = BlobInfo.newBuilder(bucket, fileKey)
                .setContentType(contentType)
                .build();

        try {
            // The upload streams from the temporary file on disk. An unreadable file surfaces as
            // IOException.
            cloudStorage.createFrom(blobInfo, file.getTemporaryContentFile().toPath());
        } catch (IOException | StorageException e) {
            throw new FileStoreConnectionException(e, FileStorageTypes.GOOGLE_GLOUD_STORAGE, FileStorageOperation.UPLOAD_FILE);
        }
    }

    @Override
    public void deleteFile(String bucket, String fileKey) throws FileStoreConnectionException {
        LOGGER.info("deleteFile bucket={}, fileKey={}", bucket, fileKey);

        try {
            // delete returns false when the object does not exist. That result is ignored, so
            // deleting a missing key is not an error.
            cloudStorage.delete(bucket, fileKey);
        } catch (StorageException e) {
            throw new FileStoreConnectionException(e, FileStorageTypes.GOOGLE_GLOUD_STORAGE, FileStorageOperation.DELETE_FILE);
        }
    }

    @Override
    public void close() throws Exception {
        try {
            cloudStorage.close();
        } catch (Exception e) {
            throw new FileStoreConnectionCloseException(e, FileStorageTypes.GOOGLE_GLOUD_STORAGE);
        }
    }
}
