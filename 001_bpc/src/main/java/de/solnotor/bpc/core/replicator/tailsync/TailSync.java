package de.solnotor.bpc.core.replicator.tailsync;

import de.solnotor.bpc.api.ModuleConfiguration;

import java.util.Date;
import java.util.Objects;

/**
 * Tail sync configuration and data class.
 */
public class TailSync {

	/** Module setting key for enabling tail sync */
	public static final String TAILSYNC_ENABLED_FIELD = "replicationTailSyncEnabled";

	/** Module setting key for tail sync cron pattern*/
	public static final String TAILSYNC_CRON_PATTERN_FIELD = "replicationTailSyncCronPattern";

	/** Module setting key for tail sync block size (override default) */
	public static final String TAILSYNC_BLOCK_SIZE_FIELD = "replicationTailSyncBlockSize";

	/** Module setting key for tail sync start date */
	public static final String TAILSYNC_RELATIVE_START_DATE_FIELD = "replicationTailSyncRelativeStartDate";

	/** Module setting key for tail sync end date */
	public static final String TAILSYNC_RELATIVE_END_DATE_FIELD = "replicationTailSyncRelativeEndDate";

	/** Module setting key for tail sync block day range */
	public static final String TAILSYNC_BLOCK_DAY_RANGE_FIELD = "replicationTailSyncBlockDayRange";

	/** Module setting key for tail sync delete key field if date is older than relative date */
	public static final String TAILSYNC_RELATIVE_DELETE_OLDER_THAN_DATE = "replicationTailSyncRelativeDeleteOlderThanDate";

	/** Module setting key for tail sync logging */
	public static final String TAILSYNC_LOGGING_ENABLED_FIELD = "replicationTailSyncLoggingEnabled";

	/** Default value for the tail sync enabled flag, disabled */
	public static final boolean DEFAULT_TAILSYNC_ENABLED = false;

	/** Default value for tail sync cron pattern 02:00 Uhr */
	public static final String DEFAULT_TAILSYNC_CRON_PATTERN = "0 0 2 * * ?";

	/** Default value for tail sync block size*/
	public static final int DEFAULT_TAILSYNC_BLOCK_SIZE = 2500;

	/** Default value for tail sync start date */
	public static final String DEFAULT_TAILSYNC_RELATIVE_START_DATE = "";

	/** Default value for tail sync end date */
	public static final String DEFAULT_TAILSYNC_RELATIVE_END_DATE = "12 hours ago";

	/** Default value for tail sync block day range */
	public static final int DEFAULT_TAILSYNC_BLOCK_DAY_RANGE = 10;

	/** Default value for tail sync delete key field if date is older than relative date */
	public static final String DEFAULT_TAILSYNC_RELATIVE_DELETE_OLDER_THAN_DATE = null;

	/** Default value for tail sync logging, disabled */
	public static final boolean DEFAULT_TAILSYNC_LOGGING_ENABLED = false;

	/** Flag to enable tail sync */
	private final boolean enabled;

	/** The cron pattern for running tail sync */
	private final String cronPattern;

	/** The block size for query result fetching */
	private final int blockSize;

	/** The block day range for fetching in blocks of n days */
	private final int blockDayRange;

	/** The relative start date expression to limit the tail sync (old limit) */
	private final String relativeStartDate;

	/** The relative end date expression to limit the tail sync (new limit) */
	private final String relativeEndDate;

	/** The relative date expression to delete by key fields if key field date is older than this */
	private final String relativeDeleteOlderThanDate;

	/** Flag to enable/disable tail sync logging */
	private final boolean loggingEnabled;

	/** Flag if currently running */
	private transient boolean running;

	/** The run count */
	private transient long runCount;

	/** The error count */
	private transient long errorCount;

	/** The start time of the last tail sync run */
	private transient Date lastRunStart;

	/** The end time of the last tail sync run */
	private transient Date lastRunEnd;

	/**
	 * The three record counters are only ever increased, through addTailSyncLastRunRecords, so
	 * they hold totals over all runs of this instance.
	 */
	private transient long newRecords;

