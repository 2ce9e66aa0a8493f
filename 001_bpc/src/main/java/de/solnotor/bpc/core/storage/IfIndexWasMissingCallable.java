package de.solnotor.bpc.core.storage;

/**
 * Called by StoragePersistenceHandler.createIndexIfMissing when it has just created the store's
 * index, with the name (the alias) of that index.
 */
public interface IfIndexWasMissingCallable {

    void doSomethingWithTheMissingIndex(String indexName);

}
