/*
 * Declares the operations that keep lookup-join data current. These cover clearing lookup caches
 * and refreshing the joins of everything, of one replication job, of one log service or of a
 * prepared LookupJoinUpdaterData. They also cover registering for and handling index operations
 * reported by the Elasticsearch plugin, and stopping.
 */
package de.solnotor.bpc.core.lookupjoins;

import de.solnotor.bpc.core.es.plugin.response.IndexOperation;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.replicator.ReplicationJobNotFoundException;

public interface LookupJoinsManager {

	void stop();

	void clearLookupJoinCaches() throws ServiceNotFoundException, ModuleNotFoundException;

	void refreshAllLookupJoins()
			throws InterruptedException, LookupJoinsException, ServiceNotFoundException, ElasticsearchRelatedException;

	void refreshLookupJoinsOfReplicationJob(String replicationJobName)
			throws InterruptedException, ReplicationJobNotFoundException, ServiceNotFoundException, ElasticsearchRelatedException;

	void refreshLookupJoinsOfLogService(String logServiceName)
			throws InterruptedException, ModuleNotFoundException, ModuleInstanceNotFoundException, LookupJoinsException, ServiceNotFoundException, ElasticsearchRelatedException;

	/**
	 * An InterruptedException thrown here makes LookupJoinsUpdater.call return false instead of
	 * propagating.
	 */
	void refreshLookupJoins(LookupJoinUpdaterData updaterData) throws InterruptedException, ServiceNotFoundException, ElasticsearchRelatedException;

	void registerForElasticsearchChanges() throws ServiceNotFoundException;

	void handleElasticsearchBpcPluginIndexOperation(IndexOperation indexOperation) throws ServiceNotFoundException;

}
