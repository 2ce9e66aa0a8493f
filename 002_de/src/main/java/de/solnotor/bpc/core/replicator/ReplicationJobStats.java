/*
 * Tracks counters and timestamps for one replication job across its runs: start() and
 * stop(records) bracket each run, reset() clears the totals, and keepAsLastOccurredException
 * counts errors while keeping only the latest throwable. Callers must pair start with stop for the
 * running flag and the record totals to stay consistent.
 */
package de.solnotor.bpc.core.replicator;

import java.util.Date;

/**
 * holding informations about a specific replication job
 */
public class ReplicationJobStats {

    private boolean firstRun = true;

    private boolean running = false;

    private int jobCount = 0;
    /**
     * Epoch zero marks a job that has never run, so runningTimeInMillis before any start() returns
     * the time elapsed since 1970.
     */
    private Date lastRunStartDate = new Date(0);
    private Date lastRunEndDate = new Date(0);
    private int lastRunReplicatedRecords = 0;
    private int replicatedRecords = 0;

    private int errorCount = 0;
    private Throwable lastOccurredException = null;

    public ReplicationJobStats() {
    }

    public void reset() {
        this.firstRun = true;
        // jobCount restarts at 1, not 0, while running and both dates are left untouched, so a
        // reset during a run keeps the job marked as running.
        this.jobCount = 1;
        this.replicatedRecords = 0;
        this.lastRunReplicatedRecords = 0;
        this.errorCount = 0;
        this.lastOccurredException = null;
    }

    public void start() {
        this.running = true;
        this.jobCount++;
        this.lastRunStartDate = new Date();
    }

    public void stop(int records) {
        this.running = false;
        this.lastRunEndDate = new Date();
        this.lastRunReplicatedRecords = records;
        // Accumulates across runs until reset(); for example, stop(10) then stop(5) gives
        // lastRunReplicatedRecords 5 and replicatedRecords 15.
        this.replicatedRecords += records;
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

    public long runningTimeInMillis() {
        // Measures only from lastRunStartDate, without checking whether the job is still running.
        return System.currentTimeMillis() - lastRunStartDate.getTime();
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

    public void keepAsLastOccurredException(Throwable ex) {
        this.errorCount++;
        this.lastOccurredException = ex;
    }

    public Throwable getLastOccurredException() {
        return lastOccurredException;
    }

    public void resetLastOccurredException() {
        this.lastOccurredException = null;
    }

    public String getCurrentErrorMessage() {
        if (lastOccurredException != null) {
            return lastOccurredException.getLocalizedMessage();
        }
        return null;
    }
}
