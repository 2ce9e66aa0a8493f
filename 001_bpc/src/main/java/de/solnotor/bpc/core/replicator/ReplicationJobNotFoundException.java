/*
 * Reports an unknown replication job ID under REPLICATION_JOB_NOT_FOUND. The ID fills the message
 * placeholder.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;

public class ReplicationJobNotFoundException extends ReplicationJobException {

	public ReplicationJobNotFoundException(final String replicationJobId) {
		super(CoreErrorCode.REPLICATION_JOB_NOT_FOUND, "Did not find the replication job with the id '${replicationJobId}'.",
				MapUtil.mapOf("replicationJobId", replicationJobId));
	}

}
