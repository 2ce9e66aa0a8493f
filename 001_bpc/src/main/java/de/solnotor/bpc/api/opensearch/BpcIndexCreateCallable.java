package de.solnotor.bpc.api.opensearch;

import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * Supplies the creation step to BpcIndexState.prepareUsing, which stores the returned name as the
 * resolved index name.
 */
public interface BpcIndexCreateCallable {

    /**
     * Functional interface for creating a BPC index.
     * @param oss the service to create the index with
     * @return the name of the created index
     * @throws OpenSearchRelatedException
     * @throws ServiceNotFoundException
     * @throws ModuleNotFoundException
     */
    String createIndex(OpenSearchService oss) throws OpenSearchRelatedException, ServiceNotFoundException, ModuleNotFoundException;

}
