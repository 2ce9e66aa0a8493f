/*
 * Deletes one Elasticsearch index from the Karaf shell and cleans up around it. execute looks up
 * the index's aliases and pauses the replication jobs that target those aliases. It then deletes
 * the index and, when there is exactly one alias, that alias's attachments pipeline. A finally
 * block restarts the paused jobs. The three service trackers are created in init before execute
 * runs and released in destroy. A successful deletion goes to the user audit log, and each stop
 * and restart of a job goes to the system audit log.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.CoreBundleConfiguration;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationManager;
import de.solnotor.bpc.core.utils.BpcServicesTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Argument;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Completion;
import org.apache.karaf.shell.api.action.lifecycle.Destroy;
import org.apache.karaf.shell.api.action.lifecycle.Init;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.osgi.framework.BundleContext;

@Command(
        scope = "es",
        name = "delete",
        description = "Delete an Elasticsearch index."
)
@Service
public class ElasticsearchDeleteIndexCommand implements Action {

    @Reference
    private BundleContext bundleContext;

    @Argument(
            index = 0,
            name = "name",
            description = "Name of the index to delete",
            required = true,
            multiValued = false
    )
    @Completion(ElasticsearchIndexNameCompleter.class)
    private String indexName;

    private BpcServicesTracker<ElasticsearchService> elasticsearchServiceTracker;
    private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    private BpcServicesTracker<ReplicationManager> replicationManagerTracker;

    @Init
    public void init() {
        elasticsearchServiceTracker = new BpcServicesTracker<>(bundleContext, ElasticsearchService.class);
        coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
        replicationManagerTracker = new BpcServicesTracker<>(bundleContext, ReplicationManager.class);
    }

    @Destroy
    public void destroy() {
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public Object execute() throws Exception {
        ElasticsearchService elasticsearchService = elasticsearchServiceTracker.getService();
        CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
        ReplicationManager replicationManager = replicationManagerTracker.getService();

        // The aliases are read before deleteIndex runs, and this one set drives both the job
        // lookup and the pipeline cleanup that follow.
        Set<String> aliasesOfIndexName = elasticsearchService.getAliasesForIndexName(indexName);

        // Stop related replication jobs
        List<ReplicationJob> relatedReplicationJobs = null;
        try {
            // relatedReplicationJobs stays null when maintenance mode is on or replication is off,
            // and in that case the finally block restarts nothing.
            if (!coreBundleConfiguration.isMaintenanceModeEnabled() && replicationManager.isReplicationEnabled()) {
                List<ReplicationJob> jobsToStop = replicationManager.getJobsUsingTargetIndexAliases(aliasesOfIndexName);
                relatedReplicationJobs = new ArrayList<>();
                for (ReplicationJob relatedReplicationJob : jobsToStop) {
                    replicationManager.stopReplicationJob(relatedReplicationJob.getId());
                    // A job is recorded only after its stop call returns, so if stopping fails
                    // partway, only the jobs already stopped are restarted.
                    relatedReplicationJobs.add(relatedReplicationJob);
                    SystemAuditLog.info("ReplicationJobStopped",
                            "Replication job '" + relatedReplicationJob.getId() + "' stopped. Caused by deletion of index '" + indexName + "'.");
                }
            }

            // Delete the index
            elasticsearchService.deleteIndex(indexName);
            // Delete the attachments pipeline of the single alias, if it exists
            if (aliasesOfIndexName.size() == 1) {
                // With zero aliases or several, no pipeline is touched; with exactly one, e.g.
                // {orders}, the pipeline for orders is removed only if it exists.
                String alias = aliasesOfIndexName.iterator().next();
                if (elasticsearchService.existsAttachmentsPipeline(alias)) {
                    elasticsearchService.deleteAttachmentsPipeline(alias);
                }
            }
            UserAuditLog.info("[KARAFSHELL]", "ElasticsearchIndexDeleted", "Elasticsearch index '" + indexName + "' deleted");
        } catch (ElasticsearchRelatedException ex) {
            // An Elasticsearch failure is reported on the console instead of being thrown; any
            // other exception reaches the shell after the finally block has run.
            System.out.println("Failed to delete '" + indexName + "'.");
            return null;
        } finally {
            // This runs after success and after failure alike, so stopped jobs are restarted even
            // when the index could not be deleted.
            if (relatedReplicationJobs != null) {
                // Restart replication jobs only if they were stopped previously
                for (ReplicationJob relatedReplicationJob : relatedReplicationJobs) {
                    replicationManager.startReplicationJob(relatedReplicationJob);
                    SystemAuditLog.info("ReplicationJobRestarted",
                            "Replication job '" + relatedReplicationJob.getId() + "' restarted. Caused by deletion of index '" + indexName + "'.");
                }
            }
        }

        return null;
    }
}
