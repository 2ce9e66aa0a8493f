/*
 * Fixed error for disabled replication, with the REPLICATION_DISABLED code and no arguments.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.core.exception.CoreErrorCode;

public class ReplicationDisabledException extends ReplicationException {

	public ReplicationDisabledException() {
		super(CoreErrorCode.REPLICATION_DISABLED, "Replication is disabled");
	}

}
