package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.Percolator;
import de.solnotor.bpc.api.PercolatorsProcessor;
import de.solnotor.bpc.api.db.exception.DataSourceNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;
import de.solnotor.bpc.core.replicator.logger.ReplicationJobLogData;
import de.solnotor.bpc.core.replicator.tailsync.logger.TailsyncLogData;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

/**
 * Services a replication job gets from its host: the OpenSearch service, the source connection,
 * lookup joins, percolators and log sinks.
 */
public interface ReplicationJobCallback {

	/**
	 * Called when a job ends, with the percolators processor that job used.
	 */
	void onFinished(final String replicationJobId, final ReplicationJob replicationJob, final PercolatorsProcessor percolatorsProcessor);

	OpenSearchService getOpenSearchService() throws ServiceNotFoundException;

	/**
	 * Returns the connection to the source database of the given replication job.
	 *
	 * @param replicationJob The ReplicationJob which needs a database connection.
	 */
	Connection getDatabaseConnection(
			final ReplicationJob replicationJob
	) throws ServiceNotFoundException, DataSourceNotFoundException, SQLException;

	/**
	 * Returns the lookup joins for the source of the given replication job.
	 *
	 * @param replicationJob The {@link ReplicationJob} whose lookup joins are requested.
	 */
	LookupJoins getLookupJoins(final ReplicationJob replicationJob);

	/**
	 * Returns the percolators of the given index that count as valid.
	 */
	Set<Percolator> getAllValidPercolatorsFromIndex(final OpenSearchService oss, final String index) throws ServiceNotFoundException;

	void persistReplicationJobLogData(final ReplicationJobLogData logData);

	void logTailsyncData(final TailsyncLogData logData);

}
