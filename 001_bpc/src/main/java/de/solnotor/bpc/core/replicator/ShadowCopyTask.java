package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.utils.BpcServicesTracker;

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
import org.osgi.framework.FrameworkUtil;
import org.quartz.InterruptableJob;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

/**
 * Quartz job that rebuilds the index behind a replication job's alias. It creates a new index and
 * copies the mapping, the metadata and the documents from the replication start date onward. It
 * then moves the alias, closes the old index and prunes older copies.
 */
public class ShadowCopyTask implements InterruptableJob {

  private static final Logger LOG = Logger.getLogger(ShadowCopyTask.class.getName());

  private BpcServicesTracker<ElasticsearchService> elasticsearchServiceTracker;

  private ReplicationJob replicationJob;
  private String replicationJobId;
  private volatile TaskId reindexTaskId;

  /**
   * Set by interrupt() and only polled between steps, so a step already under way runs to its end
   * unless it is the server-side reindex.
   */
  private volatile boolean cancelled = false;

  public boolean isCancelled() {
    return cancelled;
  }

  @Override
  public void interrupt() throws UnableToInterruptJobException {
    LOG.info(replicationJobId + ": interrupt");
    // Set the cancelled flag to signal the loops to stop
    if (!cancelled) {
      cancelled = true;

      // Stop a running reindex task that is processed by the Elasticsearch server.
      if (reindexTaskId != null) {
        try {
          cancelTask(reindexTaskId);
        } catch (ServiceNotFoundException ex) {
          LOG.log(Level.WARNING, replicationJobId + ": Failed to cancel a running reindex task due to missing Elasticsearch service.", ex);
        } catch (ElasticsearchRelatedException ex) {
          LOG.log(Level.SEVERE, replicationJobId + ": Failed to cancel a running reindex task due to an Elasticsearch problem.", ex);
        }
      }
    }
  }

  /**
   * Try to cancel the task with the given task ID.
   *
   * @param taskId              the ID of the task to be cancelled in the Elasticsearch cluster.
   * @return success state
   */
  private boolean cancelTask(TaskId taskId) throws ServiceNotFoundException, ElasticsearchRelatedException {
    // Returns false on a null response or any node or task failure, and interrupt() ignores the
    // result. I/O and Elasticsearch errors are wrapped in ElasticsearchRelatedException.
    LOG.info(replicationJobId + ": cancelTask taskId=" + taskId);
    try {
      ElasticsearchService es = elasticsearchServiceTracker.getService();
      CancelTasksRequest cancelTasksRequest = new CancelTasksRequest.Builder().withTaskId(taskId).build();
      CancelTasksResponse response = es.getClient().tasks().cancel(cancelTasksRequest, RequestOptions.DEFAULT);
      if (response == null) {
        return false;
      }
      if (response.getNodeFailures() != null && !response.getNodeFailures().isEmpty()) {
        // There is/are node failures in the response.
        return false;
      }
      return response.getTaskFailures() == null || response.getTaskFailures().isEmpty();
    } catch (IOException ex) {
      throw new ElasticsearchRelatedException(ex);
    } catch (ElasticsearchException ex) {
      throw new ElasticsearchRelatedException(ex);
    }
  }

