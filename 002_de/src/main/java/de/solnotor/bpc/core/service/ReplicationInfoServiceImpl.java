/*
 * Reports the replication job whose target is a given index, looked up in the job list of a
 * ReplicationManager obtained through a service tracker. The tracker is created in the constructor
 * and stopped on shutdown.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.service.ReplicationInfoService;
import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationManager;
import de.solnotor.bpc.core.utils.BpcService;
import de.solnotor.bpc.core.utils.BpcServicesTracker;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

public class ReplicationInfoServiceImpl implements ReplicationInfoService, BpcService {

	private final static Logger LOG = Logger.getLogger(ReplicationInfoServiceImpl.class.getName());

	private final BundleContext bundleContext;

	private final BpcServicesTracker<ReplicationManager> replicationManagerTracker;

	/**
	 * Creates a new instance of the ReplicationInfoService.
	 *
	 * @param ctx the {@link BundleContext} to use.
	 */
	public ReplicationInfoServiceImpl(BundleContext ctx) {
		bundleContext = ctx;
		replicationManagerTracker = new BpcServicesTracker<>(ctx, ReplicationManager.class);
	}

	@Override
	public BundleContext getBundleContext() {
		return bundleContext;
	}

	@Override
	public void shutdownService() {
		LOG.info("shutdownService");

		BpcServicesTracker.stopAll(this);
	}

	@Override
	public Map<String, Object> getReplicationJob(String dataIndex) {
		LOG.info("getReplicationJob dataIndex=" + dataIndex);

		try {
			Map<String, Object> result = new HashMap<>();
			for (ReplicationJob job : replicationManagerTracker.getService().getJobs()) {
				if (dataIndex.equals(job.getTarget().getIndex())) {
					Map<String, Object> replicationMap = new HashMap<>();
					replicationMap.put("Job", job.getTarget().getIndex());
					replicationMap.put("errorCount", job.getStats().getErrorCount());
					replicationMap.put("lastRunEnd", job.getStats().getLastRunEndDate());
					replicationMap.put("currentErrorMessage", job.getStats().getCurrentErrorMessage());
					// sourceAndTargetConsistent is present only when the job's consistency check
					// is enabled, so callers must handle the key being absent.
					if (job.getConsistencyCheck().isEnabled()) {
						replicationMap.put("sourceAndTargetConsistent", job.getConsistencyCheck().isSourceAndTargetConsistent());
					}
					result.put("id", job.getId());
					result.put("replication", replicationMap);
				}
			}
			return result;
		} catch (Exception e) {
			Map<String, Object> result = new HashMap<>();
			result.put("error", "Can't get replication job information: " + e.getLocalizedMessage());
			return result;
		}
	}
}
