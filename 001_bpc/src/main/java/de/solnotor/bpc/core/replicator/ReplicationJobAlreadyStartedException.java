/*
 * Reports an attempt to start a replication job a second time. The job ID fills the
 * ${replicationJobId} placeholder in the message.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;

public class ReplicationJobAlreadyStartedException extends ReplicationJobException {

	public ReplicationJobAlreadyStartedException(final String replicationJobId) {
		super(CoreErrorCode.REPLICATION_JOB_ALREADY_STARTED, "The replication job with the ID '${replicationJobId}' has already been started.",
				MapUtil.mapOf("replicationJobId", replicationJobId));
	}

}
