package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.utils.BpcServicesTracker;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.tasks.CancelTasksRequest;
import org.elasticsearch.client.tasks.CancelTasksResponse;
import org.elasticsearch.client.tasks.TaskId;
import org.elasticsearch.client.tasks.TaskSubmissionResponse;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.ReindexRequest;
import org.osgi.framework.BundleContext;

/**
 * The ShadowCopyTask executes the shadow copy within Cron4j.
 *
 */
public class ShadowCopyTask extends Task {
    private final static Logger LOG = Logger.getLogger(ShadowCopyTask.class.getName());

    private final BpcServicesTracker<ElasticsearchService> elasticsearchServiceTracker;
    private final BpcServicesTracker<ModuleManager> moduleManagerTracker;

    // information from the associated replication job
    private final ReplicationJob replicationJob;
    private final String replicationJobId; // identifier from the associated job

    /**
     * Set once by terminate and never reset. Execute checks it between steps, so a termination
     * takes effect at the next check, not in the middle of a step.
     */
    private volatile boolean terminated = false; // termination detection
    /**
     * Non-null only between submitting the reindex task and its completion, so terminate cancels
     * only a task that may still be running.
     */
    private volatile TaskId reindexTaskId; // the currently running reindex task id; for a task cancellation on forced kill

    public ShadowCopyTask(BundleContext bundleContext, ReplicationJob replicationJob) {
        this.replicationJob = replicationJob;
        this.replicationJobId = replicationJob.getId();
        this.reindexTaskId = null;

        elasticsearchServiceTracker = new BpcServicesTracker<ElasticsearchService>(bundleContext, ElasticsearchService.class);
        moduleManagerTracker = new BpcServicesTracker<ModuleManager>(bundleContext, ModuleManager.class);
    }

    public String getReplicationJobId() {
        return replicationJobId;
    }

    /**
     * Cron4j reads these flags. Stopping is supported and shows up as context.isStopped(), which
     * execute checks between steps; pausing is not supported.
     */
    public boolean canBePaused() {
        return false;
    }

    public boolean canBeStopped() {
        return true;
    }

    public boolean supportsStatusTracking() {
        return false;
    }

    @Override
    public boolean supportsCompletenessTracking() {
        return super.supportsCompletenessTracking();
    }

    private CoreModule getCoreModule() throws ServiceNotFoundException, ModuleNotFoundException {
        return moduleManagerTracker.getService().getModuleByClass(CoreModule.class);
    }

    /**
     * Only the first call cancels the reindex task and stops the trackers. The flag is set before
     * cancelling, so execute stops at its next check even if the cancellation fails.
     */
    public void terminate() {
        LOG.info(replicationJobId + ": terminate");

        if (!terminated) {
            terminated = true;

            // cancel a currently running reindex task to prevent further processing
            if (reindexTaskId != null) {
                try {
                    cancelTask(reindexTaskId);
                } catch (ServiceNotFoundException ex) {
                    LOG.log(Level.WARNING, replicationJobId + ": Failed to cancel a running reindex task due to missing Elasticsearch service.", ex);
                } catch (ElasticsearchRelatedException ex) {
                    LOG.log(Level.SEVERE, replicationJobId + ": Failed to cancel a running reindex task due to an Elasticsearch problem.", ex);
                }
            }

            BpcServicesTracker.stopAll(this);
        }
    }

