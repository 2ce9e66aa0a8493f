/*
 * Carries one replication job's shadow copy schedule, read once from its module configuration with
 * a default for each missing setting, plus run state that the shadow copy task updates. The
 * settings are final. The running flag and the two run timestamps change through setters that do
 * no locking of their own, so ShadowCopyTask checks and sets running while synchronized on this
 * instance.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ModuleConfiguration;

import java.util.Date;

/**
 * The Elasticsearch shadow copy related stuff.
 *
 */
public class ShadowCopy {
    public final static String SHADOWCOPY_ENABLED_FIELD = "replicationShadowCopyEnabled";
    public final static String SHADOWCOPY_CRON_PATTERN_FIELD = "replicationShadowCopyCronPattern";
    public final static String SHADOWCOPY_KEEP_COPIES_COUNT_FIELD = "replicationShadowCopyKeepCopiesCount";

    public final static boolean DEFAULT_SHADOWCOPY_ENABLED = false;
    public final static String DEFAULT_SHADOWCOPY_CRON_PATTERN = "0 16 * * Sun"; // Sunday at 16:00
    /**
     * The task keeps this many old copies once the alias has moved, and one more while a copy is
     * still being made from the current index.
     */
    public final static int DEFAULT_SHADOWCOPY_KEEP_COPIES_COUNT = 3;

    private final boolean enabled;
    private final String cronPattern;
    private final int keepCopiesCount;
    // internal runtime parameters
    private boolean running; // maintained by the shadow copy task and used to prevent simultaneous execution of more than 1 shadow copy task at the same time
    private Date lastRunStart; // maintained by the shadow copy task
    private Date lastRunEnd; // maintained by the shadow copy task

    public ShadowCopy(ModuleConfiguration jobConfig) {
        this.enabled = jobConfig.getSettingValue(SHADOWCOPY_ENABLED_FIELD).asBoolean(DEFAULT_SHADOWCOPY_ENABLED);
        this.cronPattern = jobConfig.getSettingValue(SHADOWCOPY_CRON_PATTERN_FIELD).asString(DEFAULT_SHADOWCOPY_CRON_PATTERN);
        this.keepCopiesCount = jobConfig.getSettingValue(SHADOWCOPY_KEEP_COPIES_COUNT_FIELD).asInt(DEFAULT_SHADOWCOPY_KEEP_COPIES_COUNT);

        // A new instance starts idle with no recorded runs. The task sets lastRunEnd back to null
        // when a run starts, so a non-null start with a null end marks a run in progress.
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

    @Override
    public String toString() {
        // Only the configured settings are printed; the run state is left out.
        return "ShadowCopy{"
                + "enabled=" + enabled
                + ", cronPattern='" + cronPattern + '\''
                + ", keepCopiesCount=" + keepCopiesCount
                + '}';
    }

}
