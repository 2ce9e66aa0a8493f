/*
 * Turns a replication job's live state into a ReplicationJobRuntimeStatsDTO for reporting. The
 * converter gathers the job's main replication counters plus its shadow copy, tail sync,
 * consistency check and lookup-join sub-views. The set of known data source names is fetched once
 * from the DatabaseManager when the converter is built. Each job's source is then checked against
 * that snapshot to report whether its data source is available. Lookup joins are not read from the
 * job itself; they come from the ReplicationModule by job id.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.db.exception.DataSourceException;
import de.solnotor.bpc.core.lookupjoins.LookupJoin;
import de.solnotor.bpc.core.resource.response.BpcStatusUserImpl;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobRuntimeStatsDTO;

import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReplicationJobsConverter {

  private static final Logger LOGGER = LogManager.getLogger(ReplicationJobsConverter.class);

  private final ReplicationModule replicationModule;

  /**
   * Either a snapshot copy of the data source names taken at construction, or null if that lookup
   * failed. Data sources added later are not seen by this instance.
   */
  private final Set<String> dataSourcesFromKaraf;

  public ReplicationJobsConverter(ReplicationModule replicationModule, DatabaseManager databaseManager) {
    this.replicationModule = replicationModule;
    this.dataSourcesFromKaraf = getDataSourcesFromKaraf(databaseManager);
  }

  /**
   * Copies the names into a HashSet so that the per-job contains check is a hash lookup. On
   * DataSourceException, it logs the error and returns null instead of failing construction.
   */
  private Set<String> getDataSourcesFromKaraf(DatabaseManager databaseManager) {
    try {
      final var dataSourceNames = databaseManager.getAllDataSourceNames();
      return new HashSet<>(dataSourceNames);
    } catch (DataSourceException ex) {
      LOGGER.error("Failed to get the data sources from Karaf.", ex);
      return null;
    }
  }

  /**
   * The DTO is assembled from the id, the name and five sub-views, each built by its own helper
   * from the same job.
   */
  public ReplicationJobRuntimeStatsDTO convertToReplicationJobRuntimeStatsDTO(String fromServerUUID, ReplicationJob job) {
    return new ReplicationJobRuntimeStatsDTO(fromServerUUID, job.getId(), job.getName(),
        createDTOReplication(job), createDTOShadowCopy(job), createDTOTailSync(job),
        createDTOConsistencyCheck(job), createDTOLookupJoins(job));
  }

  /**
   * All dates go through BpcStatusUserImpl.formattedDate. The final flag is true only when the
   * name snapshot loaded and contains the source's data source name. If the lookup failed, every
   * job reports its data source as unavailable.
   */
  private ReplicationJobRuntimeStatsDTO.Replication createDTOReplication(ReplicationJob job) {
    return new ReplicationJobRuntimeStatsDTO.Replication(job.isEnabled(), job.getStats().isRunning(),
        job.getSettings().getReplicationInterval(), job.getStats().getJobCount(),
        job.getStats().getErrorCount(), job.getStats().getCurrentErrorMessage(),
        BpcStatusUserImpl.formattedDate(job.getLastDataRecordTimestamp()),
        BpcStatusUserImpl.formattedDate(job.getLastUpdateTimestamp()),
        BpcStatusUserImpl.formattedDate(job.getStats().getLastRunStartDate()),
        BpcStatusUserImpl.formattedDate(job.getStats().getLastRunEndDate()),
        BpcStatusUserImpl.formattedDate(job.getLastUpdateTimestampOnRestart()),
        job.getStats().getReplicatedRecords(),
        job.getSource().getDataSourceName(),
            dataSourcesFromKaraf != null
                && dataSourcesFromKaraf.contains(job.getSource().getDataSourceName()));
  }

  private ReplicationJobRuntimeStatsDTO.ShadowCopy createDTOShadowCopy(ReplicationJob job) {
    final var shadowCopy = job.getShadowCopy();
    return new ReplicationJobRuntimeStatsDTO.ShadowCopy(shadowCopy.isEnabled(), shadowCopy.isRunning(),
        shadowCopy.getCronPattern(), shadowCopy.getKeepCopiesCount(),
        BpcStatusUserImpl.formattedDate(shadowCopy.getLastRunStart()), BpcStatusUserImpl.formattedDate(shadowCopy.getLastRunEnd()));
  }

  private ReplicationJobRuntimeStatsDTO.TailSync createDTOTailSync(ReplicationJob job) {
    final var tailSync = job.getTailSync();
    return new ReplicationJobRuntimeStatsDTO.TailSync(tailSync.isEnabled(), tailSync.isRunning(),
        tailSync.getRunCount(), tailSync.getErrorCount(), tailSync.getCronPattern(),
        tailSync.getRelativeStartDate(), tailSync.getRelativeEndDate(),
        tailSync.getRelativeDeleteOlderThanDate(),
        BpcStatusUserImpl.formattedDate(tailSync.getLastRunStart()),
        BpcStatusUserImpl.formattedDate(tailSync.getLastRunEnd()),
        tailSync.getNewRecords(), tailSync.getUpdatedRecords(),
        tailSync.getDeletedRecords());
  }

  private ReplicationJobRuntimeStatsDTO.ConsistencyCheck createDTOConsistencyCheck(ReplicationJob job) {
    final var consistencyCheck = job.getConsistencyCheck();
    return new ReplicationJobRuntimeStatsDTO.ConsistencyCheck(consistencyCheck.isEnabled(),
        consistencyCheck.areSourceAndTargetConsistent(),
        consistencyCheck.getConsistencyCheckFrequency(),
        consistencyCheck.isRunning(), consistencyCheck.getRunCount(),
        consistencyCheck.getErrorCount(),
        BpcStatusUserImpl.formattedDate(consistencyCheck.getLastRunStart()),
        BpcStatusUserImpl.formattedDate(consistencyCheck.getLastRunEnd()),
        consistencyCheck.getLastRunSourceDocsCount(),
        consistencyCheck.getLastRunTargetDocsCount());
  }

  /**
   * Always returns a LookupJoins object; it stays empty when the module reports no entries for
   * this job.
   */
  private ReplicationJobRuntimeStatsDTO.LookupJoins createDTOLookupJoins(ReplicationJob job) {
    final var result = new ReplicationJobRuntimeStatsDTO.LookupJoins();
    final var lookupJoins = replicationModule.getLookupJoinsOfReplicationJob(job.getId());
    if (lookupJoins.hasEntries()) {
      // Each target is rendered as index and key field joined by a slash. For example, lookup
      // index "orders" with key field "id" becomes "orders/id".
      for (LookupJoin lookupJoinEntry : lookupJoins.getEntries()) {
        result.add(new ReplicationJobRuntimeStatsDTO.LookupJoin(lookupJoinEntry.getKeyField(),
            lookupJoinEntry.getKeyFieldValuesSeparator(),
            lookupJoinEntry.getLookupIndex() + "/" + lookupJoinEntry.getLookupKeyField()));
      }
    }

    return result;
  }

}
