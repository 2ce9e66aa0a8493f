/*
 * A Quartz job that replaces the index behind a replication job's alias with a freshly filled
 * copy, then prunes old copies. execute takes the ReplicationJob from the job data map, claims the
 * ShadowCopy running flag under that object's lock, gets the OpenSearch service through a services
 * tracker and hands off to performShadowCopy. That method creates the new index, copies mapping
 * and metadata, runs a filtered server-side reindex, moves the alias, closes the old index and
 * deletes surplus copies. interrupt, which can be called while execute runs, sets a volatile
 * cancelled flag that is checked between steps and cancels the reindex task if its id has been
 * stored.
 */
package de.solnotor.bpc.core.replicator.shadowcopy;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationJobSettings;
import de.solnotor.bpc.core.replicator.ReplicationSource;
import de.solnotor.bpc.core.replicator.ReplicationTarget;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.OpenSearchException;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.tasks.CancelTasksRequest;
import org.opensearch.client.tasks.CancelTasksResponse;
import org.opensearch.client.tasks.TaskId;
import org.opensearch.client.tasks.TaskSubmissionResponse;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.reindex.ReindexRequest;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.quartz.InterruptableJob;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

public class ShadowCopyTask implements InterruptableJob {

    private static final Logger LOGGER = LogManager.getLogger(ShadowCopyTask.class);

    /**
     * Created in execute and also used by cancelTask, so an interrupt reaches the OpenSearch
     * service through the same tracker.
     */
    private BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private String replicationJobId;
    /**
     * Id of the submitted reindex task; it is set right after submission and cleared once the wait
     * for completion returns, so interrupt only cancels a task that may still be running.
     */
    private volatile TaskId reindexTaskId;
    /**
     * Set only by interrupt and polled between the steps of performShadowCopy; nothing shown here
     * clears it again.
     */
    private volatile boolean cancelled = false;

