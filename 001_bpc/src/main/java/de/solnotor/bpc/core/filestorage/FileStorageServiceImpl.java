/*
 * Stores uploaded files and manages their records by pairing two backends. Item records go through
 * a FileStoragePersistenceHandler, built new on every item call over the OpenSearch service from a
 * tracker. File bytes go through an ObjectStorageClient that the pool service picks by backend
 * connection id. Reads check isReadableBy and writes check isWriteableBy. Delete checks and
 * create-time restriction checks run only when the caller asks for them. createItem streams the
 * upload once to get its size and CRC32, uploads it and then saves the record, removing the object
 * again if the save fails.
 */
package de.solnotor.bpc.core.filestorage;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ItemRestriction;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexMappingNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.filestorage.FileStorageService;
import de.solnotor.bpc.api.filestorage.FileStoreItem;
import de.solnotor.bpc.api.filestorage.FileStoreItemPutDto;
import de.solnotor.bpc.api.filestorage.FileStoreItems;
import de.solnotor.bpc.api.filestorage.ObjectStoreReference;
import de.solnotor.bpc.api.filestorage.clients.ObjectStorageClient;
import de.solnotor.bpc.api.filestorage.clients.ObjectStorageClientPoolService;
import de.solnotor.bpc.api.filestorage.exception.FileStorageIndexPreparationException;
import de.solnotor.bpc.api.filestorage.exception.FileStoreBadSortQueryException;
import de.solnotor.bpc.api.filestorage.exception.FileStoreConnectionException;
import de.solnotor.bpc.api.filestorage.exception.FileStoreItemExistsException;
import de.solnotor.bpc.api.filestorage.exception.FileStoreItemNotFoundException;
import de.solnotor.bpc.api.filestorage.exception.FileStoreItemRightsException;
import de.solnotor.bpc.api.multipart.UploadedFile;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.UUIDGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.ZonedDateTime;
import java.util.zip.CRC32;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.osgi.framework.BundleContext;

/**
 * Service behind the file store. Item metadata lives in an OpenSearch index, and the file bytes
 * live in an object storage bucket (S3, Azure Blob or Google Cloud Storage) reached through a
 * "file_storage" backend connection. The item id doubles as the object key.
 */
public class FileStorageServiceImpl implements BpcService, FileStorageService {

    private static final Logger LOGGER = LogManager.getLogger(FileStorageServiceImpl.class);

    private final BundleContext bundleContext;

    /**
     * Left null when the instance is built without a BundleContext, like the OpenSearch tracker
     * below.
     */
    private BpcServicesTracker<ObjectStorageClientPoolService> objectStorageClientPoolServiceTracker;
    private BpcServicesTracker<OpenSearchService> openSearchServiceTracker = null;
    /**
     * Lifetime in minutes handed to the storage client for every presigned download URL.
     */
    private final int PRESIGN_URL_VALIDITY_MINUTES = 5;

    public FileStorageServiceImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        // The trackers are created only for a non-null context, so with a null context only calls
        // that touch neither tracker can succeed.
        if (bundleContext != null) {
            this.objectStorageClientPoolServiceTracker = new BpcServicesTracker<>(bundleContext, ObjectStorageClientPoolService.class);
            this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        } else {
            LOGGER.warn("BundleContext is null? Hopefully this is just an integration test.");
        }
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    /**
     * Any ServiceNotFoundException from the tracker propagates to every caller that needs the
     * index.
     */
    public OpenSearchService getOpenSearchService() throws ServiceNotFoundException {
        return openSearchServiceTracker.getService();
    }

    @Override
    public FileStoreItems getItems(Integer start, Integer limit, String backendConnectionId, String bucket, String sort, @NotNull UserSession userSession) throws ServiceNotFoundException, OpenSearchIndexNotFoundException, OpenSearchRelatedException, OpenSearchIndexMappingNotFoundException, FileStorageIndexPreparationException, FileStoreBadSortQueryException {
        LOGGER.info("getItems start={}, limit={}, backendConnectionId={}, bucket={}, userSession=...", start, limit, backendConnectionId, bucket);

        // Paging is clamped rather than rejected, so a start of -5 or null becomes 0.
        if (start == null || start < 0) {
            start = 0;
            LOGGER.debug("No 'start' parameter given or out of range. Set start to {}", start);
        }
        // A null, negative or too-large limit becomes 10000, so 20000 yields 10000, while 0 passes
        // through unchanged.
        if (limit == null || limit < 0 || limit > 10_000) {
            limit = 10_000;
            LOGGER.debug("No 'limit' parameter given or out of range. Set limit to {}", limit);
        }

        // The handler is built per request, so no record state is kept between calls; only the
        // trackers are shared.
        FileStoragePersistenceHandler persistenceHandler = new FileStoragePersistenceHandler(getOpenSearchService());
        // The sort string is passed on as given; the declared FileStoreBadSortQueryException comes
        // from here when it cannot be used.
        return persistenceHandler.loadFileStoreItems(start, limit, backendConnectionId, bucket, sort, userSession);
    }