	private transient long updatedRecords;

	private transient long deletedRecords;

	/**
	 * ctor - for normal usage.
	 *
	 * @param jobConfig the module config to read tailsync settings from
	 */
	public TailSync(ModuleConfiguration jobConfig) {
		// Every setting passes its DEFAULT_ constant as the fallback, so a Builder with no setters
		// called yields the same values.
		this.enabled = jobConfig.getSettingValue(TAILSYNC_ENABLED_FIELD).asBoolean(DEFAULT_TAILSYNC_ENABLED);
		this.cronPattern = jobConfig.getSettingValue(TAILSYNC_CRON_PATTERN_FIELD).asString(DEFAULT_TAILSYNC_CRON_PATTERN);
		this.blockSize = jobConfig.getSettingValue(TAILSYNC_BLOCK_SIZE_FIELD).asInt(DEFAULT_TAILSYNC_BLOCK_SIZE);
		this.blockDayRange = jobConfig.getSettingValue(TAILSYNC_BLOCK_DAY_RANGE_FIELD).asInt(DEFAULT_TAILSYNC_BLOCK_DAY_RANGE);
		this.relativeStartDate = jobConfig.getSettingValue(TAILSYNC_RELATIVE_START_DATE_FIELD).asString(DEFAULT_TAILSYNC_RELATIVE_START_DATE);
		this.relativeEndDate = jobConfig.getSettingValue(TAILSYNC_RELATIVE_END_DATE_FIELD).asString(DEFAULT_TAILSYNC_RELATIVE_END_DATE);
		// The fallback is null, so getRelativeDeleteOlderThanDate() may return null.
		this.relativeDeleteOlderThanDate = jobConfig.getSettingValue(TAILSYNC_RELATIVE_DELETE_OLDER_THAN_DATE).asString(DEFAULT_TAILSYNC_RELATIVE_DELETE_OLDER_THAN_DATE);
		this.loggingEnabled = jobConfig.getSettingValue(TAILSYNC_LOGGING_ENABLED_FIELD).asBoolean(DEFAULT_TAILSYNC_LOGGING_ENABLED);
	}

	/**
	 * ctor for {@code TailSync.Builder} ( seealso {@link #builder()}).
	 *
	 * @param builder the {@code TailSync.Builder}
	 */
	private TailSync(Builder builder) {
		// Values are taken over unchecked; null strings and zero or negative sizes pass through.
		// The runtime fields start at false, 0 and null.
		this.enabled = builder.enabled;
		this.cronPattern = builder.cronPattern;
		this.blockSize = builder.blockSize;
		this.blockDayRange = builder.blockDayRange;
		this.relativeStartDate = builder.relativeStartDate;
		this.relativeEndDate = builder.relativeEndDate;
		this.relativeDeleteOlderThanDate = builder.relativeDeleteOlderThanDate;
		this.loggingEnabled = builder.loggingEnabled;
	}

	/**
	 * Gets the flag if this TailSync is enabled.
	 *
	 * @return <code>true</code> if this TailSync is enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Gets the flag if this TailSync is currently running.
	 *
	 * @return <code>true</code> if currently running
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * Sets the flag if this TailSync is currently running.
	 *
	 * @param running the flag if this TailSync is currently running
	 */
	public void setRunning(boolean running) {
		// Only the caller updates this flag; nothing in this class sets it back on failure.
		this.running = running;
	}

	/**
	 * Gets the cron pattern for the scheduled task.
	 *
	 * @return the cron pattern for the scheduled task
	 */
	public String getCronPattern() {
		return cronPattern;
	}

	/**
	 * Gets the block size to use with prepared statements etc.
	 *
	 * @return the block size to use with prepared statements etc.
	 */
	public int getBlockSize() {
		return blockSize;
	}

	/**
	 * Gets the block size (in days) for a single getRecordData query call.
	 *
	 * @return the block size (in days) for a single getRecordData query call
	 */
	public int getBlockDayRange() {
		return blockDayRange;
	}

