/*
 * Holds the setting and the running statistics of a replication job's consistency check. These are
 * the check frequency read once from the job configuration, whether the last result found source
 * and target consistent, run and error counters, and the start, end and document counts of the
 * last run. Apart from isEnabled it has no logic; callers record each run by calling the setters
 * and increment methods.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ModuleConfiguration;

import java.util.Date;

public class ConsistencyCheck {

    public static final String REPLICATION_CONSISTENCY_CHECK_FREQUENCY_FIELD = "replicationConsistencyCheckFrequency";

    /**
     * Zero switches the check off, because isEnabled requires a frequency above zero; negative
     * values switch it off the same way.
     */
    public static final int DEFAULT_REPLICATION_CONSISTENCY_CHECK_FREQUENCY = 0; // no consistency check will be done when 0

    /**
     * Starts as true, so a job whose check has never run reports source and target as consistent.
     */
    private boolean sourceAndTargetConsistent = true;
    private int consistencyCheckFrequency;
    private boolean running;
    private long runCount;
    private long errorCount;
    private Date lastRunStart;
    private Date lastRunEnd;
    private long LastRunSourceDocsCount;
    private long lastRunTargetDocsCount;

    public ConsistencyCheck(ModuleConfiguration jobConfig) {
        // Passes the default of 0 as the fallback for the setting, which leaves the check disabled
        // when the job sets no frequency.
        consistencyCheckFrequency = jobConfig.getSettingValue(REPLICATION_CONSISTENCY_CHECK_FREQUENCY_FIELD)
                .asInt(DEFAULT_REPLICATION_CONSISTENCY_CHECK_FREQUENCY);
    }

    public boolean isSourceAndTargetConsistent() {
        return sourceAndTargetConsistent;
    }

    public void setSourceAndTargetConsistent(boolean sourceAndTargetConsistent) {
        this.sourceAndTargetConsistent = sourceAndTargetConsistent;
    }

    public int getConsistencyCheckFrequency() {
        return consistencyCheckFrequency;
    }

    /**
     * Example: a frequency of 5 gives true, while 0 or -3 give false.
     */
    public boolean isEnabled() {
        return consistencyCheckFrequency > 0;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public long getRunCount() {
        return runCount;
    }

    /**
     * The counters only grow; no method here resets them.
     */
    public void increaseRunCount() {
        runCount++;
    }

    public long getErrorCount() {
        return errorCount;
    }

    public void increaseErrorCount() {
        errorCount++;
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

    public long getLastRunSourceDocsCount() {
        return LastRunSourceDocsCount;
    }

    public void setLastRunSourceDocsCount(long lastRunSourceDocsCount) {
        this.LastRunSourceDocsCount = lastRunSourceDocsCount;
    }

    public long getLastRunTargetDocsCount() {
        return lastRunTargetDocsCount;
    }

    public void setLastRunTargetDocsCount(long lastRunTargetDocsCount) {
        this.lastRunTargetDocsCount = lastRunTargetDocsCount;
    }

    @Override
    public String toString() {
        // Only the consistency flag and the frequency are printed; counters and dates are left
        // out.
        return "ConsistencyCheck{"
                + "sourceAndTargetConsistent=" + sourceAndTargetConsistent
                + ", consistencyCheckFrequency=" + consistencyCheckFrequency
                + '}';
    }

}
