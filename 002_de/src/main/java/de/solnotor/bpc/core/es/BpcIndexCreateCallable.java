package de.solnotor.bpc.core.es;

import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;

/**
 * Supplies the creation step to BpcIndexState.isPrepared, which stores the returned name as the
 * resolved index name.
 */
public interface BpcIndexCreateCallable {

    /**
     * Functional interface for creating a BPC index.
     * @return the name of the created index
     * @throws ElasticsearchRelatedException
     * @throws ServiceNotFoundException
     * @throws ModuleNotFoundException
     */
    String createIndex() throws ElasticsearchRelatedException, ServiceNotFoundException, ModuleNotFoundException;

}