  @Override
  public void execute(JobExecutionContext context) throws JobExecutionException {

    // Get data related to the shadow copy task.
    JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
    // The job data must hold a ReplicationJob under "replicationJob"; if it is missing, getId()
    // fails before any run state changes.
    this.replicationJob = (ReplicationJob) jobDataMap.get("replicationJob");
    this.replicationJobId = replicationJob.getId();

    // Initial value
    this.reindexTaskId = null;

    LOG.info(replicationJobId + ": execute context=" + context);

    BundleContext bundleContext = FrameworkUtil.getBundle(ShadowCopyTask.class).getBundleContext();

    // Get the shadow copy object.
    final ShadowCopy shadowCopy = replicationJob.getShadowCopy();

    synchronized (shadowCopy) {
    // These checks sit outside the try block. A skipped run therefore returns without the finally
    // block resetting running or lastRunEnd of the run still in progress.
    if (shadowCopy.isRunning()) {
      LOG.warning(replicationJobId + ": Skipping the shadow copy task execution. There is already a running task for the source index/alias: " + replicationJob.getTarget().getIndex());
      return;
    }

    // Skip the task execution if the replication job is disabled.
    if (!replicationJob.isEnabled()) {
      LOG.warning(replicationJobId + ": Skipping the shadow copy task execution. The related replication job is disabled.");
      return;
    }

    // Skip the task execution if the shadow copy is disabled.
    if (!shadowCopy.isEnabled()) {
      LOG.warning(replicationJobId + ": Skipping the shadow copy task execution. It is disabled.");
      return;
    }

    // Start the processing
    shadowCopy.setRunning(true);
    shadowCopy.setLastRunStart(new Date());
    shadowCopy.setLastRunEnd(null);
    }

    // Save the temporary target index name in a variable for clean up tasks.
    boolean targetIndexMustBeDeletedOnProblems = false;
    String targetIndexName = null;

    ElasticsearchService es = null;
    try {
      // Open the mandatory ES service object
      elasticsearchServiceTracker = new BpcServicesTracker<>(bundleContext, ElasticsearchService.class);
      es = elasticsearchServiceTracker.getService();

      // Get index name to create a shadow copy from. There is only one source index allowed.
      String sourceAliasName = replicationJob.getTarget().getIndex();
      LOG.info(replicationJobId + ": Source alias name to create a shadow copy from: " + sourceAliasName);

      // Check if the task was cancelled.
      if (isCancelled()) {
        LOG.warning(replicationJobId + ": Forced stop/termination of shadow copy task: " + sourceAliasName);
        return;
      }

      // Check if the source index/alias exists.
      if (!es.existsIndex(sourceAliasName)) {
        LOG.log(Level.SEVERE, replicationJobId + ": Source index/alias does not exist: " + sourceAliasName);
        throw new ShadowCopyException("Source index/alias does not exist: " + sourceAliasName);
      }

      // Get source index name to create a shadow copy from. The index name changes after each shadow copy creation.
      // But the source alias name is always the same.
      Set<String> sourceIndices = es.getIndexNamesWithAlias(sourceAliasName);
      // Exactly one index must carry the alias; both zero and two or more indices abort the run.
      if (sourceIndices.size() != 1) {
        LOG.log(Level.SEVERE, replicationJobId + ": Source alias '" + sourceAliasName + "' with multiple physical indices '" + sourceIndices + "' is not supported.");
        throw new ShadowCopyException("Source alias '" + sourceAliasName + "' with multiple physical indices '" + sourceIndices + "' is not supported.");
      }

      // Get the source index name support further processing.
      String sourceIndexName = sourceIndices.iterator().next();
      LOG.info(replicationJobId + ": Source index name to create a shadow copy from: " + sourceIndexName);


      // Delete no longer used shadow index/shadow indices. Keep a well-defined number of shadow indices + current source
      // index to support rollback-like operations if necessary.
      deleteNoLongerUsedSourceIndices(es,
        sourceAliasName,
        sourceIndexName,
        shadowCopy.getKeepCopiesCount() + 1
      );

      // Create the target index name based on the alias name
      targetIndexName = es.newIndexNameForAlias(sourceAliasName);
      LOG.info(replicationJobId + ": Target index name: " + targetIndexName);

      // Check if the target index exists.
      if (es.existsIndex(targetIndexName)) {
        // Thrown before the cleanup flag is set, so an index that already existed is never deleted
        // by the finally block.
        throw new ShadowCopyException("The target index '" + targetIndexName + "' exists already.");
      }

      // Check if the task was cancelled.
      if (isCancelled()) {
        LOG.warning(replicationJobId + ": Forced stop/termination of shadow copy task: " + sourceAliasName);
        return;
      }

      // Create the target index.
      try {
        Map<String, ?> defaultIndexCreationSettings = es.getDefaultIndexCreationSettings();
        es.createIndex(targetIndexName, defaultIndexCreationSettings);
      } catch (Exception ex) {
        throw new ShadowCopyException("Failed to create the target index '" + targetIndexName + "'.", ex);
      }
      // The target (shadow) index exists already.
      // => Setting the value to 'true' enables to remove it in case of problems.
      targetIndexMustBeDeletedOnProblems = true;

      // Check if the task was cancelled.
      if (isCancelled()) {
        LOG.warning(replicationJobId + ": Forced stop of shadow copy task: " + sourceAliasName);
        return;
      }

      // Copy the index mapping from the source index to the target (shadow copy) index.
      try {
        es.copyIndexMapping(sourceIndexName, targetIndexName);
      } catch (ElasticsearchRelatedException ex) {
        throw new ShadowCopyException("Failed to set the source index mapping to the target index: " + targetIndexName);
      }

      // Check if the task was cancelled.
      if (isCancelled()) {
        LOG.warning(replicationJobId + ": Forced stop/termination of shadow copy task: " + sourceAliasName);
        return;
      }

      // Copy meta data values from the source index to the target index.
      Map<String, Object> sourceIndexTypeMetaData = es.getMetaDataValues(sourceIndexName);
      if (sourceIndexTypeMetaData != null) {
        try {
          es.setMetaDataValues(targetIndexName, sourceIndexTypeMetaData);
        } catch (Exception ex) {
          throw new ShadowCopyException("Failed to set the meta data values of the source index '" +
            sourceIndexName + "' to the target index '" + targetIndexName + "'.", ex);
        }
      }

      // Check if the task was cancelled.
      if (isCancelled()) {
        LOG.warning(replicationJobId + ": Forced stop/termination of shadow copy task: " + sourceAliasName);
        return;
      }

      // do a flush to commit recently indexed data to the disk.
      es.flushIndices(sourceIndexName);

      LOG.info(replicationJobId + ": Reindex in progress ...");

      // Get the Replication start date from the settings of the replication job.
      String lastUpdateTimestampColumn = replicationJob.getSource().getLastUpdateTimestampColumn();
      LOG.info(replicationJobId + ": Last update timestamp column name: " + lastUpdateTimestampColumn);
      // Must not be null, since getTime() feeds both the log line and the filter. The range is
      // inclusive in epoch milliseconds, and documents without that field do not match.
      Date replicationStartDate = replicationJob.getSettings().getReplicationStartDateAsDate();
      LOG.info(replicationJobId + ": Replication start date: " + replicationStartDate + " = " + replicationStartDate.getTime());
      QueryBuilder filterQuery = QueryBuilders.rangeQuery(lastUpdateTimestampColumn).gte(replicationStartDate.getTime());
      LOG.info(replicationJobId + ": Filter query: " + filterQuery);

      // Copy data from the source index to the taget index using Reindex API as asynchronous task.
      ReindexRequest reindexRequest = new ReindexRequest();
      reindexRequest.setSourceIndices(sourceIndexName);
      reindexRequest.setDestIndex(targetIndexName);
      reindexRequest.setSourceQuery(filterQuery);
      // Refresh the target index so that the copied data becomes visible.
      reindexRequest.setRefresh(true);

      // Submitted as a server task so its ID can be cancelled from interrupt(). An interrupt
      // before the ID is stored only sets the flag; the next check then cancels the task.
      TaskSubmissionResponse reindexTaskResponse = es.getClient().submitReindexTask(reindexRequest, RequestOptions.DEFAULT);
      LOG.fine(replicationJobId + ": Reindex task response = " + reindexTaskResponse);

      // Keep the task ID to support abortion of the running reindex task.
      this.reindexTaskId = new TaskId(reindexTaskResponse.getTask());

      // Check if the task was cancelled.
      if (isCancelled()) {
        LOG.warning(replicationJobId + ": Forced stop/termination of shadow copy task: " + sourceAliasName);
        // An interrupt may have run before the task ID was stored, so cancel the reindex here too.
        try {
          cancelTask(reindexTaskId);
        } catch (ServiceNotFoundException | ElasticsearchRelatedException ex) {
          LOG.log(Level.SEVERE, replicationJobId + ": Failed to cancel a running reindex task.", ex);
        }
        return;
      }

      // Wait for reindex completion.
      long reindexTaskStartTime = System.currentTimeMillis();
      try {
        // The catch blocks below treat a CancellationException, or an IllegalStateException caused
        // by InterruptedException, as a stop rather than a failure; the target index is still
        // deleted.
        es.waitForTaskCompletionByPollingStatus(reindexTaskId, 3000L);
      } catch (ElasticsearchRelatedException ex) {
        throw new ShadowCopyException("Reindex failed due to not completed reindex task. Source index:" + sourceIndexName + ", target index:" + targetIndexName, ex);
      }
      LOG.info(replicationJobId + ": Waited for reindex task completion: " + (System.currentTimeMillis() - reindexTaskStartTime) + " ms");

      // Reindex task is done.
      this.reindexTaskId = null;

      // Check if the task was cancelled.
      if (isCancelled()) {
        LOG.warning(replicationJobId + ": Forced stop/termination of shadow copy task: " + sourceAliasName);
        return;
      }

      LOG.info(replicationJobId + ": Alias switching from source to target index.");

      // Move the index alias from the source index to the target index.
      try {
        // On failure the alias stays on the source, and the finally block deletes the target.
        es.moveAlias(sourceIndexName, targetIndexName);
      } catch (Exception ex) {
        throw new ShadowCopyException("Alias modifications failed. Source index:" + sourceIndexName + ", target index:" + targetIndexName, ex);
      }

      // Shadow copy task was successful and the source index is no longer in use.
      // -> Prevent deleting the target index.
      targetIndexMustBeDeletedOnProblems = false;

      // Close the source (shadow) index that is no longer used, but still available to support rollback-like operations, if necessary.
      es.closeIndex(sourceIndexName);

      // Check if the task was cancelled.
      if (isCancelled()) {
        LOG.warning(replicationJobId + ": Forced stop/termination of shadow copy task: " + sourceAliasName);
        return;
      }

      // Delete no longer used source (shadow) indices. Keep a well-defined number of shadow indices plus the target
      // Index (that is now also for consumers) to support rollback-like operations.
      deleteNoLongerUsedSourceIndices(es,
          sourceAliasName,
          targetIndexName,
          shadowCopy.getKeepCopiesCount()
      );
    } catch (ShadowCopyException ex) {
      LOG.log(Level.SEVERE, replicationJobId + ": Failed to perform the shadow copy task.", ex);
      throw ex;
    } catch (CancellationException ex) {
      LOG.info(replicationJobId + ": Shadow copy task terminated.");
    } catch (IllegalStateException ex) {
      if (ex.getCause() instanceof InterruptedException) {
        // Waiting for reindex task completion failed. -> interrupted
        LOG.info(replicationJobId + ": Shadow copy task interrupted.");
      } else {
        LOG.log(Level.SEVERE, replicationJobId + ": Unexpectactly failed to perform the shadow copy task.", ex);
        throw new ShadowCopyException("Failed to perform the shadow copy task: " + ex.getMessage());
      }
    } catch (Throwable ex) {
      LOG.log(Level.SEVERE, replicationJobId + ": Unexpectactly failed to perform the shadow copy task.", ex);
      throw new ShadowCopyException("Failed to perform the shadow copy task: " + ex.getMessage());
    } finally {
      // Runs after the catch blocks have logged the error. A failed delete is only logged so it
      // cannot replace the original exception.
      if (targetIndexMustBeDeletedOnProblems) {
        // Check if there is a target index to be deleted due to a problem like re-indexing failed.
        if (targetIndexName != null) {
          // Delete the unused target index that was created as part of the shadow copy task.
          LOG.info(replicationJobId + ": Problem occurred ... deleting the temporary target index: " + targetIndexName);
          try {
            if (es != null) {
              es.deleteIndex(targetIndexName);
            }
          } catch (Throwable ex) {
            LOG.log(Level.SEVERE, replicationJobId + ": Failed to delete the temporary target index: " + targetIndexName, ex);
          }
        }
      }

      // Finish the processing
      shadowCopy.setRunning(false);
      shadowCopy.setLastRunEnd(new Date());

      // Stop all not released Elasticsearch service references that are still opened to not freeze the service.
      BpcServicesTracker.stopAll(this);
    }
  }

