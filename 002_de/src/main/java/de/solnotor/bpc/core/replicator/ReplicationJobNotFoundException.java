/*
 * Signals a failed lookup of a replication job by id, passing the REPLICATION_JOB_NOT_FOUND code,
 * a message template with a ${replicationJobId} placeholder and a map that supplies that id.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.MapUtil;

public class ReplicationJobNotFoundException extends ReplicationJobException {

    public ReplicationJobNotFoundException (String replicationJobId) {
        super(
            CoreErrorCode.REPLICATION_JOB_NOT_FOUND,
            "Did not find the replication job with the id '${replicationJobId}'.",
            MapUtil.mapOf(
                "replicationJobId", replicationJobId
            )
        );
    }

}
