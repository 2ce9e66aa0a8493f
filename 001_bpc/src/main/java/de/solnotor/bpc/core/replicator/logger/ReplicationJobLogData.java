/*
 * Collects what one replication job run produced into a flat record with getters, fit for writing
 * to a log. The constructor copies the job id, data source name, table and index, plus the
 * interval, block size and day range settings, which then stay fixed. setValues later copies the
 * last run's dates, record count and any exception from ReplicationJobStats, and the query window
 * is set separately through its two setters. Values not yet known stay null, or -1 for the
 * numbers.
 */
package de.solnotor.bpc.core.replicator.logger;

import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationJobStats;
import de.solnotor.bpc.util.MapUtil;

import java.util.Date;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReplicationJobLogData {
	private static final Logger LOGGER = LogManager.getLogger(ReplicationJobLogData.class);

	private final String jobId;
	private final String dataSource;
	private final String sourceTable;
	private final String targetIndex;
	private Date startDate;
	private Date endDate;
	private long durationInMilliseconds;
	private long numberOfReplicatedRecords;
	private Date queryFromDate;
	private Date queryToDate;
	private final long usedIntervalInSeconds;
	private final long usedDayRange;
	private final long usedBlockSize;
	/**
	 * Holds the inner "error" map of the English error response for the last exception, or a
	 * fallback map with code, name and message; null while no exception was recorded.
	 */
	private Map<String, Object> error;
	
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
	 * Overwrites the run fields on each call, but overwrites error only when the stats carry an
	 * exception, so an error from an earlier call stays if the new stats have none.
	 */
	public void setValues(ReplicationJobStats stats) {
		this.startDate = stats.getLastRunStartDate();
		this.endDate = stats.getLastRunEndDate();
		// Example: start 1000 ms and end 4500 ms give 3500; if either date is missing the duration
		// is -1.
		this.durationInMilliseconds = (this.startDate != null && this.endDate != null) ? this.endDate.getTime() - this.startDate.getTime() : -1;
		this.numberOfReplicatedRecords = stats.getLastRunReplicatedRecords();
		final Throwable t = stats.getLastOccurredException();
		if (t != null) {
			try {
				// A Throwable that is not an Exception, such as an Error, is wrapped so
				// ErrorResponse can take it.
				final Exception ex = (t instanceof Exception ? (Exception)t : new Exception(t));
				final Response response = ErrorResponse.language("en").forException(ex).build();
				final Object responseEntityObject = response.getEntity();
				@SuppressWarnings("rawtypes")
				Map errorContent = null;
				if (responseEntityObject instanceof Map) {
					@SuppressWarnings("rawtypes")
					final Map responseEntityMap = (Map)responseEntityObject;
					// Only a Map under the key "error" is used; any other entity shape leaves
					// errorContent null and falls through to the fallback below.
					if (responseEntityMap.containsKey("error") && responseEntityMap.get("error") instanceof Map) {
						errorContent = (Map)responseEntityMap.get("error");
					}
				}
				if (errorContent == null) {
					LOGGER.error("Hey BPC devs, someone changed the exception response format. Please fix this.", t);
					errorContent = MapUtil.mapOf("code", CoreErrorCode.UNEXPECTED.getNumber(), "name", CoreErrorCode.UNEXPECTED, "message", t.getMessage());
				}
				this.error = errorContent;
			} catch(Exception ex) {
				LOGGER.error("Failed to set a replication exception to the replication log data.", ex);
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

	public Map<String, Object> getError() {
		return error;
	}


}