    @Override
    public FileStoreItem getItem(String itemId, UserSession userSession) throws ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException, FileStoreItemNotFoundException, FileStoreItemRightsException, FileStorageIndexPreparationException {
        LOGGER.info("getItem itemId={}, userSession=...", itemId);

        FileStoragePersistenceHandler persistenceHandler = new FileStoragePersistenceHandler(getOpenSearchService());
        // An unknown id surfaces as FileStoreItemNotFoundException from the handler; createItem
        // relies on the same behaviour.
        FileStoreItem storeItem = persistenceHandler.loadFileStoreItem(itemId);

        // The rights check follows the load, so an unknown id reports not-found rather than a
        // rights error.
        if (!storeItem.isReadableBy(userSession))
            throw new FileStoreItemRightsException(itemId);

        return storeItem;
    }

    @Override
    public URL getPresignedDownloadUrl(String itemId, UserSession userSession) throws OpenSearchIndexNotFoundException, OpenSearchRelatedException, FileStorageIndexPreparationException, FileStoreItemNotFoundException, ServiceNotFoundException, FileStoreItemRightsException, de.solnotor.bpc.api.exception.ModuleNotFoundException, ModuleInstanceNotFoundException {
        LOGGER.info("getPresignedDownloadUrl itemId={}, userSession=...", itemId);

        FileStoragePersistenceHandler persistenceHandler = new FileStoragePersistenceHandler(getOpenSearchService());
        FileStoreItem storeItem = persistenceHandler.loadFileStoreItem(itemId);

        // Same read check as getItem, done before any URL is signed.
        if (!storeItem.isReadableBy(userSession))
            throw new FileStoreItemRightsException(itemId);

        // The returned URL is self-contained and stays usable for PRESIGN_URL_VALIDITY_MINUTES,
        // which is 5 minutes. The download arrives as an attachment with the stored filename.
        ObjectStorageClient client = getObjectStorageClient(storeItem.getObjectStoreReference().backendConnectionId());
        // The client is chosen from the connection id stored in the item's reference, not from any
        // caller input, so an item is always served from the connection it was created on.
        return client.getPresignedDownloadURL(storeItem, false, PRESIGN_URL_VALIDITY_MINUTES);
    }

