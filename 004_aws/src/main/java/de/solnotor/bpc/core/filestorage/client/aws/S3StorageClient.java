/*
 * Adapts Amazon S3, through the AWS SDK v2, to the project's closable object-storage client
 * contract. The constructor builds an S3Client and an S3Presigner from the same endpoint, region
 * and credentials provider, and both are kept for the instance's lifetime until close() releases
 * them. Each operation builds an SDK request, calls the client or presigner and maps the response
 * into the project's listing, information or stream types. SDK failures are wrapped in
 * FileStoreConnectionException, tagged with AWS_S3 and the operation being performed. Two S3
 * responses get their own handling: a missing key becomes a not-found result, and a rejected
 * conditional upload becomes a key-exists error.
 */
package de.solnotor.bpc.core.filestorage.client.aws;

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

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.Delete;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectsRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectsResponse;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.ListBucketsResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.ObjectIdentifier;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Error;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.awssdk.services.s3.presigner.model.GetObjectPresignRequest;

public class S3StorageClient implements ClosableObjectStorageClient {

    private static final Logger LOGGER = LogManager.getLogger(S3StorageClient.class);
    /**
     * S3 accepts at most 1000 keys in one DeleteObjects request, so deleteFiles splits its input
     * into chunks of this size.
     */
    private static final int MAX_KEYS_PER_DELETE_REQUEST = 1000;

    /**
     * Serves every call that talks to S3 directly; the presigner below only signs URLs.
     */
    private final S3Client s3Client;
    private final S3Presigner presigner;

    /**
     * An empty or null endpointUrl keeps the SDK's default endpoint for the region. accessKey and
     * secretKey are read only when automaticAuth is false. Any failure while building, such as a
     * malformed endpoint URI, is rethrown as an ESTABLISH_CONNECTION error.
     */
    public S3StorageClient(
        String endpointUrl, String region,  boolean automaticAuth, String accessKey, String secretKey
    ) throws FileStoreConnectionException {
        try {
            S3ClientBuilder builder = S3Client.builder();
            S3Presigner.Builder presignerBuilder = S3Presigner.builder();

            // The override goes to both builders, so presigned URLs point at the same host that
            // the client calls.
            if (endpointUrl != null && !endpointUrl.isEmpty()) {
                builder.endpointOverride(URI.create(endpointUrl));
                presignerBuilder.endpointOverride(URI.create(endpointUrl));
                if (!endpointUrl.contains("amazonaws.com")) {
                    // I assume that it's not an official AWS endpoint, when it doesn't contain "amazonaws.com"
                    builder.forcePathStyle(true);
                    // The same path-style setting is given to the presigner so that presigned URLs
                    // address buckets the same way the client does.
                    presignerBuilder.serviceConfiguration(S3Configuration.builder()
                        .pathStyleAccessEnabled(true)
                        .build()
                    );
                }
            }

            // The SDK needs a region even when a custom endpoint is set, so a null or empty value
            // falls back to us-east-1 for both builders.
            if (region != null && !region.isEmpty()) {
                builder.region(Region.of(region));
                presignerBuilder.region(Region.of(region));
            } else {
                builder.region(Region.US_EAST_1);
                presignerBuilder.region(Region.US_EAST_1);
            }

            AwsCredentialsProvider credentialsProvider;
            // True uses the SDK's default provider chain, which resolves credentials from the
            // runtime environment. False signs every request with the given static key pair.
            if (automaticAuth) {
                credentialsProvider = DefaultCredentialsProvider.builder().build();
            } else {
                credentialsProvider = StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, secretKey));
            }

            builder.credentialsProvider(credentialsProvider);
            s3Client = builder.build();

