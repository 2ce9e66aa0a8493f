/*
 * Holds the configuration and live status of one replication consistency check. It keeps the
 * frequency read from the job settings, a running flag with start and end times, run and error
 * counters, and the row and document counts from the last result. A run is bracketed by started()
 * and stopped(); started() clears the end time, so a null end time with a start time set means the
 * current run has not finished.
 */
package de.solnotor.bpc.core.replicator.consistency;

import de.solnotor.bpc.api.ModuleConfiguration;

import java.util.Date;

public class ConsistencyCheck {

	public static final String REPLICATION_CONSISTENCY_CHECK_FREQUENCY_FIELD = "replicationConsistencyCheckFrequency";
	/**
	 * With 0 as the default, isEnabled is false unless the setting is positive.
	 */
	public static final int DEFAULT_REPLICATION_CONSISTENCY_CHECK_FREQUENCY = 0;

	/**
	 * Reports consistent until setLastRunResult first records a result. That method is the only
	 * place this flag changes.
	 */
	private boolean sourceAndTargetConsistent = true;
	private int consistencyCheckFrequency;

	private boolean running;
	private long runCount;

	private long errorCount;

	private Date lastRunStart;
	private Date lastRunEnd;

	private long lastRunSourceDocsCount;
	private long lastRunTargetDocsCount;

	public ConsistencyCheck(ModuleConfiguration jobConfig) {
		// Falls back to the default when the setting is not given.
		consistencyCheckFrequency = jobConfig.getSettingValue(REPLICATION_CONSISTENCY_CHECK_FREQUENCY_FIELD).asInt(DEFAULT_REPLICATION_CONSISTENCY_CHECK_FREQUENCY);
	}

	public void started() {
		running = true;
		lastRunStart = new Date();
		lastRunEnd = null;
	}

	public void increaseRunCount() {
		runCount++;
	}

	public void increaseErrorCount() {
		errorCount++;
	}

	public void setLastRunResult(ConsistencyCheckResult consistencyCheckResult) {
		// Copies the verdict and both counts, so negative counts from a failed count leave the
		// check marked inconsistent.
		sourceAndTargetConsistent = consistencyCheckResult.areSourceAndTargetConsistent();
		lastRunSourceDocsCount = consistencyCheckResult.getNumberOfSourceRows();
		lastRunTargetDocsCount = consistencyCheckResult.getNumberOfTargetDocuments();
	}

	public void stopped() {
		running = false;
		lastRunEnd = new Date();
	}

	public boolean areSourceAndTargetConsistent() {
		return sourceAndTargetConsistent;
	}

	public int getConsistencyCheckFrequency() {
		return consistencyCheckFrequency;
	}

	public boolean isEnabled() {
		return consistencyCheckFrequency > 0;
	}

	public boolean isRunning() {
		return running;
	}

	public long getRunCount() {
		return runCount;
	}

	public long getErrorCount() {
		return errorCount;
	}

	public Date getLastRunStart() {
		return lastRunStart;
	}

	public Date getLastRunEnd() {
		return lastRunEnd;
	}

	public long getLastRunSourceDocsCount() {
		return lastRunSourceDocsCount;
	}

	public long getLastRunTargetDocsCount() {
		return lastRunTargetDocsCount;
	}

	@Override
	public String toString() {
		return "ConsistencyCheck{" +
				"sourceAndTargetConsistent=" + sourceAndTargetConsistent +
				", consistencyCheckFrequency=" + consistencyCheckFrequency +
				'}';
	}
}
