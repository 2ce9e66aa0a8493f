package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.core.exception.CoreErrorCode;

import java.time.Instant;
import java.util.Date;

/**
 * Contains stats (tracking information related) from a replication job:
 * <ul>
 *   <li>The start and end date/time of the last replication run. (epoch -&gt; not yet run)</li>
 *   <li>The number of replication runs.</li>
 *   <li>The replication job is running (true/false). 'false' also when is was never started.</li>
 * </ul>
 */
public class ReplicationJobStats {

  private boolean firstRun = true;

  private boolean running = false;

  private int jobCount = 0;

  /**
   * Epoch (Date(0)) means the job has not run yet. The same holds for lastRunEndDate.
   */
  private Date lastRunStartDate = new Date(0);

  private Date lastRunEndDate = new Date(0);

  private int lastRunReplicatedRecords = 0;

  private int replicatedRecords = 0;

  private int errorCount = 0;

  /**
   * The last occurred exception.
   */
  private Throwable lastOccurredException = null;

  private IdentifierFromFirstReplicatedRecordOfPreviousReplicationJobRun identifierFromFirstReplicatedRecordOfPreviousReplicationJobRun = null;

  /**
   * Sets jobCount to 1, not 0. Leaves running, firstRun-independent dates and the last run dates
   * untouched.
   */
  public void reset() {
    firstRun = true;
    jobCount = 1;
    replicatedRecords = 0;
    lastRunReplicatedRecords = 0;
    errorCount = 0;
    lastOccurredException = null;
    identifierFromFirstReplicatedRecordOfPreviousReplicationJobRun = null;
  }

  /**
   * Does not clear firstRun. The caller does that through setFirstRun.
   */
  public void start() {
    running = true;
    jobCount++;
    lastRunStartDate = new Date();
  }

  /**
   * Adds records to the running total. lastRunReplicatedRecords keeps only this run's count.
   */
  public void stop(int records) {
    running = false;
    lastRunEndDate = new Date();
    lastRunReplicatedRecords = records;
    replicatedRecords += records;
  }

  public boolean isFirstRun() {
    return firstRun;
  }

  public void setFirstRun(boolean firstRun) {
    this.firstRun = firstRun;
  }

  public boolean isRunning() {
    return running;
  }

  public int getJobCount() {
    return jobCount;
  }

  public Date getLastRunStartDate() {
    return lastRunStartDate;
  }

  /**
   * Measured from the last start, not the end, so after stop() the value keeps growing.
   */
  public long runningTimeInMillis() {
    return ((new Date()).getTime() - lastRunStartDate.getTime());
  }

  public Date getLastRunEndDate() {
    return lastRunEndDate;
  }

  public long getLastRunReplicatedRecords() {
    return lastRunReplicatedRecords;
  }

  public int getReplicatedRecords() {
    return replicatedRecords;
  }

  public int getErrorCount() {
    return errorCount;
  }

  /**
   * Every call increments errorCount, even for a repeated exception. resetLastOccurredException
   * clears the exception but not the count.
   */
  public void keepAsLastOccurredException(Throwable ex) {
    errorCount++;
    lastOccurredException = ex;
  }

  public Throwable getLastOccurredException() {
    return lastOccurredException;
  }

  public void resetLastOccurredException() {
    lastOccurredException = null;
  }

  /**
   * True only for a ReplicationJobException carrying REPLICATION_JOB_ENDLESS_LOOP_DETECTED. Any
   * other type or code gives false.
   */
  public boolean wasLastOccurredExceptionTheEndlessLoopDetectedException() {
    if (lastOccurredException == null) {
      return false;
    }

    if (lastOccurredException instanceof ReplicationJobException replicationJobException) {
      if (!replicationJobException.isErrorCode(CoreErrorCode.REPLICATION_JOB_ENDLESS_LOOP_DETECTED)) {
        return false;
      }

      return true;
    }

    return false;
  }

  public String getCurrentErrorMessage() {
    if (lastOccurredException != null) {
      return lastOccurredException.getLocalizedMessage();
    }

    return null;
  }

  /**
   * Checks whether the record with the parameters recordId and lastUpdateTimestamp is the same record
   * as the remembered one. When it's the same record true is returned. Otherwise the record is
   * remembered and false is returned.
   *
   * @param recordId             The recordId (primary key from the source index) to check.
   * @param lastUpdateTimestamp  The timestamp of the last update to check.
   * @return the result of the check. See method description for more details.
   */
  public boolean replicatesTheSameRecordAgain(String recordId, Instant lastUpdateTimestamp) {
    // Only one identifier is kept. It matches when both recordId and lastUpdateTimestamp are
    // equal. A match returns true and keeps the stored identifier. A mismatch replaces it.
    final var currentIdentifier = new IdentifierFromFirstReplicatedRecordOfPreviousReplicationJobRun(recordId, lastUpdateTimestamp);
    if (identifierFromFirstReplicatedRecordOfPreviousReplicationJobRun != null
        && identifierFromFirstReplicatedRecordOfPreviousReplicationJobRun.equals(currentIdentifier)) {
      return true;
    }

    identifierFromFirstReplicatedRecordOfPreviousReplicationJobRun = currentIdentifier;

    return false;
  }

  public String getRecordIdFromFirstReplicatedRecordOfPreviousReplicationJobRun() {
    if (identifierFromFirstReplicatedRecordOfPreviousReplicationJobRun == null) {
      return null;
    }

    return identifierFromFirstReplicatedRecordOfPreviousReplicationJobRun.recordId();
  }

  private record IdentifierFromFirstReplicatedRecordOfPreviousReplicationJobRun(String recordId,
                                                                                Instant lastUpdateTimestamp) { }
}
