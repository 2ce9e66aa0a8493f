package de.solnotor.bpc.api.opensearch;

import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

/**
 * Usage state of the index behind one alias: which concrete index is used, and whether it has
 * still to be found or created.
 */
public interface BpcIndexState {

    /**
     * Stops listening for deleted indices. The state is not usable afterwards.
     */
    void destroy();

    /**
     * Resolves the index behind the alias, or creates it with the given callable when there is
     * none. Returns normally only when an index name is held.
     */
    void prepareUsing(BpcIndexCreateCallable indexCreateCallable)
            throws BpcIndexStateException, OpenSearchRelatedException, ServiceNotFoundException, ModuleNotFoundException;

    boolean isValid();

    String getAlias();

    /**
     * @return the concrete index name, or null when it is not resolved or does not exist
     */
    String getIndexName();

    /**
     * Forgets the resolved index, so the next prepareUsing looks it up again.
     */
    void reset();

    /**
     * Lets the state react on the deletion of the given index.
     */
    void handleDeletedIndex(String nameOfDeletedIndex);
}