  /**
   * Deletes no longer used index names (aka shadow indices) except a well-defined number of indices.
   *
   * @param es                        The Elasticsearch service wrapper.
   * @param sourceAliasName           The source index alias name.
   * @param indexToIgnore             The index name to ignore. (Typically the current source index as the basic for a shadow copy.)
   * @param numberOfInstancesToKeep   The number of index instances to keep for the given source index.
   */
  private void deleteNoLongerUsedSourceIndices(
      ElasticsearchService es,
      String sourceAliasName,
      String indexToIgnore,
      int numberOfInstancesToKeep
  ) throws ElasticsearchRelatedException {
    LOG.info(replicationJobId + ": deleteNoLongerUsedSourceIndices es=..., sourceAliasName=" + sourceAliasName + ", indexToIgnore=" + indexToIgnore + ", numberOfInstancesToKeep=" + numberOfInstancesToKeep);

    // The returned list is changed in place by remove() and by the sort below, so it must be
    // mutable.
    List<String> allIndices = es.getAllBpcIndexNamesWithAlias(sourceAliasName);

    LOG.info(replicationJobId + ": All indices with prefix '" + sourceAliasName + "': " + allIndices);

    // Make sure to remove the current source index name. A cleanup of the currently used source index is out of scope
    // of this method.
    allIndices.remove(indexToIgnore);

    LOG.info(replicationJobId + ": Updated all indices with prefix '" + sourceAliasName + "': " + allIndices);

    List<String> indicesToDelete = getElasticsearchIndiceNamesToDelete(allIndices, numberOfInstancesToKeep);

    LOG.info(replicationJobId + ": Indices to delete: " + indicesToDelete);

    if (indicesToDelete.isEmpty()) {
      LOG.info(replicationJobId + ": No source indices to delete.");
    } else {
      // Delete the index names.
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
   * Returns every name after the numberOfInstancesToKeep largest in descending lexicographic
   * order, so this follows age only if names sort by creation. Sorts and reverses the given list
   * in place. Example: [idx_1, idx_3, idx_2] with keep 1 gives [idx_2, idx_1]; keep 3 or more
   * gives an empty list. A negative count throws IndexOutOfBoundsException.
   */
  public static List<String> getElasticsearchIndiceNamesToDelete(List<String> indiceNames, int numberOfInstancesToKeep) {
    List<String> result = new ArrayList<>();
    if (numberOfInstancesToKeep == 0) {
      // keep 0 instances -> delete all given indice names
      result.addAll(indiceNames);
    } else if (numberOfInstancesToKeep < indiceNames.size()) {
      // Order by the index names in descending order to get the oldest index names at the end of the list.
      Collections.sort(indiceNames);
      Collections.reverse(indiceNames);

      // Create the list of index names to delete.
      for (int i = numberOfInstancesToKeep; i < indiceNames.size(); i++) {
        result.add(indiceNames.get(i));
      }
    }
    // else -> keep all existing indice names.
    return result;
  }
}
