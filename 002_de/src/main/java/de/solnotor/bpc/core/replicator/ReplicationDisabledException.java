/*
 * Signals disabled replication, always with code REPLICATION_DISABLED and a fixed message; takes
 * no arguments.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.core.exception.CoreErrorCode;

public class ReplicationDisabledException extends ReplicationException {

    public ReplicationDisabledException() {
        super(CoreErrorCode.REPLICATION_DISABLED, "Replication is disabled");
    }

}
