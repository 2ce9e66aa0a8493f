/*
 * Stores, reads and removes one restart timestamp per replication job in an OpenSearch index's
 * metadata. The key is a fixed prefix followed by the job id, so jobs sharing an index keep
 * separate values. Values are kept as epoch milliseconds and turned back into a Timestamp on read.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.sql.Timestamp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LastUpdateTimestampOnRestartHandler {
    private static final Logger LOGGER = LogManager.getLogger(LastUpdateTimestampOnRestartHandler.class);
    private final String replicationJobId;
    private final OpenSearchService oss;
    private final String index;

    public LastUpdateTimestampOnRestartHandler(String replicationJobId, OpenSearchService oss, String index) {
        this.replicationJobId = replicationJobId;
        this.oss = oss;
        this.index = index;
    }

    public String getReplicationJobId() {
        return replicationJobId;
    }

    public String getIndex() {
        return index;
    }

    /**
     * Returns null when the stored value is not a Number, including when it is null; any Number is
     * read with longValue.
     */
    public Timestamp readFromIndex() {
        LOGGER.debug("readLastUpdateTimestampOnRestartFromIndex");
        final Object lastUpdateTimestampOnRestartObject = oss.getMetaDataValue(index, "last_update_timestamp:::" + replicationJobId);
        if (lastUpdateTimestampOnRestartObject instanceof Number) {
            return new Timestamp(((Number) lastUpdateTimestampOnRestartObject).longValue());
        }
        return null;
    }

    public void deleteFromIndex() throws OpenSearchRelatedException {
        LOGGER.debug("deleteLastUpdateTimestampOnRestartFromIndex");
        oss.removeMetaDataValue(index, "last_update_timestamp:::" + replicationJobId);
    }

    public void saveToIndex(Timestamp timestamp) throws OpenSearchRelatedException {
        LOGGER.debug("saveLastUpdateTimestampOnRestartToIndex timestamp=...");
        // getTime gives epoch milliseconds, which is the form readFromIndex expects; a null
        // timestamp throws NullPointerException here.
        oss.setMetaDataValue(index, "last_update_timestamp:::" + replicationJobId, timestamp.getTime());
    }
}
