/*
 * Holds the tail-sync settings of one replication job, read once from its module configuration and
 * fixed afterwards. It also holds mutable status and cumulative counters, which the code running
 * the tail sync updates around each run. Nothing here schedules or performs a run. Callers flip
 * the running flag, stamp start and end times and add record counts themselves, and the getters
 * report the accumulated state.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ModuleConfiguration;

import java.util.Date;

public class TailSync {

    /**
     * Setting keys looked up in the job's ModuleConfiguration; each has a matching DEFAULT_ value
     * used as the fallback in the constructor.
     */
    public static final String TAILSYNC_ENABLED_FIELD = "replicationTailSyncEnabled";
    public static final String TAILSYNC_CRON_PATTERN_FIELD = "replicationTailSyncCronPattern";
    public static final String TAILSYNC_BLOCK_SIZE_FIELD = "replicationTailSyncBlockSize";
    public static final String TAILSYNC_RELATIVE_START_DATE_FIELD = "replicationTailSyncRelativeStartDate";
    public static final String TAILSYNC_RELATIVE_END_DATE_FIELD = "replicationTailSyncRelativeEndDate";
    public static final String TAILSYNC_BLOCK_DAY_RANGE_FIELD = "replicationTailSyncBlockDayRange";
    public static final String TAILSYNC_RELATIVE_DELETE_OLDER_THAN_DATE = "replicationTailSyncRelativeDeleteOlderThanDate";

    public static final boolean DEFAULT_TAILSYNC_ENABLED = false;
    /**
     * In five-field cron notation this is minute 0 of hour 2, every day.
     */
    public static final String DEFAULT_TAILSYNC_CRON_PATTERN = "0 2 * * *";
    public static final int DEFAULT_TAILSYNC_BLOCK_SIZE = 2500;
    public static final String DEFAULT_TAILSYNC_RELATIVE_START_DATE = "";
    public static final String DEFAULT_TAILSYNC_RELATIVE_END_DATE = "12 hours ago";
    public static final int DEFAULT_TAILSYNC_BLOCK_DAY_RANGE = 10;
    /**
     * No deletion cutoff unless one is configured, so getRelativeDeleteOlderThanDate can return
     * null.
     */
    public static final String DEFAULT_TAILSYNC_RELATIVE_DELETE_OLDER_THAN_DATE = null;

    private final boolean enabled;
    private final String cronPattern;
    private final int blockSize;
    private final int blockDayRange;
    private final String relativeStartDate;
    private final String relativeEndDate;
    private final String relativeDeleteOlderThanDate;

    /**
     * The runtime state below is not part of the configuration and is not printed by toString. It
     * starts at false, zero or null for each new instance.
     */
    private boolean running;
    private long runCount;
    private long errorCount;
    private Date lastRunStart;
    private Date lastRunEnd;
    /**
     * Totals summed over all runs of this instance, not the figures of the last run alone.
     */
    private long newRecords;
    private long updatedRecords;
    private long deletedRecords;

    public TailSync(ModuleConfiguration jobConfig) {
        // Each read passes the matching DEFAULT_ constant to a typed accessor called directly on
        // whatever getSettingValue returns.
        this.enabled = jobConfig.getSettingValue(TAILSYNC_ENABLED_FIELD).asBoolean(DEFAULT_TAILSYNC_ENABLED);
        this.cronPattern = jobConfig.getSettingValue(TAILSYNC_CRON_PATTERN_FIELD).asString(DEFAULT_TAILSYNC_CRON_PATTERN);
        this.blockSize = jobConfig.getSettingValue(TAILSYNC_BLOCK_SIZE_FIELD).asInt(DEFAULT_TAILSYNC_BLOCK_SIZE);
        this.blockDayRange = jobConfig.getSettingValue(TAILSYNC_BLOCK_DAY_RANGE_FIELD).asInt(DEFAULT_TAILSYNC_BLOCK_DAY_RANGE);
        this.relativeStartDate = jobConfig.getSettingValue(TAILSYNC_RELATIVE_START_DATE_FIELD).asString(DEFAULT_TAILSYNC_RELATIVE_START_DATE);
        this.relativeEndDate = jobConfig.getSettingValue(TAILSYNC_RELATIVE_END_DATE_FIELD).asString(DEFAULT_TAILSYNC_RELATIVE_END_DATE);
        this.relativeDeleteOlderThanDate = jobConfig.getSettingValue(TAILSYNC_RELATIVE_DELETE_OLDER_THAN_DATE).asString(DEFAULT_TAILSYNC_RELATIVE_DELETE_OLDER_THAN_DATE);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * A plain flag not tied to the timestamps or counters, so callers must set and clear it
     * themselves.
     */
    public void setRunning(boolean running) {
        this.running = running;
    }

    public String getCronPattern() {
        return cronPattern;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public int getBlockDayRange() {
        return blockDayRange;
    }

    public String getRelativeStartDate() {
        return relativeStartDate;
    }

    public String getRelativeEndDate() {
        return relativeEndDate;
    }

    public Date getLastRunStart() {
        return lastRunStart;
    }

    public void setLastRunStart(Date lastRunStart) {
        this.lastRunStart = lastRunStart;
    }

    public Date getLastRunEnd() {
        return lastRunEnd;
    }

    public void setLastRunEnd(Date lastRunEnd) {
        this.lastRunEnd = lastRunEnd;
    }

    public long getRunCount() {
        return runCount;
    }

    /**
     * Adds one per call. The class does not relate runCount to errorCount, so how the two compare
     * depends entirely on when callers invoke them.
     */
    public void increaseRunCount() {
        this.runCount += 1;
    }

    public long getErrorCount() {
        return errorCount;
    }

    public void increaseErrorCount() {
        this.errorCount += 1;
    }

    public long getNewRecords() {
        return newRecords;
    }

    public long getUpdatedRecords() {
        return updatedRecords;
    }

    public long getDeletedRecords() {
        return deletedRecords;
    }

    /**
     * Adds the last run's figures to the running totals rather than replacing them; runs reporting
     * 10 and then 5 new records leave getNewRecords at 15.
     */
    public void addTailSyncLastRunRecords(long tailSyncLastRunNewRecords, long tailSyncLastRunUpdatedRecords, long tailSyncLastRunDeletedRecords) {
        this.newRecords += tailSyncLastRunNewRecords;
        this.updatedRecords += tailSyncLastRunUpdatedRecords;
        this.deletedRecords += tailSyncLastRunDeletedRecords;
    }

    public String getRelativeDeleteOlderThanDate() {
        return relativeDeleteOlderThanDate;
    }

    @Override
    public String toString() {
        // Lists only the configuration. relativeDeleteOlderThanDate is printed without quotes, so
        // an unset value shows as null.
        return "TailSync{" +
                "enabled=" + enabled +
                ", cronPattern='" + cronPattern + '\'' +
                ", blockSize=" + blockSize +
                ", blockDayRange=" + blockDayRange +
                ", relativeStartDate='" + relativeStartDate + '\'' +
                ", relativeEndDate='" + relativeEndDate + '\'' +
                ", relativeDeleteOlderThanDate=" + relativeDeleteOlderThanDate +
                '}';
    }
}
