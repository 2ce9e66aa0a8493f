/*
 * Declares deleting an index by name with untyped options. The checked exceptions separate a
 * missing service or module, a missing index, and other OpenSearch failures.
 */
package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

public interface ExtOpenSearchService {

    void deleteIndex(String indexName, Object options)
            throws ServiceNotFoundException, OpenSearchRelatedException, ModuleNotFoundException,
            OpenSearchIndexNotFoundException;
}