	/**
	 * Gets the relative start date for tail sync.
	 *
	 * @return the relative start date for tail sync
	 */
	public String getRelativeStartDate() {
		return relativeStartDate;
	}

	/**
	 * Gets the relative end date for tail sync.
	 *
	 * @return the relative end date for tail sync
	 */
	public String getRelativeEndDate() {
		return relativeEndDate;
	}

	/**
	 * Gets the logging enabled flag for tail sync.
	 *
	 * @return the logging enabled flag for tail sync
	 */
	public boolean isLoggingEnabled() {
		return loggingEnabled;
	}

	/**
	 * Gets the {@link Date} of the last run start.
	 *
	 * @return the {@link Date} of the last run start
	 */
	public Date getLastRunStart() {
		return lastRunStart;
	}

	/**
	 * Sets the {@link Date} of the last run start.
	 *
	 * @param lastRunStart the {@link Date} of the last run start
	 */
	public void setLastRunStart(Date lastRunStart) {
		this.lastRunStart = lastRunStart;
	}

	/**
	 * Gets the {@link Date} of the last run end.
	 *
	 * @return the {@link Date} of the last run end
	 */
	public Date getLastRunEnd() {
		return lastRunEnd;
	}

	/**
	 * Sets the {@link Date} of the last run end.
	 *
	 * @param lastRunEnd the {@link Date} of the last run end
	 */
	public void setLastRunEnd(Date lastRunEnd) {
		this.lastRunEnd = lastRunEnd;
	}

	/**
	 * Gets the counter of completed tail sync runs.
	 *
	 * @return the counter of completed tail sync runs
	 */
	public long getRunCount() {
		return runCount;
	}

	/**
	 * Increases the run counter for a completed tail sync.
	 */
	public void increaseRunCount() {
		// Like the other counters, this is never reset by this class.
		this.runCount++;
	}

	/**
	 * Gets the error counter for the tail sync.
	 *
	 * @return the error counter for the tail sync
	 */
	public long getErrorCount() {
		return errorCount;
	}

	/**
	 * Increases the error counter for the tail sync.
	 */
	public void increaseErrorCount() {
		this.errorCount++;
	}

	/**
	 * Gets the counter for the number of newly indexed records (used for tail sync)
	 *
	 * @return the counter for the number of newly indexed records (used for tail sync)
	 */
	public long getNewRecords() {
		return newRecords;
	}

	/**
	 * Gets the counter for the number of updated records (used for tail sync)
	 *
	 * @return the counter for the number of updated records (used for tail sync)
	 */
	public long getUpdatedRecords() {
		return updatedRecords;
	}

	/**
	 * Gets the counter for the number of deleted records (used for tail sync)
	 *
	 * @return the counter for the number of deleted records (used for tail sync)
	 */
	public long getDeletedRecords() {
		return deletedRecords;
	}

	/**
	 * Adds the corresponding numbers to the TailSyncLastRun statistic counters.
	 *
	 * @param tailSyncLastRunNewRecords the newly indexed records counter
	 * @param tailSyncLastRunUpdatedRecords the updated records counter
	 * @param tailSyncLastRunDeletedRecords the deleted records counter
	 */
	public void addTailSyncLastRunRecords(long tailSyncLastRunNewRecords, long tailSyncLastRunUpdatedRecords, long tailSyncLastRunDeletedRecords) {
		// The values are added to the totals, not stored as the last run's values. For example,
		// runs with 3 and then 5 new records give getNewRecords() == 8.
		this.newRecords += tailSyncLastRunNewRecords;
		this.updatedRecords += tailSyncLastRunUpdatedRecords;
		this.deletedRecords += tailSyncLastRunDeletedRecords;
	}

	/**
	 * Gets the relative date expression for tail sync delete by key field if key field date is older than this value.
	 *
	 * @return the relative date expression for tail sync delete by key field if key field date is older than this value
	 */
	public String getRelativeDeleteOlderThanDate() {
		return relativeDeleteOlderThanDate;
	}