    /**
     * @param taskId A task identifier in the syntax of "nodeId:taskId" for example "3Vng2Le7QYyAfpB6arwdLA:3".
     * @return True if it was believed to have cancelled the task; false otherwise.
     */
    private boolean cancelTask(TaskId taskId) throws ServiceNotFoundException, ElasticsearchRelatedException {
        LOG.info(replicationJobId + ": cancelTask taskId=" + taskId);

        try {
            ElasticsearchService es = elasticsearchServiceTracker.getService();
            CancelTasksRequest cancelTasksRequest = new CancelTasksRequest.Builder()
                    .withTaskId(taskId)
                    .build();
            CancelTasksResponse response = es.getClient().tasks().cancel(cancelTasksRequest, RequestOptions.DEFAULT);
            if (response == null) {
                return false; // no response
            } else {
                // Returns true only when the response has neither node failures nor task failures;
                // a null failure list counts as none.
                if (response.getNodeFailures() != null && !response.getNodeFailures().isEmpty()) {
                    return false; // bec. node failures
                } else {
                    return response.getTaskFailures() == null || response.getTaskFailures().isEmpty(); // true -> bec. no task failures are there
                }
            }
        } catch (IOException ex) {
            // IOException and ElasticsearchException both surface as
            // ElasticsearchRelatedException, so callers handle a single type.
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    public boolean isTerminated() {
        return terminated;
    }

    /**
     * Creates a shadow copy of the replication target index and switches the alias to it.
     *
     * @param context TaskExecutionContext
     * @throws RuntimeException
     */
    public void execute(TaskExecutionContext context) throws RuntimeException {
        LOG.info(replicationJobId + ": execute context=" + context);

        final ShadowCopy shadowCopy = replicationJob.getShadowCopy();

        // skip the shadow copy task execution if it is already running for a given source; checked
        // and set under the ShadowCopy's lock, so two runs of the same job cannot both pass
        synchronized (shadowCopy) {
        if (shadowCopy.isRunning()) {
            LOG.warning(replicationJobId + ": Skipping the shadow copy task execution. There is already a running task for the source index/alias: " + replicationJob.getTarget().getIndex());
            return;
        }

        if (!replicationJob.isEnabled()) {
            LOG.warning(replicationJobId + ": Skipping the shadow copy task execution. The related replication job is disabled.");
            return;
        }

        if (!shadowCopy.isEnabled()) {
            LOG.warning(replicationJobId + ": Skipping the shadow copy task execution. It is disabled.");
            return;
        }

        // The checks above return before this point, so a skipped run leaves the running flag and
        // the run dates untouched. From here on, the finally block always resets running and
        // records the end time.
        shadowCopy.setRunning(true);
        shadowCopy.setLastRunStart(new Date());
        shadowCopy.setLastRunEnd(null);
        }

        // True only while a created target index is not yet live, and the finally block deletes it
        // in that case. An early return for a stop in that window also removes it.
        boolean targetIndexMustBeDeletedOnProblems = false;
        String targetIndexName = null;

        // Stays null if the service lookup fails; the finally block checks this and
        // targetIndexName before deleting.
        ElasticsearchService es = null;
        try {
            es = elasticsearchServiceTracker.getService();

            // get source alias name
            String sourceAliasName = replicationJob.getTarget().getIndex();
            LOG.info(replicationJobId + ": Source alias name to create a shadow copy from: " + sourceAliasName);

            if (context.isStopped() || isTerminated()) {
                LOG.warning(replicationJobId + ": Forced stop/termination of shadow copy task: " + sourceAliasName);
                return;
            }

            // check if the source alias exists
            if (!es.existsIndex(sourceAliasName)) {
                LOG.log(Level.SEVERE, replicationJobId + ": Source index/alias does not exist: " + sourceAliasName);
                throw new ShadowCopyException("Source index/alias does not exist: " + sourceAliasName);
            }

            // get physical source index name of the source alias; only one physical source index, if more exist, throw exception
            Set<String> sourceIndices = es.getIndexNamesWithAlias(sourceAliasName);
            // An alias with no physical index also fails here; exactly one index is required.
            if (sourceIndices.size() != 1) {
                LOG.log(Level.SEVERE, replicationJobId + ": Source alias '" + sourceAliasName + "' with multiple physical indices '" + sourceIndices + "' is not supported.");
                throw new ShadowCopyException("Source alias '" + sourceAliasName + "' with multiple physical indices '" + sourceIndices + "' is not supported.");
            }
            String sourceIndexName = sourceIndices.iterator().next();
            // The current source index is excluded from the cleanup below, and one more copy than
            // configured is kept. After the alias switch the source becomes a copy itself, and the
            // final cleanup trims back to the configured count. With keepCopiesCount 3, four older
            // copies survive this pass.
            LOG.info(replicationJobId + ": Source index name to create a shadow copy from: " + sourceIndexName);

            // Don't delete the current source index during the shadow copy progress! Because we will copy from this source
            // index to the target index. So, +1 extra

            // delete no longer necessary source indices (from previous shadow copies or the job induced source copy)
            deleteNoLongerUsedSourceIndices(es, sourceAliasName, sourceIndexName, shadowCopy.getKeepCopiesCount() + 1);

            // prepare the target index for shadowing
            targetIndexName = es.newIndexNameForAlias(sourceAliasName);
            LOG.info(replicationJobId + ": Target index name: " + targetIndexName);
            // The flag is still false at this point, so this failure never deletes an index that
            // this task did not create.
            if (es.existsIndex(targetIndexName)) {
                throw new ShadowCopyException("The target index '" + targetIndexName + "' exists already.");
            }

            if (context.isStopped() || isTerminated()) {
                LOG.warning(replicationJobId + ": Forced stop/termination of shadow copy task: " + sourceAliasName);
                return;
            }

            // create the target index
            Map<String, ?> defaultIndexCreationSettings = getCoreModule().getConfiguration().getSettingValue("esIndexCreationSettings").asMap(null);
            // The target is created with the core module's default creation settings, not with the
            // replication target's own creation settings.
            try {
                es.createIndex(targetIndexName, defaultIndexCreationSettings);
            } catch (Exception ex) {
                throw new ShadowCopyException("Failed to create the target index '" + targetIndexName + "'.", ex);
            }
            targetIndexMustBeDeletedOnProblems = true; // have to delete the target index in later exceptions if we made it to this point

            if (context.isStopped() || isTerminated()) {
                LOG.warning(replicationJobId + ": Forced stop of shadow copy task: " + sourceAliasName);
                return;
            }

            // set index mappings
            try {
                // The mapping is copied before reindexing, so the copied documents get the same
                // field types as in the source.
                es.copyIndexMapping(sourceIndexName, targetIndexName);
            } catch (ElasticsearchRelatedException ex) {
                throw new ShadowCopyException("Failed to set the source index mapping to the target index: " + targetIndexName);
            }

            if (context.isStopped() || isTerminated()) {
                LOG.warning(replicationJobId + ": Forced stop/termination of shadow copy task: " + sourceAliasName);
                return;
            }

            // copy source index meta data
            Map<String, Object> sourceIndexTypeMetaData = es.getMetaDataValues(sourceIndexName);
            // A source without metadata values leaves the target without them; only a failing
            // write aborts the run.
            if (sourceIndexTypeMetaData != null) {
                try {
                    es.setMetaDataValues(targetIndexName, sourceIndexTypeMetaData);
                } catch (Exception ex) {
                    throw new ShadowCopyException("Failed to set the meta data values of the source index '" + sourceIndexName + "' to the target index '" + targetIndexName + "'.", ex);
                }
            }

            if (context.isStopped() || isTerminated()) {
                LOG.warning(replicationJobId + ": Forced stop/termination of shadow copy task: " + sourceAliasName);
                return;
            }

            es.flushIndices(sourceIndexName); // so that all actual data is visible after reindex

            // reindex the source index to the target index copying data from start date until today
            LOG.info(replicationJobId + ": Reindex in progress ...");
            String lastUpdateTimestampColumn = replicationJob.getSource().getLastUpdateTimestampColumn();
            LOG.info(replicationJobId + ": Last update timestamp column name: " + lastUpdateTimestampColumn);
            Date replicationStartDate = replicationJob.getSettings().getReplicationStartDateAsDate();
            LOG.info(replicationJobId + ": Replication start date: " + replicationStartDate + " = " + replicationStartDate.getTime());
            // Only documents whose last update timestamp is at or after the replication start
            // date, compared in epoch milliseconds, are copied. Older documents are missing from
            // the new index.
            QueryBuilder filterQuery = QueryBuilders.rangeQuery(lastUpdateTimestampColumn).gte(replicationStartDate.getTime());
            LOG.info(replicationJobId + ": Filter query: " + filterQuery);
            ReindexRequest reindexRequest = new ReindexRequest();
            reindexRequest.setSourceIndices(sourceIndexName);
            reindexRequest.setDestIndex(targetIndexName);
            reindexRequest.setSourceQuery(filterQuery);
            // Refresh makes the copied documents searchable as soon as the task finishes, before
            // the alias points to the new index.
            reindexRequest.setRefresh(true);
            // Submitted as a background task, so its id can be stored and cancelled by terminate
            // while the wait below blocks.
            TaskSubmissionResponse reindexTaskResponse = es.getClient().submitReindexTask(reindexRequest, RequestOptions.DEFAULT);
            LOG.fine(replicationJobId + ": Reindex task response = " + reindexTaskResponse);
            reindexTaskId = new TaskId(reindexTaskResponse.getTask());
            if (context.isStopped() || isTerminated()) {
                LOG.warning(replicationJobId + ": Forced stop/termination of shadow copy task: " + sourceAliasName);
                // A stop may have come before the task id was stored, so cancel the reindex here too.
                try {
                    cancelTask(reindexTaskId);
                } catch (ServiceNotFoundException | ElasticsearchRelatedException ex) {
                    LOG.log(Level.SEVERE, replicationJobId + ": Failed to cancel a running reindex task.", ex);
                }
                return;
            }

            // wait for the running reindex task to complete
            long reindexTaskStartTime = System.currentTimeMillis();
            try {
                // Blocks until the reindex task ends. Failures are reported as
                // ShadowCopyException, and the target index is then deleted in the finally block.
                es.waitForTaskCompletionByPollingStatus(reindexTaskId, 3000);
            } catch (ElasticsearchRelatedException ex) {
                throw new ShadowCopyException("Reindex failed due to not completed reindex task. Source index:" + sourceIndexName + ", target index:" + targetIndexName, ex);
            }
            LOG.info(replicationJobId + ": Waited for reindex task completion: " + (System.currentTimeMillis() - reindexTaskStartTime) + " ms");
            // Cleared after completion, so a later terminate does not try to cancel a finished
            // task.
            reindexTaskId = null; // reset stored reindex task id
            if (context.isStopped() || isTerminated()) {
                LOG.warning(replicationJobId + ": Forced stop/termination of shadow copy task: " + sourceAliasName);
                return;
            }

            // now it's time for a switch from source index to target index using alias ---
            LOG.info(replicationJobId + ": Alias switching from source to target index.");
            try {
                // After this call the alias resolves to the target index.
                es.moveAlias(sourceIndexName, targetIndexName);
            } catch (Exception ex) {
                throw new ShadowCopyException("Alias modifications failed. Source index:" + sourceIndexName + ", target index:" + targetIndexName, ex);
            }
            targetIndexMustBeDeletedOnProblems = false; // don't delete the target index because we may have it as a shadow copy (new source index)

            es.closeIndex(sourceIndexName); // free resources for the now unused source index

            if (context.isStopped() || isTerminated()) {
                LOG.warning(replicationJobId + ": Forced stop/termination of shadow copy task: " + sourceAliasName);
                return;
            }
            // Second cleanup: the now live target index is excluded, and only keepCopiesCount
            // older copies remain, including the previous source.
            deleteNoLongerUsedSourceIndices(es, sourceAliasName, targetIndexName, shadowCopy.getKeepCopiesCount());

        } catch (ShadowCopyException ex) {
            // ShadowCopyException passes through unchanged; every other failure below is wrapped
            // into one that carries its message.
            LOG.log(Level.SEVERE, replicationJobId + ": Failed to perform the shadow copy task.", ex);
            throw ex;
        } catch (CancellationException ex) {
            // Treated as a normal end, so nothing is rethrown.
            LOG.info(replicationJobId + ": Shadow copy task terminated.");
            return;
        } catch (IllegalStateException ex) {
            // An interrupt wrapped in an IllegalStateException counts as a stop, not as a failure.
            if (ex.getCause() instanceof InterruptedException) {
                LOG.info(replicationJobId + ": Shadow copy task interrupted.");
                return;
            } else {
                LOG.log(Level.SEVERE, replicationJobId + ": Unexpectactly failed to perform the shadow copy task.", ex);
                throw new ShadowCopyException("Failed to perform the shadow copy task: " + ex.getMessage());
            }
        } catch (Throwable ex) {
            LOG.log(Level.SEVERE, replicationJobId + ": Unexpectactly failed to perform the shadow copy task.", ex);
            throw new ShadowCopyException("Failed to perform the shadow copy task: " + ex.getMessage());
        } finally {
            // delete unused target index in case of problems
            if (targetIndexMustBeDeletedOnProblems && targetIndexName != null) {
                LOG.info(replicationJobId + ": Problem occurred ... deleting the temporary target index: " + targetIndexName);
                try {
                    if (es != null) {
                        es.deleteIndex(targetIndexName);
                    }
                } catch (Throwable ex) {
                    LOG.log(Level.SEVERE, replicationJobId + ": Failed to delete the temporary target index: " + targetIndexName, ex);
                }
            }

            // Runs on every path after the running flag was set, including stops and failures.
            shadowCopy.setRunning(false);
            shadowCopy.setLastRunEnd(new Date());
        }
    }

    /**
     * Delete no longer necessary source indices (from previous shadow copies or the job induced source copy).
     *
     * @param es                        Elasticsearch service
     * @param sourceAliasName           Alias name of indices
     * @param indexToIgnore             The index to ignore (for example the current used index)
     * @param numberOfInstancesToKeep   The number of shadow copy indices to keep
     * @throws ElasticsearchRelatedException
     */

    private void deleteNoLongerUsedSourceIndices(ElasticsearchService es, String sourceAliasName, String indexToIgnore, int numberOfInstancesToKeep) throws ElasticsearchRelatedException {
        // Deletes in the computed order and aborts on the first failure, so the indices after it
        // stay. The list from getAllBpcIndexNamesWithAlias is modified in place, so it must be
        // mutable.
        LOG.info(replicationJobId + ": deleteNoLongerUsedSourceIndices es=..., sourceAliasName=" + sourceAliasName + ", indexToIgnore=" + indexToIgnore + ", numberOfInstancesToKeep=" + numberOfInstancesToKeep);

        // get all source indices with the sourceAliasName prefix (active index + shadow copy instances + old instance) and remove the indexToIgnore index from this list
        List<String> allIndices = es.getAllBpcIndexNamesWithAlias(sourceAliasName);
        LOG.info(replicationJobId + ": All indices with prefix '" + sourceAliasName + "': " + allIndices);
        allIndices.remove(indexToIgnore); // exclude the indexToIgnore from the list of all source indices to consider them during the delete check
        LOG.info(replicationJobId + ": Updated all indices with prefix '" + sourceAliasName + "': " + allIndices);

        // compute source indices to delete respecting the numberOfInstancesToKeep
        List<String> indicesToDelete = ShadowCopyTask.getElasticsearchIndiceNamesToDelete(allIndices, numberOfInstancesToKeep);
        LOG.info(replicationJobId + ": Indices to delete: " + indicesToDelete);

        // delete the computed indices
        if (indicesToDelete.isEmpty()) {
            LOG.info(replicationJobId + ": No source indices to delete.");
        } else {
            for (String indiceToDelete : indicesToDelete) {
                try {
                    es.deleteIndex(indiceToDelete);
                    LOG.info(replicationJobId + ": No longer used source index '" + indiceToDelete + "' deleted.");
                } catch (Exception ex) {
                    LOG.log(Level.SEVERE, replicationJobId + ": Could not delete the source index: '" + indiceToDelete + "'.");
                    throw new ShadowCopyException("Could not delete the source index: '" + indiceToDelete + "'.", ex);
                }
            }
        }
    }

    /**
     * It is expected, that all indiceNames have the same prefix (the same alias).
     *
     * @param indiceNames The indice names with the same alias.
     * @param numberOfInstancesToKeep The number of instances (without counting the currently live instance) to keep.
     * @return The (sub)list of instances to delete.
     */
    static public List<String> getElasticsearchIndiceNamesToDelete(List<String> indiceNames, int numberOfInstancesToKeep) {
        // A count of 0 deletes every name, and a count at or above the number of names deletes
        // none. Otherwise the names are sorted in place in descending order and all after the
        // first numberOfInstancesToKeep are returned. This relies on newer indices sorting higher
        // as strings. Example: idx-1 to idx-5 with 2 to keep gives idx-3, idx-2, idx-1.
        List<String> result = new ArrayList<>();
        if (numberOfInstancesToKeep == 0) {
            result.addAll(indiceNames);
        } else if (numberOfInstancesToKeep < indiceNames.size()) {
            // all indices have the same prefix; so the newest ones come first after sorting by name in reverse order
            Collections.sort(indiceNames);
            Collections.reverse(indiceNames);
            for (int i = numberOfInstancesToKeep; i < indiceNames.size(); i++) {
                result.add(indiceNames.get(i));
            }
        }

        return result;
    }

}
