/*
 * Deletes an Elasticsearch index while keeping replication and audit logging consistent around the
 * deletion. The constructor builds three service trackers from the bundle context, and deleteIndex
 * fetches all three services at the start of each call. It resolves the index's aliases, stops the
 * replication jobs that target those aliases, deletes the index and writes audit entries. It then
 * removes an attachments pipeline when there is a single alias and lets each alias's index state
 * react to the deletion. A finally block restarts whatever jobs were stopped, and shutdownService
 * hands this instance to BpcServicesTracker.stopAll.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.es.BpcIndexState;
import de.solnotor.bpc.api.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.api.service.ExtElasticsearchService;
import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationManager;

import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

public class ExtElasticsearchServiceImpl implements ExtElasticsearchService, BpcService {
    private static final Logger LOG = Logger.getLogger(ExtElasticsearchServiceImpl.class.getName());

    private final BundleContext bundleContext;

    /**
     * One tracker per service type, created once in the constructor. deleteIndex asks each tracker
     * for its service on every call rather than caching it.
     */
    private final BpcServicesTracker<ElasticsearchService> elasticsearchServiceTracker;
    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    private final BpcServicesTracker<ReplicationManager> replicationManagerTracker;

    public ExtElasticsearchServiceImpl(BundleContext bundleContext) {
        LOG.info("ExtElasticsearchServiceImpl bundleContext=...");
        this.bundleContext = bundleContext;

        this.elasticsearchServiceTracker = new BpcServicesTracker<>(bundleContext, ElasticsearchService.class);
        this.coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
        this.replicationManagerTracker = new BpcServicesTracker<>(bundleContext, ReplicationManager.class);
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
    public void deleteIndex(String indexName, Object initiator) throws ServiceNotFoundException, ElasticsearchRelatedException {
        LOG.info("deleteIndex indexName=" + indexName + ", initiator=...");

        // All three services are fetched before any job is stopped or the index is touched.
        ElasticsearchService es = elasticsearchServiceTracker.getService();
        CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
        ReplicationManager replicationManager = replicationManagerTracker.getService();

        // get aliases of the index that should be deleted
        Set<String> aliasesOfIndexName = es.getAliasesForIndexName(indexName);

        // stop all replication jobs using the index that should be deleted
        List<ReplicationJob> relatedReplicationJobs = null;
        // Jobs are only stopped when maintenance mode is off and replication is enabled. Otherwise
        // relatedReplicationJobs stays null and the finally block restarts nothing.
        if (!coreBundleConfiguration.isMaintenanceModeEnabled() && replicationManager.isReplicationEnabled()) {
            relatedReplicationJobs = replicationManager.getJobsUsingTargetIndexAliases(aliasesOfIndexName);
            for (ReplicationJob relatedReplicationJob : relatedReplicationJobs) {
                replicationManager.stopReplicationJob(relatedReplicationJob.getId());
                SystemAuditLog.info("ReplicationJobStopped", "Replication job '" + relatedReplicationJob.getId() + "' stopped. Caused by deletion of index '" + indexName + "'.");
            }
        }

        // The try begins only after the jobs are stopped, so the finally restarts them even if the
        // deletion, pipeline removal or index-state handling throws.
        try {
            // delete the index
            es.deleteIndex(indexName);
            // A String initiator is logged by name and a UserSession by session. Any other type,
            // or null, deletes without a user audit entry.
            if (initiator instanceof String) {
                UserAuditLog.info((String) initiator, "ElasticsearchIndexDeleted", "Elasticsearch index '" + indexName + "' deleted.");
            } else if (initiator instanceof UserSession) {
                UserAuditLog.info((UserSession) initiator, "ElasticsearchIndexDeleted", "Elasticsearch index '" + indexName + "' deleted.");
            }

            // delete the attachments pipeline if exists
            if (aliasesOfIndexName.size() == 1) {
                String alias = aliasesOfIndexName.iterator().next();
                if (es.existsAttachmentsPipeline(alias)) {
                    es.deleteAttachmentsPipeline(alias);
                }
            }

            // let the index states of the aliases handle the deleted index
            if (aliasesOfIndexName.size() >= 1) {
                for (String aliasOfIndexName : aliasesOfIndexName) {
                    // Only aliases that already have an index state are notified, so aliases
                    // without one are skipped rather than queried.
                    if (es.hasIndexState(aliasOfIndexName)) {
                        BpcIndexState indexState = es.getIndexState(aliasOfIndexName);
                        indexState.handleDeletedIndex(indexName);
                    }
                }
            }
        } finally {
            // restart all stopped replication jobs
            if (relatedReplicationJobs != null) {
                // Restarts the same job objects collected before the deletion, logging a system
                // audit entry for each.
                for (ReplicationJob relatedReplicationJob : relatedReplicationJobs) {
                    replicationManager.startReplicationJob(relatedReplicationJob);
                    SystemAuditLog.info("ReplicationJobRestarted", "Replication job '" + relatedReplicationJob.getId() + "' restarted. Caused by deletion of index '" + indexName + "'.");
                }
            }
        }
    }

}