            // The presigner shares the client's credentials provider, so presigned URLs are signed
            // with the same identity.
            presigner = presignerBuilder.credentialsProvider(credentialsProvider).build();
        } catch (Exception e) {
            throw new FileStoreConnectionException(e, FileStorageTypes.AWS_S3, FileStorageOperation.ESTABLISH_CONNECTION);
        }
    }

    @Override
    public List<String> listBuckets() throws FileStoreConnectionException {
        LOGGER.info("Listing buckets");
        try {
            // Makes one call and returns bucket names in the order of the response.
            ListBucketsResponse listBucketResp = s3Client.listBuckets();
            return listBucketResp.buckets()
                .stream()
                .map(Bucket::name)
                .toList();
        } catch (Exception e) {
            throw new FileStoreConnectionException(e, FileStorageTypes.AWS_S3, FileStorageOperation.LIST_BUCKETS);
        }
    }

    @Override
    public List<String> listBucketFiles(String bucket, String startAfterKey, int limit) throws FileStoreConnectionException {
        // Delegates to the detailed listing, so folder-marker keys are dropped and the limit is
        // applied before that filtering.
        return this.listBucketFilesWithInformation(bucket, startAfterKey, limit)
            .stream()
            .map(ObjectStorageFileListingItem::key)
            .toList();
    }

    @Override
    public List<ObjectStorageFileListingItem> listBucketFilesWithInformation(
        String bucket, String startAfterKey, int limit
    ) throws FileStoreConnectionException {
        LOGGER.info("Listing files of bucket '{}' with information", bucket);
        try {
            // Fetches a single page with no continuation token. A null startAfterKey starts at the
            // beginning, and limit caps the page before folder markers are removed. Example: with
            // limit 3 and a page of "a.txt", "docs/", "b.txt", two keys come back even if more
            // objects exist.
            ListObjectsV2Request listRequest = ListObjectsV2Request.builder()
                .bucket(bucket)
                .startAfter(startAfterKey)
                .maxKeys(limit)
                .build();
            ListObjectsV2Response responses = s3Client.listObjectsV2(listRequest);

            return responses.contents()
                .stream()
                // workaround to avoid keys ending with "/" which means they are folders
                .filter(s3Object -> !s3Object.key().endsWith("/"))
                .map(s3Object -> {
                    // A missing size is reported as 0.
                    long size = s3Object.size() != null ? s3Object.size() : 0L;

                    // The listing response carries only the modification time, so it is converted
                    // to UTC and used for both timestamps. Content type and checksum stay null
                    // because listings do not include them.
                    Instant lastModifiedTime = s3Object.lastModified();
                    ZonedDateTime lastModifiedZDT = lastModifiedTime.atZone(ZoneOffset.UTC);

                    ObjectStorageFileInformation info = new ObjectStorageFileInformation(
                        size,
                        null,
                        null,
                        lastModifiedZDT,
                        lastModifiedZDT
                    );

                    return new ObjectStorageFileListingItem(s3Object.key(), info);
                })
                .toList();
        } catch (Exception e) {
            throw new FileStoreConnectionException(e, FileStorageTypes.AWS_S3, FileStorageOperation.LIST_BUCKET_FILES);
        }
    }

    @Override
    public URL getPresignedDownloadURL(FileStoreItem storeItem, boolean isInline, int urlValidityMinutes) throws FileStoreConnectionException {
        LOGGER.info("getPresignedDownloadURL storeItem={}, urlValidityMinutes={}", storeItem, urlValidityMinutes);
        ObjectStoreReference objectStoreReference = storeItem.getObjectStoreReference();

        try {
            // Built from the stored filename and the isInline flag by the static helper on the
            // client interface.
            String contentDispositionHeader = ObjectStorageClient.getContentDispositionHeader(storeItem.getFilename(), isInline);

            // Create the GetObjectRequest to specify the parameters for the generated URL
            GetObjectRequest getObjectRequest = GetObjectRequest.builder()
                .bucket(objectStoreReference.bucket())
                .key(objectStoreReference.fileKey())
                .responseContentDisposition(contentDispositionHeader)
                .responseContentType(storeItem.getContentType())
                .build();

            // Create a presign request to tell S3 to generate the presigned URL.
            GetObjectPresignRequest presignGetRequest = GetObjectPresignRequest.builder()
                .signatureDuration(Duration.ofMinutes(urlValidityMinutes))
                .getObjectRequest(getObjectRequest)
                .build();

            return presigner.presignGetObject(presignGetRequest).url();
        } catch (Exception e) {
            throw new FileStoreConnectionException(e, FileStorageTypes.AWS_S3, FileStorageOperation.GET_PRESIGNED_URL);
        }
    }

    @Override
    public ObjectStorageFileStream getFileAsStream(FileStoreItem storeItem) throws FileStoreConnectionException, FileStoreItemNotFoundException {
        LOGGER.info("getFileAsStream storeItem={}", storeItem);
        ObjectStoreReference objectStoreReference = storeItem.getObjectStoreReference();

        // The NoSuchKeyException catch must stay ahead of the generic one; otherwise a missing key
        // would be reported as a connection error instead of a not-found error.
        try {
            // this also downloads the metadata of the object
            GetObjectRequest getObjectRequest = GetObjectRequest.builder()
                .bucket(objectStoreReference.bucket())
                .key(objectStoreReference.fileKey())
                .build();
            ResponseInputStream<GetObjectResponse> fileStream = s3Client.getObject(getObjectRequest);

            // Read from the response headers before any body bytes are consumed, so the wrapper
            // can report the length up front.
            long streamLength = fileStream.response().contentLength();

            return new ObjectStorageFileStream(fileStream, streamLength);
        } catch (NoSuchKeyException e) {
            // S3 client throws an exception instead of returning null
            throw new FileStoreItemNotFoundException(objectStoreReference.bucket(), objectStoreReference.fileKey());
        } catch (Exception e) {
            throw new FileStoreConnectionException(e, FileStorageTypes.AWS_S3, FileStorageOperation.GET_FILE_STREAM);
        }
    }

    /**
     * Uses a HEAD request, so no body is transferred. It returns null instead of throwing when the
     * SDK reports NoSuchKeyException, so callers must check for null.
     */
    public ObjectStorageFileInformation getFileInformation(String bucket, String fileKey) throws FileStoreConnectionException {
        LOGGER.info("getFileInformation bucket={}, fileKey={}", bucket, fileKey);

        try {
            HeadObjectRequest request = HeadObjectRequest.builder()
                .bucket(bucket)
                .key(fileKey)
                .build();

            HeadObjectResponse response = s3Client.headObject(request);

            // A missing content length is reported as 0.
            long size = response.contentLength() != null ? response.contentLength() : 0L;
            Instant lastModifiedTime = response.lastModified();
            ZonedDateTime lastModifiedZDT = lastModifiedTime.atZone(ZoneOffset.UTC);

            // Both timestamp slots get the same last-modified value. The CRC32 checksum may be
            // null when the response does not include one.
            return new ObjectStorageFileInformation(
                size,
                response.contentType(),
                response.checksumCRC32(),
                lastModifiedZDT,
                lastModifiedZDT
            );
        } catch (NoSuchKeyException ignored) {
            return null;
        } catch (Exception e) {
            throw new FileStoreConnectionException(e, FileStorageTypes.AWS_S3, FileStorageOperation.GET_FILE_INFORMATION);
        }
    }

    @Override
    public void uploadFile(UploadedFile file, String bucket, String fileKey, String contentType) throws FileStoreConnectionException {
        LOGGER.info("uploadFile file=..., bucket={}, fileKey={}, contentType={}", bucket, fileKey, contentType);
        try {
            this.putObject(file, bucket, fileKey, contentType, false);
        } catch (Exception e) {
            throw new FileStoreConnectionException(e, FileStorageTypes.AWS_S3, FileStorageOperation.UPLOAD_FILE);
        }
    }

    @Override
    public void uploadNewFile(
        UploadedFile file, String bucket, String fileKey, String contentType
    ) throws FileStoreFileKeyExistsException, FileStoreConnectionException {
        LOGGER.info("uploadNewFile file=..., bucket={}, fileKey={}, contentType={}", bucket, fileKey, contentType);

        try {
            this.putObject(file, bucket, fileKey, contentType, true);
        } catch (S3Exception e) {
            // S3 may answer a conditional write on an existing key with either status, so both are
            // mapped to the key-exists error. Every other status is wrapped as an UPLOAD_FILE
            // connection error.
            if (e.statusCode() == 412 || e.statusCode() == 409) {
                // 412 (Precondition Failed) or 409 (Conflict) means the key already exists
                throw FileStoreFileKeyExistsException.forCloudFile(bucket, fileKey);
            } else {
                throw new FileStoreConnectionException(e, FileStorageTypes.AWS_S3, FileStorageOperation.UPLOAD_FILE);
            }
        } catch (Exception e) {
            throw new FileStoreConnectionException(e, FileStorageTypes.AWS_S3, FileStorageOperation.UPLOAD_FILE);
        }
    }

    private void putObject(
        UploadedFile file, String bucket, String fileKey, String contentType, boolean onlyIfAbsent
    ) throws IOException {
        PutObjectRequest putObjectRequest = PutObjectRequest.builder()
            .bucket(bucket)
            .key(fileKey)
            .contentType(contentType)
            .ifNoneMatch(onlyIfAbsent ? "*" : null) // onlyIfAbsent=true prevents overwriting an existing file with the same key
            .build();
        // The SDK reads the body from the temporary file path, so the content length is taken from
        // the file size rather than from a buffered stream.
        s3Client.putObject(putObjectRequest, file.getTemporaryContentFile().toPath());
    }

    @Override
    public void deleteFile(String bucket, String fileKey) throws FileStoreConnectionException {
        LOGGER.info("deleteFile bucket={}, fileKey={}", bucket, fileKey);
        // S3 reports success for a key that does not exist, so deleting a missing file raises no
        // error here.
        DeleteObjectRequest deleteObjectRequest = DeleteObjectRequest.builder()
            .bucket(bucket)
            .key(fileKey)
            .build();
        try {
            s3Client.deleteObject(deleteObjectRequest);
        } catch (Exception e) {
            throw new FileStoreConnectionException(e, FileStorageTypes.AWS_S3, FileStorageOperation.DELETE_FILE);
        }
    }

    /**
     * Failures are collected rather than thrown, and the method returns the keys that could not be
     * confirmed deleted. An empty collection sends no request and returns an empty set. Duplicate
     * keys are removed first, keeping first-seen order, so each key is sent at most once.
     */
    public Set<String> deleteFiles(final String bucket, final Collection<String> fileKeys) {
        LOGGER.info("deleteFiles bucket={}, count={}", bucket, fileKeys.size());

        final List<String> uniqueKeys = new ArrayList<>(new LinkedHashSet<>(fileKeys));
        final Set<String> failedKeys = new LinkedHashSet<>();

        // Example: 2500 unique keys give start values 0, 1000 and 2000, producing chunks of 1000,
        // 1000 and 500 keys.
        for (int start = 0; start < uniqueKeys.size(); start += MAX_KEYS_PER_DELETE_REQUEST) {
            // subList is a view of uniqueKeys, and uniqueKeys is not modified inside the loop.
            final List<String> chunk = uniqueKeys.subList(start, Math.min(start + MAX_KEYS_PER_DELETE_REQUEST, uniqueKeys.size()));

            final List<ObjectIdentifier> objects = chunk.stream()
                .map(key -> ObjectIdentifier.builder().key(key).build())
                .toList();

            // Quiet mode makes S3 list only the failed keys in the response, so each entry in
            // errors() is a key that was not deleted.
            final DeleteObjectsRequest deleteObjectsRequest = DeleteObjectsRequest.builder()
                .bucket(bucket)
                .delete(Delete.builder()
                    .objects(objects)
                    .quiet(true)
                    .build())
                .build();

            try {
                final DeleteObjectsResponse response = s3Client.deleteObjects(deleteObjectsRequest);

                for (final S3Error error : response.errors()) {
                    LOGGER.warn("Failed to delete file '{}' in bucket '{}': {} - {}",
                        error.key(), bucket, error.code(), error.message());
                    failedKeys.add(error.key());
                }
            } catch (final Exception e) {
                // When the whole request fails, every key of the chunk is counted as failed and
                // the loop goes on with the next chunk.
                LOGGER.warn("Failed to delete {} files in bucket '{}'", chunk.size(), bucket, e);
                failedKeys.addAll(chunk);
            }
        }

        // A LinkedHashSet keeps failures in the order they were recorded and holds each key once.
        return failedKeys;
    }

    @Override
    public FileStorageTypes getStorageType() {
        return FileStorageTypes.AWS_S3;
    }

    @Override
    public void close() throws FileStoreConnectionCloseException {
        // Releases the resources of both SDK objects. Any failure is wrapped in
        // FileStoreConnectionCloseException.
        try {
            s3Client.close();
            presigner.close();
        } catch (Exception e) {
            throw new FileStoreConnectionCloseException(e, FileStorageTypes.AWS_S3);
        }
    }
}