	/**
	 * Only the eight configuration fields are compared. Transient runtime state such as running,
	 * the counters and run dates is ignored, so a running instance equals a fresh one with the
	 * same settings.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof TailSync) {
			TailSync tailSync = (TailSync) o;
			return enabled == tailSync.enabled
					&& blockSize == tailSync.blockSize
					&& blockDayRange == tailSync.blockDayRange
					&& Objects.equals(cronPattern, tailSync.cronPattern)
					&& Objects.equals(relativeStartDate, tailSync.relativeStartDate)
					&& Objects.equals(relativeEndDate, tailSync.relativeEndDate)
					&& Objects.equals(relativeDeleteOlderThanDate, tailSync.relativeDeleteOlderThanDate)
					&& loggingEnabled == tailSync.loggingEnabled;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// This must hash exactly the fields compared in equals, or hash-based collections break.
		return Objects.hash(enabled, cronPattern, blockSize, blockDayRange, relativeStartDate, relativeEndDate, relativeDeleteOlderThanDate, loggingEnabled);
	}

	@Override
	public String toString() {
		// Unlike equals, this also prints the runtime state.
		return "TailSync{" +
				"enabled=" + enabled +
				", cronPattern='" + cronPattern + '\'' +
				", blockSize=" + blockSize +
				", blockDayRange=" + blockDayRange +
				", relativeStartDate='" + relativeStartDate + '\'' +
				", relativeEndDate='" + relativeEndDate + '\'' +
				", relativeDeleteOlderThanDate='" + relativeDeleteOlderThanDate + '\'' +
				", loggingEnabled=" + loggingEnabled +
				", running=" + running +
				", runCount=" + runCount +
				", errorCount=" + errorCount +
				", lastRunStart=" + lastRunStart +
				", lastRunEnd=" + lastRunEnd +
				", newRecords=" + newRecords +
				", updatedRecords=" + updatedRecords +
				", deletedRecords=" + deletedRecords +
				'}';
	}


	/**
	 * Gets the <code>TailSync.Builder</code>.
	 *
	 * @return the <code>TailSync.Builder</code>
	 */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * {@code TailSync} builder static inner class.
	 */
	public static class Builder {

		/**
		 * These defaults mirror the module-setting fallbacks used by the public constructor.
		 */
		private boolean enabled = DEFAULT_TAILSYNC_ENABLED;
		private String cronPattern = DEFAULT_TAILSYNC_CRON_PATTERN;
		private int blockSize = DEFAULT_TAILSYNC_BLOCK_SIZE;
		private int blockDayRange = DEFAULT_TAILSYNC_BLOCK_DAY_RANGE;
		private String relativeStartDate = DEFAULT_TAILSYNC_RELATIVE_START_DATE;
		private String relativeEndDate = DEFAULT_TAILSYNC_RELATIVE_END_DATE;
		private String relativeDeleteOlderThanDate = DEFAULT_TAILSYNC_RELATIVE_DELETE_OLDER_THAN_DATE;
		private boolean loggingEnabled = DEFAULT_TAILSYNC_LOGGING_ENABLED;


		/**
		 * Instances are only created through TailSync.builder().
		 */
		private Builder() {
		}

		public Builder enabled(boolean val) {
			enabled = val;
			return this;
		}

		public Builder cronPattern(String val) {
			cronPattern = val;
			return this;
		}

		public Builder blockSize(int val) {
			blockSize = val;
			return this;
		}

		public Builder blockDayRange(int val) {
			blockDayRange = val;
			return this;
		}

		public Builder relativeStartDate(String val) {
			relativeStartDate = val;
			return this;
		}

		public Builder relativeEndDate(String val) {
			relativeEndDate = val;
			return this;
		}

		public Builder relativeDeleteOlderThanDate(String val) {
			relativeDeleteOlderThanDate = val;
			return this;
		}

		public Builder loggingEnabled(boolean val) {
			loggingEnabled = val;
			return this;
		}

		/**
		 * Each call creates a new TailSync from the builder's current values, so one builder can
		 * produce several instances.
		 */
		public TailSync build() {
			return new TailSync(this);
		}
	}

}
