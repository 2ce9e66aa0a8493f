/*
 * Declares item storage in named stores backed by OpenSearch indices: store names map to index
 * names, and items are listed, fetched, created, updated and deleted on behalf of a user session.
 * Failures are split into exceptions for a missing service or store, a missing or duplicate item,
 * rights, validation, JSON and index preparation.
 */
package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcDataFilter;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcDataSort;
import de.solnotor.bpc.api.storage.StoreItem;
import de.solnotor.bpc.api.storage.StoreItems;
import de.solnotor.bpc.api.storage.exception.StorageGeneralException;
import de.solnotor.bpc.api.storage.exception.StoreIndexPreparationException;
import de.solnotor.bpc.api.storage.exception.StoreItemExistsAlreadyException;
import de.solnotor.bpc.api.storage.exception.StoreItemJsonException;
import de.solnotor.bpc.api.storage.exception.StoreItemNotFoundException;
import de.solnotor.bpc.api.storage.exception.StoreItemRightsException;
import de.solnotor.bpc.api.storage.exception.StoreItemValidationException;
import de.solnotor.bpc.api.storage.exception.StoreNotFoundException;

import java.util.List;
import java.util.Set;

public interface StorageService {

    String getIndexName(String storeName);

    /**
     * Takes store-name globs, so one call can resolve many stores to their index names.
     */
    Set<String> getIndexNames(Set<String> storeNameGlobs);

    /**
     * Parameter order matters: this overload takes limit before offset, while the filter-and-sort
     * overload takes offset before limit, so mixing them up swaps the paging values.
     */
    StoreItems getItems(String storeName, Integer limit, Integer offset, String query, String fields, String sort, String user, UserSession userSession)
            throws ServiceNotFoundException, OpenSearchRelatedException, StorageGeneralException, StoreNotFoundException;

    /**
     * Structured filters and sorters replace the string fields and sort, and this overload does
     * not declare StorageGeneralException.
     */
    StoreItems getItems(String storeName, Integer offset, Integer limit, String query, List<BpcDataFilter> filters, List<BpcDataSort> sorters, String user, UserSession userSession)
            throws ServiceNotFoundException, OpenSearchRelatedException, StoreNotFoundException;

    StoreItem getItem(String storeName, String itemId, UserSession userSession)
            throws ServiceNotFoundException, OpenSearchRelatedException, StoreNotFoundException, StoreItemNotFoundException, StoreItemRightsException;

    /**
     * createItem returns nothing and fails if the item already exists. updateOrCreateItem returns
     * the stored item and can instead fail on rights.
     */
    void createItem(String storeName, StoreItem item, UserSession userSession)
            throws ServiceNotFoundException, OpenSearchRelatedException, StoreItemExistsAlreadyException, StoreIndexPreparationException, StoreItemJsonException, StoreNotFoundException, StoreItemValidationException;

    StoreItem updateOrCreateItem(String storeName, StoreItem item, UserSession userSession)
            throws ServiceNotFoundException, OpenSearchRelatedException, StoreItemRightsException, StoreIndexPreparationException, StoreNotFoundException, StoreItemJsonException, StoreItemValidationException;

    /**
     * Delete returns a StoreItem and, like getItem, can fail for a missing store, a missing item
     * or insufficient rights.
     */
    StoreItem deleteItem(String storeName, String itemId, UserSession userSession)
            throws ServiceNotFoundException, OpenSearchRelatedException, StoreNotFoundException, StoreItemNotFoundException, StoreItemRightsException;

}
