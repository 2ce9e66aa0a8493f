/*
 * Holds a replication job's shadow-copy schedule, read once from the module configuration,
 * together with mutable run state. The three settings are final and fixed at construction. The
 * running flag and the last start and end times change only through setters. ShadowCopyTask calls
 * those setters while holding this object's monitor for its start check, and again in its finally
 * block.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ModuleConfiguration;

import java.util.Date;

public class ShadowCopy {

    public static final String SHADOWCOPY_ENABLED_FIELD = "replicationShadowCopyEnabled";
    public static final String SHADOWCOPY_CRON_PATTERN_FIELD = "replicationShadowCopyCronPattern";
    public static final String SHADOWCOPY_KEEP_COPIES_COUNT_FIELD = "replicationShadowCopyKeepCopiesCount";

    public static final boolean DEFAULT_SHADOWCOPY_ENABLED = false;
    public static final String DEFAULT_SHADOWCOPY_CRON_PATTERN = "0 0 16 ? * Sun"; // Sunday at 16:00
    public static final int DEFAULT_SHADOWCOPY_KEEP_COPIES_COUNT = 3;

    private final boolean enabled;
    private final String cronPattern;
    private final int keepCopiesCount;
    /**
     * This class does not synchronize the flag. ShadowCopyTask checks and sets it inside
     * synchronized (shadowCopy) so that overlapping runs are skipped.
     */
    private boolean running;
    private Date lastRunStart;
    private Date lastRunEnd;

    /**
     * Each setting is read with its DEFAULT_ constant passed as the fallback argument, for example
     * 3 for keepCopiesCount.
     */
    public ShadowCopy(ModuleConfiguration jobConfig) {
        this.enabled = jobConfig.getSettingValue(SHADOWCOPY_ENABLED_FIELD).asBoolean(DEFAULT_SHADOWCOPY_ENABLED);
        this.cronPattern = jobConfig.getSettingValue(SHADOWCOPY_CRON_PATTERN_FIELD).asString(DEFAULT_SHADOWCOPY_CRON_PATTERN);
        this.keepCopiesCount = jobConfig.getSettingValue(SHADOWCOPY_KEEP_COPIES_COUNT_FIELD).asInt(DEFAULT_SHADOWCOPY_KEEP_COPIES_COUNT);

        this.running = false;
        this.lastRunEnd = null;
        this.lastRunStart = null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getCronPattern() {
        return cronPattern;
    }

    public int getKeepCopiesCount() {
        return keepCopiesCount;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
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

    /**
     * Lists only the configured settings and leaves out running and the last run times.
     */
    @Override
    public String toString() {
        return "ShadowCopy{" +
                "enabled=" + enabled +
                ", cronPattern='" + cronPattern + '\'' +
                ", keepCopiesCount=" + keepCopiesCount +
                '}';
    }
}