    public ShadowCopyTask() {
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void interrupt() throws UnableToInterruptJobException {
        LOGGER.info("{}: interrupt", replicationJobId);
        if (!cancelled) {
            cancelled = true;
            if (reindexTaskId != null) {
                try {
                    cancelTask(reindexTaskId);
                } catch (ServiceNotFoundException ex) {
                    LOGGER.warn("{}: Failed to cancel a running reindex task due to missing OpenSearch service.", replicationJobId, ex);
                } catch (OpenSearchRelatedException ex) {
                    LOGGER.error("{}: Failed to cancel a running reindex task due to an OpenSearch problem.", replicationJobId, ex);
                }
            }
        }
    }

    /**
     * Returns true only when a response arrived and it lists no node failures and no task
     * failures; IOException and OpenSearchException are both wrapped in
     * OpenSearchRelatedException. Both callers ignore the result.
     */
    private boolean cancelTask(TaskId taskId) throws ServiceNotFoundException, OpenSearchRelatedException {

        LOGGER.info("{}: cancelTask taskId={}", replicationJobId, taskId);

        try {
            OpenSearchService oss = openSearchServiceTracker.getService();

            CancelTasksRequest cancelTasksRequest = new CancelTasksRequest.Builder()
                    .withTaskId(taskId)
                    .build();

            CancelTasksResponse response = oss.getClient().tasks().cancel(cancelTasksRequest, RequestOptions.DEFAULT);

            if (response == null) {
                return false;
            } else if (response.getNodeFailures() != null && !response.getNodeFailures().isEmpty()) {
                return false;
            } else if (response.getTaskFailures() != null && !response.getTaskFailures().isEmpty()) {
                return false;
            } else {
                return true;
            }
        } catch (java.io.IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        final JobDetail jobDetail = context.getJobDetail();
        final JobDataMap jobDataMap = jobDetail.getJobDataMap();
        // Expects the scheduler to have stored the ReplicationJob under the key "replicationJob";
        // the cast fails on anything else.
        final ReplicationJob replicationJob = (ReplicationJob) jobDataMap.get("replicationJob");
        this.replicationJobId = replicationJob.getId();
        // Cleared at the start so interrupt cannot cancel a task id left over from an earlier run
        // on this instance.
        this.reindexTaskId = null;

        LOGGER.info("{}: execute context={}", replicationJobId, context);

        final Bundle bundle = FrameworkUtil.getBundle(ShadowCopyTask.class);
        final BundleContext bundleContext = bundle.getBundleContext();

        final ShadowCopy shadowCopy = replicationJob.getShadowCopy();

        // The running flag lives on the job's ShadowCopy, so it stops overlapping runs of the same
        // job. It is checked and set under the ShadowCopy's lock, so two triggers cannot both pass.
        synchronized (shadowCopy) {
        // Checks run in this order: an overlapping run is skipped first, then a disabled job, then
        // a disabled shadow copy; each skip returns normally without touching the running flag.
        if (shadowCopy.isRunning()) {
            LOGGER.warn("{}: Skipping the shadow copy task execution. There is already a running task for the source index/alias: {}",
                    replicationJobId, replicationJob.getTarget().getIndex());
            return;
        }

        if (replicationJob.isEnabled() == false) {
            LOGGER.warn("{}: Skipping the shadow copy task execution. The related replication job is disabled.", replicationJobId);
            return;
        }

        if (shadowCopy.isEnabled() == false) {
            LOGGER.warn("{}: Skipping the shadow copy task execution. It is disabled.", replicationJobId);
            return;
        }
        // Claimed inside the lock so the check above and this claim act as one step.
        shadowCopy.setRunning(true);
        }

        try {
            // A new tracker for each execution; the finally block below stops it on every path,
            // including early skips and failures.
            openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
            OpenSearchService oss = openSearchServiceTracker.getService();

            this.performShadowCopy(oss,
                    shadowCopy,
                    replicationJob.getSettings(),
                    replicationJob.getSource(),
                    replicationJob.getTarget()
            );

        } catch (ServiceNotFoundException ex) {
            // Only tracker setup throws this checked exception here, so performShadowCopy's
            // finally never ran and the flag claimed above must be released before failing.
            shadowCopy.setRunning(false);
            throw new ShadowCopyException("Failed to get the OpenSearch service: " + ex.getMessage());
        } finally {
            BpcServicesTracker.stopAll(this);
        }
    }

    /**
     * Public so it can be run with a given service and settings; execute calls it after claiming
     * the running flag, and its finally block always clears that flag and stamps the end time,
     * including on cancellation returns and errors.
     */
    public void performShadowCopy(OpenSearchService oss,
                                  ShadowCopy shadowCopy,
                                  ReplicationJobSettings replicationJobSettings,
                                  ReplicationSource replicationSource,
                                  ReplicationTarget replicationTarget) {

        LOGGER.info("{}: performShadowCopy oss=..., shadowCopy=..., replicationJobSettings=..., replicationSource=..., replicationTarget=...", replicationJobId);

        shadowCopy.setRunning(true);
        shadowCopy.setLastRunStart(new java.util.Date());
        shadowCopy.setLastRunEnd(null);

        // True only between successful creation of the new index and the alias switch, so the
        // finally block deletes the new index exactly when a failure or cancellation leaves it
        // unused.
        boolean targetIndexMustBeDeletedOnProblems = false;
        String sourceAliasName;
        String sourceIndexName;
        String targetIndexName = null;

        try {
            // The replication target's index name is treated as an alias naming the live index to
            // copy.
            sourceAliasName = replicationTarget.getIndex();
            LOGGER.info("{}: Source alias name to create a shadow copy from: {}", replicationJobId, sourceAliasName);

            if (isCancelled()) {
                LOGGER.warn("{}: Forced stop/termination of shadow copy task: {}", replicationJobId, sourceAliasName);
                return;
            }

            if (!oss.existsIndex(sourceAliasName)) {
                LOGGER.error("{}: Source index/alias does not exist: {}", replicationJobId, sourceAliasName);
                throw new ShadowCopyException("Source index/alias does not exist: " + sourceAliasName);
            }

            Set<String> sourceIndices =oss.getIndexNamesWithAlias(sourceAliasName);
            // Exactly one physical index is required; an alias with none is rejected as well as
            // one with several.
            if (sourceIndices.size() != 1) {
                LOGGER.error("{}: Source alias '{}' with multiple physical indices '{}' is not supported.", replicationJobId, sourceAliasName, sourceIndices);
                throw new ShadowCopyException("Source alias '" + sourceAliasName + "' with multiple physical indices '" + sourceIndices + "' is not supported.");
            }

            sourceIndexName = sourceIndices.iterator().next();
            LOGGER.info("{}: Source index name to create a shadow copy from: {}", replicationJobId, sourceIndexName);

            // Prunes before copying, skipping the live index and keeping keepCopiesCount + 1
            // others; with keep 0 one other survives here, and the prune after the alias switch
            // then removes it.
            deleteNoLongerUsedSourceIndices(oss, sourceAliasName, sourceIndexName, shadowCopy.getKeepCopiesCount() + 1);

            // The service picks the new name; an existing index with that name is rejected instead
            // of being overwritten, and since the cleanup flag is still false it is not deleted
            // either.
            targetIndexName = oss.newIndexNameForAlias(sourceAliasName);
            LOGGER.info("{}: Target index name: {}", replicationJobId, targetIndexName);

            if (oss.existsIndex(targetIndexName)) {
                throw new ShadowCopyException("The target index '" + targetIndexName + "' exists already.");
            }

            if (isCancelled()) {
                LOGGER.warn("{}: Forced stop/termination of shadow copy task: {}", replicationJobId, sourceAliasName);
                return;
            }

            try {
                java.util.Map<String, Object> defaultIndexCreationSettings = oss.getDefaultIndexCreationSettings();
                oss.createIndex(targetIndexName, defaultIndexCreationSettings);
            } catch (Exception ex) {
                throw new ShadowCopyException("Failed to create the target index '" + targetIndexName + "'.", ex);
            }
            // Set only after creation succeeded, so a failed createIndex never deletes an index
            // this run did not create.
            targetIndexMustBeDeletedOnProblems = true;

            if (isCancelled()) {
                LOGGER.warn("{}: Forced stop of shadow copy task: {}", replicationJobId, sourceAliasName);
                return;
            }

            try {
                oss.copyIndexMapping(sourceIndexName, targetIndexName);
            } catch (OpenSearchRelatedException ex) {
                throw new ShadowCopyException("Failed to set the source index mapping to the target index: " + targetIndexName);
            }

            if (isCancelled()) {
                LOGGER.warn("{}: Forced stop/termination of shadow copy task: {}", replicationJobId, sourceAliasName);
                return;
            }

            // Metadata is copied only when the source returns some; a null result leaves the new
            // index without it.
            java.util.Map<String, Object> sourceIndexTypeMetaData = oss.getMetaDataValues(sourceIndexName);
            if (sourceIndexTypeMetaData != null) {
                try {
                    oss.setMetaDataValues(targetIndexName, sourceIndexTypeMetaData);
                } catch (Exception ex) {
                    throw new ShadowCopyException("Failed to set the meta data values of the source index '" + sourceIndexName +
                            "' to the target index '" + targetIndexName + "'.", ex);
                }
            }

            if (isCancelled()) {
                LOGGER.warn("{}: Forced stop/termination of shadow copy task: {}", replicationJobId, sourceAliasName);
                return;
            }

            oss.flushIndices(sourceIndexName);
            // The reindex searches the source: documents written since its last refresh must be visible.
            oss.refreshIndices(sourceIndexName);

            LOGGER.info("{}: Reindex in progress ...", replicationJobId);

            // Maps the source database's last-update column to its field name in the index, which
            // the range filter below needs.
            String lastUpdateFieldInOpenSearch = replicationTarget.getDbColumnNamesToOpenSearchFieldNamesConverter()
                    .convert(replicationSource.getLastUpdateColumn());
            LOGGER.info("{}: Last update field name: {}", replicationJobId, lastUpdateFieldInOpenSearch);

            Date replicationStartDate = replicationJobSettings.getReplicationStartDateAsDate();
            LOGGER.info("{}: Replication start date: {} = {}", replicationJobId, replicationStartDate, replicationStartDate.getTime());

            // Copies only documents whose last-update value is at or after the replication start
            // date in epoch milliseconds: with a start of N, a value of N is copied and N - 1 is
            // not.
            QueryBuilder filterQuery = QueryBuilders
                    .rangeQuery(lastUpdateFieldInOpenSearch)
                    .gte(replicationStartDate.getTime());
            LOGGER.info("{}: Filter query: {}", replicationJobId, filterQuery);

            ReindexRequest reindexRequest = new ReindexRequest();
            reindexRequest.setSourceIndices(sourceIndexName);
            reindexRequest.setDestIndex(targetIndexName);
            reindexRequest.setSourceQuery(filterQuery);
            // Requests a refresh of the new index when the reindex finishes, so its documents are
            // searchable before the alias moves to it.
            reindexRequest.setRefresh(true);

            // Submits the reindex as a server task and returns at once with its id instead of
            // blocking until the copy ends.
            TaskSubmissionResponse reindexTaskResponse = oss.getClient()
                    .submitReindexTask(reindexRequest, RequestOptions.DEFAULT);

            LOGGER.debug("{}: Reindex task response = {}", replicationJobId, reindexTaskResponse);

            reindexTaskId = new TaskId(reindexTaskResponse.getTask());

            if (isCancelled()) {
                LOGGER.warn("{}: Forced stop/termination of shadow copy task: {}", replicationJobId, sourceAliasName);
                // An interrupt may have run before the task id was stored, so cancel the reindex here too.
                try {
                    cancelTask(reindexTaskId);
                } catch (ServiceNotFoundException | OpenSearchRelatedException ex) {
                    LOGGER.error("{}: Failed to cancel a running reindex task.", replicationJobId, ex);
                }
                return;
            }

            final long reindexTaskStartTime = System.currentTimeMillis();
            try {
                // Blocks this job thread until the server task finishes; a failure there is
                // rethrown so the finally block deletes the partial copy.
                oss.waitForTaskCompletionByPollingStatus(reindexTaskId, 3000L);
            } catch (OpenSearchRelatedException ex) {
                throw new ShadowCopyException("Reindex failed due to not completed reindex task. Source index:" + sourceIndexName +
                    ", target index:" + targetIndexName, ex);
            }
            LOGGER.info("{}: Waited for reindex task completion: {} ms", replicationJobId, System.currentTimeMillis() - reindexTaskStartTime);

            // Cleared before the alias switch so a later interrupt does not try to cancel a task
            // that has already finished.
            reindexTaskId = null;

            if (isCancelled()) {
                LOGGER.warn("{}: Forced stop/termination of shadow copy task: {}", replicationJobId, sourceAliasName);
                return;
            }

            LOGGER.info("{}: Alias switching from source to target index.", replicationJobId);

            try {
                // After the alias moves, the new index is live, so the cleanup flag is cleared and
                // later failures or cancellations keep it.
                oss.moveAlias(sourceIndexName, targetIndexName);
            } catch (Exception ex) {
                throw new ShadowCopyException("Alias modifications failed. Source index:" + sourceIndexName +
                        ", target index:" + targetIndexName, ex);
            }

            targetIndexMustBeDeletedOnProblems = false;

            // The old index is closed rather than deleted; it becomes one of the kept copies until
            // a later prune removes it.
            oss.closeIndex(sourceIndexName);

            if (isCancelled()) {
                LOGGER.warn("{}: Forced stop/termination of shadow copy task: {}", replicationJobId, sourceAliasName);
                return;
            }

            // Final prune excluding the new live index; with keep 3 and old copies named a1 to a4
            // (a4 being the index just replaced), a4, a3 and a2 stay and a1 is deleted.
            deleteNoLongerUsedSourceIndices(oss, sourceAliasName, targetIndexName, shadowCopy.getKeepCopiesCount());

        } catch (ShadowCopyException ex) {
            LOGGER.error("{}: Failed to perform the shadow copy task.", replicationJobId, ex);
            throw ex;
        } catch (java.util.concurrent.CancellationException ex) {
            LOGGER.info("{}: Shadow copy task terminated.", replicationJobId);
            return;
        } catch (java.lang.IllegalStateException ex) {
            // An IllegalStateException caused by InterruptedException also counts as termination;
            // any other cause is rethrown as a failure.
            if (ex.getCause() instanceof InterruptedException) {
                LOGGER.info("{}: Shadow copy task interrupted.", replicationJobId);
                return;
            } else {
                LOGGER.error("{}: Unexpectactly failed to perform the shadow copy task.", replicationJobId, ex);
                throw new ShadowCopyException("Failed to perform the shadow copy task: " + ex.getMessage());
            }
        } catch (Throwable ex) {
            // Every other throwable, including Errors, is rethrown as ShadowCopyException carrying
            // only the original message.
            LOGGER.error("{}: Unexpectactly failed to perform the shadow copy task.", replicationJobId, ex);
            throw new ShadowCopyException("Failed to perform the shadow copy task: " + ex.getMessage());
        } finally {
            if (targetIndexMustBeDeletedOnProblems && targetIndexName != null) {
                LOGGER.info("{}: Problem occurred ... deleting the temporary target index: {}", replicationJobId, targetIndexName);
                try {
                    // A deletion failure is logged and swallowed so it cannot replace the
                    // exception already propagating.
                    if (oss != null) {
                        oss.deleteIndex(targetIndexName);
                    }
                } catch (Throwable ex) {
                    LOGGER.error("{}: Failed to delete the temporary target index: {}", replicationJobId, targetIndexName, ex);
                }
            }

            // Always runs, so a failed or cancelled run still releases the flag and records its
            // end time.
            shadowCopy.setRunning(false);
            shadowCopy.setLastRunEnd(new java.util.Date());
        }
    }

    /**
     * Lists every index belonging to the alias, drops indexToIgnore from that list and deletes
     * whatever getOpenSearchIndiceNamesToDelete selects; the first failed deletion throws, and the
     * remaining indices in the list are left in place.
     */
    private void deleteNoLongerUsedSourceIndices(OpenSearchService oss,
                                                 String sourceAliasName,
                                                 String indexToIgnore,
                                                 int numberOfInstancesToKeep) throws OpenSearchRelatedException {
        LOGGER.info("{}: deleteNoLongerUsedSourceIndices oss=..., sourceAliasName={}, indexToIgnore={}, numberOfInstancesToKeep={}",
                replicationJobId, sourceAliasName, indexToIgnore, numberOfInstancesToKeep);

        java.util.List<String> allIndices = oss.getAllBpcIndexNamesWithAlias(sourceAliasName);
        LOGGER.info("{}: All indices with prefix '{}': {}", replicationJobId, sourceAliasName, allIndices);

        // Removing the protected index first means the keep count covers only the other indices,
        // never the one passed in.
        allIndices.remove(indexToIgnore);
        LOGGER.info("{}: Updated all indices with prefix '{}': {}", replicationJobId, sourceAliasName, allIndices);

        java.util.List<String> indicesToDelete = getOpenSearchIndiceNamesToDelete(allIndices, numberOfInstancesToKeep);
        LOGGER.info("{}: Indices to delete: {}", replicationJobId, indicesToDelete);

        if (indicesToDelete.isEmpty()) {
            LOGGER.info("{}: No source indices to delete.", replicationJobId);
        } else {
            for (String indiceToDelete : indicesToDelete) {
                try {
                    oss.deleteIndex(indiceToDelete);
                    LOGGER.info("{}: No longer used source index '{}' deleted.", replicationJobId, indiceToDelete);
                } catch (Exception ex) {
                    LOGGER.error("{}: Could not delete the source index: '{}'.", replicationJobId, indiceToDelete);
                    throw new ShadowCopyException("Could not delete the source index: '" + indiceToDelete + "'.", ex);
                }
            }
        }
    }

    /**
     * Returns all names when the keep count is 0, none when the list holds no more names than the
     * count, and otherwise the names after the first numberOfInstancesToKeep in descending string
     * order. Example: [a1, a3, a2] with keep 1 becomes [a3, a2, a1] and yields [a2, a1]. The
     * passed list is sorted and reversed in place.
     */
    public static java.util.List<String> getOpenSearchIndiceNamesToDelete(java.util.List<String> indiceNames, int numberOfInstancesToKeep) {
        List<String> result = new ArrayList<>();
        if (numberOfInstancesToKeep == 0) {
            result.addAll(indiceNames);
        } else if (numberOfInstancesToKeep < indiceNames.size()) {
            java.util.Collections.sort(indiceNames);
            java.util.Collections.reverse(indiceNames);
            for (int i = numberOfInstancesToKeep; i < indiceNames.size(); i++) {
                result.add(indiceNames.get(i));
            }
        }
        return result;
    }
}
