/*
 * Holds one log record for a replication job run. The constructor copies the job's identity (id,
 * data source, table, index) and its interval, block size and day range settings. setValues then
 * fills in the run's dates, duration, record count and any error from the job's stats. The query
 * window is set separately through its setters. An exception is stored as a map: the "error" part
 * of an English ErrorResponse, or a fallback map with code, name and message when that shape is
 * missing or building it fails.
 */
package de.solnotor.bpc.core.replicator.logger;

import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationJobStats;
import de.solnotor.bpc.core.utils.MapUtil;

import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class ReplicationJobLogData {

    /**
     * Used only when converting the last exception into an error map fails or yields an unexpected
     * shape.
     */
    private static final Logger LOG = Logger.getLogger(ReplicationJobLogData.class.getName());

    private final String jobId;
    private final String dataSource;
    private final String sourceTable;
    private final String targetIndex;
    /**
     * Run fields start as null or -1, meaning "not set", until setValues or the query setters run.
     */
    private Date startDate;
    private Date endDate;
    private long durationInMilliseconds;
    private long numberOfReplicatedRecords;
    private Date queryFromDate;
    private Date queryToDate;

    /**
     * Settings values are copied into primitives at construction, so the record keeps the settings
     * in force when it was created.
     */
    private final long usedIntervalInSeconds;
    private final long usedDayRange;
    private final long usedBlockSize;

    /**
     * Null unless setValues saw an exception.
     */
    private Map<String, Object> error;

    /**
     * The job, its source, target and settings are all dereferenced, so any of them being null
     * throws a NullPointerException.
     */
    public ReplicationJobLogData(ReplicationJob replicationJob) {
        this.jobId = replicationJob.getId();
        this.dataSource = replicationJob.getSource().getDataSourceName();
        this.sourceTable = replicationJob.getSource().getTable();
        this.targetIndex = replicationJob.getTarget().getIndex();

        this.startDate = null;
        this.endDate = null;
        this.durationInMilliseconds = -1;
        this.numberOfReplicatedRecords = -1;
        this.queryToDate = null;
        this.queryFromDate = null;

        this.usedIntervalInSeconds = replicationJob.getSettings().getReplicationInterval();
        this.usedBlockSize = replicationJob.getSettings().getBlockSize();
        this.usedDayRange = replicationJob.getSettings().getBlockDayRange();

        this.error = null;
    }

    /**
     * Dates, duration and count are always overwritten, but the error is only assigned when an
     * exception is present, so a second call without one keeps any earlier error.
     */
    public void setValues(ReplicationJobStats stats) {

        this.startDate = stats.getLastRunStartDate();
        this.endDate = stats.getLastRunEndDate();
        // For example, a start of 10:00:00.000 and an end of 10:00:02.500 give 2500; if either
        // date is null the result is -1.
        this.durationInMilliseconds = (startDate != null && endDate != null ? (endDate.getTime() - startDate.getTime()) : -1);
        this.numberOfReplicatedRecords = stats.getLastRunReplicatedRecords();

        final Throwable t = stats.getLastOccurredException();
        if (t != null) {
            try {
                // Non-Exception throwables such as Errors are wrapped so they can be passed to
                // forException.
                Exception ex = (t instanceof Exception ? (Exception) t : new Exception(t));
                final Response response = ErrorResponse.language("en").forException(ex).build();
                final Object responseEntityObject = response.getEntity();

                // Only an entity that is a Map whose "error" value is itself a Map is accepted;
                // anything else leaves this null.
                Map errorContent = null;
                if (responseEntityObject instanceof Map) {
                    final Map responseEntityMap = (Map) responseEntityObject;
                    if (responseEntityMap.containsKey("error")) {
                        if (responseEntityMap.get("error") instanceof Map) {
                            errorContent = (Map) responseEntityMap.get("error");
                        }
                    }
                }
                // Fallback map using the UNEXPECTED code, its number and the throwable's own
                // message.
                if (errorContent == null) {
                    LOG.log(Level.SEVERE, "Hey BPC devs, someone changed the exception response format. Please fix this.", t);
                    errorContent = MapUtil.mapOf("code", CoreErrorCode.UNEXPECTED.getNumber(), "name", CoreErrorCode.UNEXPECTED, "message", t.getMessage());
                }
                this.error = errorContent;
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Failed to set a replication exception to the replication log data.", ex);
                this.error = MapUtil.mapOf("code", CoreErrorCode.UNEXPECTED.getNumber(), "name", CoreErrorCode.UNEXPECTED, "message", t.getMessage());
            }

        }
    }

    public String getJobId() {
        return jobId;
    }

    public String getDataSource() {
        return dataSource;
    }

    public String getSourceTable() {
        return sourceTable;
    }

    public String getTargetIndex() {
        return targetIndex;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public long getDurationInMilliseconds() {
        return durationInMilliseconds;
    }

    public long getNumberOfReplicatedRecords() {
        return numberOfReplicatedRecords;
    }

    /**
     * Not touched by setValues; the caller sets the queried range itself.
     */
    public void setQueryFromDate(Date queryFromDate) {
        this.queryFromDate = queryFromDate;
    }

    public Date getQueryFromDate() {
        return queryFromDate;
    }

    public void setQueryToDate(Date queryToDate) {
        this.queryToDate = queryToDate;
    }

    public Date getQueryToDate() {
        return queryToDate;
    }

    public long getUsedIntervalInSeconds() {
        return usedIntervalInSeconds;
    }

    public long getUsedDayRange() {
        return usedDayRange;
    }

    public long getUsedBlockSize() {
        return usedBlockSize;
    }

    /**
     * Returns the stored map itself, so changes made by a caller show up in this record.
     */
    public Map<String, Object> getError() {
        return error;
    }

}
