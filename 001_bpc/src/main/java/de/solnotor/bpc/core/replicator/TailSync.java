/*
 * Holds a replication job's tail-sync settings, read once from the module configuration, plus run
 * state and statistics that accumulate over the object's lifetime. The seven settings are final.
 * The running flag, the run and error counts, the last start and end times and the new, updated
 * and deleted record totals change only through setters, the two increase methods and
 * addTailSyncLastRunRecords. No member is synchronized, and nothing here resets the counters, so
 * the totals cover every run since construction.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ModuleConfiguration;

import java.util.Date;

public class TailSync {

    public static final String TAILSYNC_ENABLED_FIELD = "replicationTailSyncEnabled";
    public static final String TAILSYNC_CRON_PATTERN_FIELD = "replicationTailSyncCronPattern"; // as String
    public static final String TAILSYNC_BLOCK_SIZE_FIELD = "replicationTailSyncBlockSize"; // as int
    public static final String TAILSYNC_RELATIVE_START_DATE_FIELD = "replicationTailSyncRelativeStartDate";
    public static final String TAILSYNC_RELATIVE_END_DATE_FIELD = "replicationTailSyncRelativeEndDate";
    public static final String TAILSYNC_BLOCK_DAY_RANGE_FIELD = "replicationTailSyncBlockDayRange";
    public static final String TAILSYNC_RELATIVE_DELETE_OLDER_THAN_DATE = "replicationTailSyncRelativeDeleteOlderThanDate";

    public static final boolean DEFAULT_TAILSYNC_ENABLED = false;
    public static final String DEFAULT_TAILSYNC_CRON_PATTERN = "0 0 2 * * ?"; // every day at 02:00
    public static final int DEFAULT_TAILSYNC_BLOCK_SIZE = 2500;
    public static final String DEFAULT_TAILSYNC_RELATIVE_START_DATE = "";
    public static final String DEFAULT_TAILSYNC_RELATIVE_END_DATE = "12 hours ago";
    public static final int DEFAULT_TAILSYNC_BLOCK_DAY_RANGE = 10;
    /**
     * Unlike the other string defaults, this default is null; it is handed to asString as the
     * fallback.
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
     * The constructor does not set this flag, so it starts as false, the Java default, until a
     * caller sets it around a run.
     */
    private boolean running;

    /**
     * Run and error counts start at zero by Java default and only grow through increaseRunCount
     * and increaseErrorCount.
     */
    private long runCount;
    private long errorCount;
    /**
     * Both times stay null until a caller sets them.
     */
    private Date lastRunStart;
    private Date lastRunEnd;
    /**
     * These are running totals summed by addTailSyncLastRunRecords, not the counts of the last run
     * alone.
     */
    private long newRecords;
    private long updatedRecords;
    private long deletedRecords;

    /**
     * Reads each setting with its DEFAULT_ constant as the fallback argument and leaves run state
     * and statistics at their Java defaults.
     */
    public TailSync(ModuleConfiguration jobConfig) {
        this.enabled = jobConfig.getSettingValue(TAILSYNC_ENABLED_FIELD).asBoolean(DEFAULT_TAILSYNC_ENABLED);
        this.cronPattern = jobConfig.getSettingValue(TAILSYNC_CRON_PATTERN_FIELD).asString(DEFAULT_TAILSYNC_CRON_PATTERN);
        this.blockSize = jobConfig.getSettingValue(TAILSYNC_BLOCK_SIZE_FIELD).asInt(DEFAULT_TAILSYNC_BLOCK_SIZE);
        this.blockDayRange = jobConfig.getSettingValue(TAILSYNC_BLOCK_DAY_RANGE_FIELD).asInt(DEFAULT_TAILSYNC_BLOCK_DAY_RANGE);
        this.relativeStartDate = jobConfig.getSettingValue(TAILSYNC_RELATIVE_START_DATE_FIELD).asString(DEFAULT_TAILSYNC_RELATIVE_START_DATE);
        this.relativeEndDate = jobConfig.getSettingValue(TAILSYNC_RELATIVE_END_DATE_FIELD).asString(DEFAULT_TAILSYNC_RELATIVE_END_DATE);
        // The relative date settings are kept as raw strings; nothing in this class parses them.
        this.relativeDeleteOlderThanDate = jobConfig.getSettingValue(TAILSYNC_RELATIVE_DELETE_OLDER_THAN_DATE).asString(DEFAULT_TAILSYNC_RELATIVE_DELETE_OLDER_THAN_DATE);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isRunning() {
        return running;
    }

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
     * Adds one per call; this class never decrements or resets the count.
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
     * Adds the given per-run counts to the totals. For example, totals 10/2/0 plus 5/1/3 become
     * 15/3/3. Negative arguments would reduce the totals, since nothing checks the sign.
     */
    public void addTailSyncLastRunRecords(
            long tailSyncLastRunNewRecords,
            long tailSyncLastRunUpdatedRecords,
            long tailSyncLastRunDeletedRecords
    ) {
        this.newRecords += tailSyncLastRunNewRecords;
        this.updatedRecords += tailSyncLastRunUpdatedRecords;
        this.deletedRecords += tailSyncLastRunDeletedRecords;
    }

    public String getRelativeDeleteOlderThanDate() {
        return relativeDeleteOlderThanDate;
    }

    /**
     * Shows only the configured settings and leaves out the running flag, the counters and the
     * dates.
     */
    @Override
    public String toString() {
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
