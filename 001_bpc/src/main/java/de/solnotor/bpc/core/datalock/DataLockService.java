/*
 * Declares read, write and delete operations on data lock items by id, handing back raw OpenSearch
 * responses for reads.
 */
package de.solnotor.bpc.core.datalock;

import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import org.opensearch.action.get.GetResponse;
import org.opensearch.action.search.SearchResponse;

public interface DataLockService {

    /**
     * start and limit page through all items; the result is the whole search response rather than
     * a list of items.
     */
    SearchResponse getAllItems( Integer start, Integer limit ) throws ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    /**
     * Only getItem and deleteItem declare DataLockItemNotFoundException; the create and update
     * calls have no such case.
     */
    GetResponse getItem( String itemId ) throws ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException, DataLockItemNotFoundException;

    void createItem( String itemId, String jsonData ) throws ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    void updateItem( String itemId, String jsonData ) throws ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    void deleteItem( String itemId ) throws ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException, DataLockItemNotFoundException;

}
