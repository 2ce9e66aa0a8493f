/*
 * Contract for listing, reading, creating, updating and deleting file store items on behalf of a
 * user session. Every operation receives the caller's UserSession. Each method's checked
 * exceptions, such as missing items, denied rights, absent services or modules and index problems,
 * tell callers which failures to handle. Items come back as FileStoreItem, or as a FileStoreItems
 * page for listings.
 */
package de.solnotor.bpc.api.filestorage;

import de.solnotor.bpc.api.ItemRestriction;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexMappingNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.filestorage.exception.FileStorageIndexPreparationException;
import de.solnotor.bpc.api.filestorage.exception.FileStoreBadSortQueryException;
import de.solnotor.bpc.api.filestorage.exception.FileStoreConnectionException;
import de.solnotor.bpc.api.filestorage.exception.FileStoreItemNotFoundException;
import de.solnotor.bpc.api.filestorage.exception.FileStoreItemRightsException;
import de.solnotor.bpc.api.multipart.UploadedFile;
import de.solnotor.bpc.api.storage.exception.StoreItemNotFoundException;
import de.solnotor.bpc.api.storage.exception.StoreNotFoundException;

import java.net.URL;

import org.jetbrains.annotations.NotNull;

public interface FileStorageService {

    /**
     * Returns one page of items. start and limit select the page, and query, sort and filter
     * narrow and order it. A sort string that cannot be used is reported as
     * FileStoreBadSortQueryException.
     */
    FileStoreItems getItems(
            Integer start,
            Integer limit,
            String query,
            String sort,
            String filter,
            @NotNull UserSession userSession) throws ServiceNotFoundException, OpenSearchIndexNotFoundException, OpenSearchRelatedException, OpenSearchIndexMappingNotFoundException, FileStorageIndexPreparationException, FileStoreBadSortQueryException;

    /**
     * Looks up one item by id and reports an unknown id and a denied right as separate exceptions.
     */
    FileStoreItem getItem(String id, UserSession userSession) throws ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException, FileStoreItemNotFoundException, FileStoreItemRightsException, FileStorageIndexPreparationException;

    /**
     * Yields a URL for downloading the item's content. The declared exceptions include the item
     * and rights failures of getItem plus module lookups.
     */
    URL getPresignedDownloadUrl(String id, UserSession userSession) throws OpenSearchIndexNotFoundException, OpenSearchRelatedException, FileStorageIndexPreparationException, FileStoreItemNotFoundException, ServiceNotFoundException, FileStoreItemRightsException, ModuleNotFoundException, ModuleInstanceNotFoundException;

    /**
     * Stores the upload under the given object store connection and bucket, with its read and
     * write restrictions and the creating service id. The isTemporary flag is passed through to
     * the implementation.
     */
    FileStoreItem createItem(UploadedFile uploadedFile, String objectStoreConnectionId, String bucketName, ItemRestriction readRestriction, ItemRestriction writeRestriction, String serviceId, UserSession userSession, boolean isTemporary) throws SystemException;

    /**
     * Replaces the stored content of an existing item and returns the updated item.
     */
    FileStoreItem updateFile(String id, UploadedFile uploadedFile, UserSession userSession) throws SystemException;

    /**
     * Applies the filename and restrictions from the DTO to an existing item without new file
     * content.
     */
    FileStoreItem updateItemMetadata(String id, FileStoreItemPutDto fileStoreItemPutDto, UserSession userSession) throws SystemException;

    /**
     * isTotallyDelete selects the kind of deletion. The exceptions include store, connection and
     * rights failures besides lookup errors.
     */
    void deleteItem(String id, UserSession userSession, boolean isTotallyDelete) throws ServiceNotFoundException, OpenSearchRelatedException, StoreNotFoundException, StoreItemNotFoundException, OpenSearchIndexNotFoundException, FileStoreItemNotFoundException, FileStoreItemRightsException, FileStorageIndexPreparationException, ModuleNotFoundException, ModuleInstanceNotFoundException, FileStoreConnectionException;
}