    @Override
    public FileStoreItem createItem(UploadedFile file, String bucket, String backendConnectionId, ItemRestriction readRestriction, ItemRestriction writeRestriction, String creatorServiceId, UserSession userSession, boolean performUserRestrictionChecks) throws SystemException {
        LOGGER.info("createItem file={}, bucket={}, backendConnectionId={}, readRestriction=..., writeRestriction=..., userSession=...",
                file.getFileName(), bucket, backendConnectionId);

        FileStoragePersistenceHandler persistenceHandler = new FileStoragePersistenceHandler(getOpenSearchService());

        // This one random id becomes both the record id and the object key.
        String itemId = UUIDGenerator.randomUUID();

        try {
            // Finding a record under the new id aborts with FileStoreItemExistsException; the
            // not-found exception caught below is the normal path.
            FileStoreItem existingStoreItem = persistenceHandler.loadFileStoreItem(itemId);
            if (existingStoreItem != null)
                throw new FileStoreItemExistsException(itemId);
        } catch (FileStoreItemNotFoundException ignore) {
            // the freshly generated id is expected to be unused
        }

        // The client is resolved before the upload is read, so a bad connection id fails before
        // any bytes are consumed or stored.
        ObjectStorageClient client = getObjectStorageClient(backendConnectionId);

        // One timestamp serves as both creation and modification date of a new item.
        ZonedDateTime creationDate = ZonedDateTime.now();
        FileSizeAndChecksum fileSizeAndChecksum = getFileSizeAndCrc32(file);

        // The object key is the item id, so the reference can later locate the bytes from the
        // record alone.
        ObjectStoreReference objectStoreReference = new ObjectStoreReference(backendConnectionId, bucket, itemId);
        FileStoreItem fileItem = FileStoreItem.withId(itemId)
                .withCreator(userSession.getLoginName())
                .withCreatorServiceId(creatorServiceId)
                .withCreationDate(creationDate)
                .withModificationDate(creationDate)
                .withFilename(file.getFileName())
                .withContentType(file.getContentType().toString())
                .withFilesize(fileSizeAndChecksum.fileSize())
                .withChecksumCrc32(fileSizeAndChecksum.crc32)
                .withReadRestriction(readRestriction)
                .withWriteRestriction(writeRestriction)
                .withObjectStoreReference(objectStoreReference)
                .build();

        // When enabled, the creator must satisfy both the read and the write restriction. A null
        // restriction is rejected, so a user cannot create a file they could not open or change.
        if (performUserRestrictionChecks)
            validateFileRestrictionsOnCreate(fileItem, userSession);

        // The bytes go up first, so a record is never saved pointing at an object that was never
        // written.
        client.uploadFile(file, bucket, itemId, file.getContentType().toString());
        try {
            persistenceHandler.saveFileStoreItem(fileItem);
        } catch (Exception e) {
            // If the record cannot be saved, the uploaded object is removed and the original
            // exception rethrown, so no unreferenced object is left in the bucket.
            client.deleteFile(bucket, itemId);
            throw e;
        }

        return fileItem;
    }

    @Override
    public FileStoreItem updateFile(String itemId, UploadedFile file, UserSession userSession) throws SystemException {
        LOGGER.info("updateFile itemId={}, file={}, userSession=...", itemId, file.getFileName());

        FileStoragePersistenceHandler persistenceHandler = new FileStoragePersistenceHandler(getOpenSearchService());

        FileStoreItem storeItem = persistenceHandler.loadFileStoreItem(itemId);
        // Unlike create and delete, the write check here cannot be switched off.
        if (!storeItem.isWriteableBy(userSession))
            throw new FileStoreItemRightsException(itemId);

        FileSizeAndChecksum sizeAndChecksum = getFileSizeAndCrc32(file);

        ObjectStoreReference objectStoreReference = storeItem.getObjectStoreReference();
        ObjectStorageClient client = getObjectStorageClient(objectStoreReference.backendConnectionId());

        // The new content overwrites the object under the existing bucket and key, so the item id
        // and reference stay the same and only the record fields change.
        client.uploadFile(file, objectStoreReference.bucket(), objectStoreReference.fileKey(), file.getContentType().toString());

        // The updated record carries the new file's name, content type, size and checksum; the
        // stored item supplies the rest.
        FileStoreItem updatedFileItem = FileStoreItemFactory.createUpdatedFileItem(storeItem, file.getFileName(), file.getContentType().toString(), sizeAndChecksum.fileSize(), sizeAndChecksum.crc32);
        persistenceHandler.saveFileStoreItem(updatedFileItem);

        return updatedFileItem;
    }


    @Override
    public FileStoreItem updateItemMetadata(String itemId, FileStoreItemPutDto fileStoreItemPutDto, UserSession userSession) throws SystemException {
        LOGGER.info("updateItemMetadata itemId={}, fileStoreItemPutDto={}, userSession=...", itemId, fileStoreItemPutDto);

        FileStoragePersistenceHandler persistenceHandler = new FileStoragePersistenceHandler(getOpenSearchService());

        FileStoreItem storeItem = persistenceHandler.loadFileStoreItem(itemId);
        if (!storeItem.isWriteableBy(userSession))
            throw new FileStoreItemRightsException(itemId);

        // Only restrictions present in the request are checked. The user must still meet each new
        // one, so they cannot lock themselves out of the item.
        if (fileStoreItemPutDto.readRestriction != null) {
            validateFileRestriction(fileStoreItemPutDto.readRestriction, userSession, "The user does not fulfill updated Read Restrictions.");
        }
        if (fileStoreItemPutDto.writeRestriction != null) {
            validateFileRestriction(fileStoreItemPutDto.writeRestriction, userSession, "The user does not fulfill updated Write Restrictions.");
        }

        // The factory merges the request's fields into the stored item before it is saved back.
        FileStoreItem updatedFileItem = FileStoreItemFactory.createUpdatedFileItem(storeItem, fileStoreItemPutDto);
        persistenceHandler.saveFileStoreItem(updatedFileItem);

        return updatedFileItem;
    }

