/*
 * Converts OpenSearch failures caught by the forms manager into a system exception, picking the
 * index-not-found error code or the general OpenSearch error code from the constructor used.
 */
package de.solnotor.bpc.module.forms;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;

public class PersistenceLayerException extends SystemException {

    public PersistenceLayerException(OpenSearchIndexNotFoundException ex) {
        super(FormsErrorCode.PERSISTENCE_LAYER_OPENSEARCH_INDEX_NOT_FOUND, ex);
    }

    public PersistenceLayerException(OpenSearchRelatedException ex) {
        super(FormsErrorCode.PERSISTENCE_LAYER_OPENSEARCH_GENERAL_ERROR, ex);
    }
}