    @Override
    public void deleteItem(String itemId, UserSession userSession, boolean performUserRestrictionChecks) throws ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException, FileStoreItemNotFoundException, FileStoreItemRightsException, FileStorageIndexPreparationException, de.solnotor.bpc.api.exception.ModuleNotFoundException, ModuleInstanceNotFoundException, FileStoreConnectionException {
        LOGGER.info("deleteItem itemId={}, userSession=...", itemId);

        FileStoragePersistenceHandler persistenceHandler = new FileStoragePersistenceHandler(getOpenSearchService());
        FileStoreItem storeItem = persistenceHandler.loadFileStoreItem(itemId);

        // With checks disabled, any caller can delete once the record has loaded.
        if (performUserRestrictionChecks && !storeItem.isDeletableBy(userSession))
            throw new FileStoreItemRightsException(itemId);

        ObjectStoreReference objectStoreRef = storeItem.getObjectStoreReference();

        // The object is deleted before the index record. If the delete fails, the record stays,
        // so the item is still listed and the delete can be retried.
        getObjectStorageClient(objectStoreRef.backendConnectionId()).deleteFile(objectStoreRef.bucket(), objectStoreRef.fileKey());

        // The record goes only after the object delete returned without throwing.
        persistenceHandler.deleteFileStoreItem(itemId);
    }


    /**
     * Byte count of the upload paired with its CRC32 rendered as hex text.
     */
    private record FileSizeAndChecksum (long fileSize, String crc32) { }

    private FileSizeAndChecksum getFileSizeAndCrc32(UploadedFile file) throws SystemException {
        CRC32 crc = new CRC32();
        // The stream is read in 8 KiB chunks, so memory use does not grow with file size.
        byte[] buffer = new byte[8 * 1024];
        // Kept as a long so uploads above 2 GiB are counted correctly.
        long totalBytes = 0;
        try (InputStream instream = file.getInputStream()) {
            int bytesRead;

            while ((bytesRead = instream.read(buffer)) != -1) {
                // Only the bytesRead prefix of the buffer is hashed, because the last chunk is
                // usually shorter than 8 KiB.
                crc.update(buffer, 0, bytesRead);
                totalBytes += bytesRead;
            }
        } catch (IOException e) {
            // Read failures become an internal file storage error carrying the I/O message; the
            // try block closes the stream either way.
            throw new SystemException(BpcErrorCode.FILE_STORAGE_INTERNAL_ERROR, "Error while reading uploaded file: " + e.getMessage());
        }
        // %08x yields eight zero-padded lowercase hex digits; a CRC of 0x1a2b becomes "00001a2b",
        // and an empty upload gives size 0 with "00000000".
        return new FileSizeAndChecksum(totalBytes, String.format("%08x", crc.getValue()));
    }

    private void validateFileRestrictionsOnCreate(FileStoreItem fileStoreItem, UserSession userSession) throws SystemException {
        // Both restrictions are checked, each with its own message so the caller sees which one
        // failed.
        validateFileRestriction(fileStoreItem.getReadRestriction(), userSession, "The user needs read access on the file they create.");
        validateFileRestriction(fileStoreItem.getWriteRestriction(), userSession, "The user needs write access on the file they create.");
    }

    private void validateFileRestriction(ItemRestriction itemRestriction, UserSession userSession, String message) throws SystemException {
        // A null, invalid or unmet restriction is rejected as a bad request. The null test comes
        // first, so isValid is never called on null.
        if (itemRestriction == null || !itemRestriction.isValid() || !itemRestriction.hasAccess(userSession)) {
            throw new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, message);
        }
    }

    /**
     * The pool hands out the client of the "file_storage" backend connection with the given id,
     * for its storage type.
     */
    private ObjectStorageClient getObjectStorageClient(String backendConnectionId) throws SystemException {
        return objectStorageClientPoolServiceTracker.getService().getObjectStorageClient(backendConnectionId);
    }
}
