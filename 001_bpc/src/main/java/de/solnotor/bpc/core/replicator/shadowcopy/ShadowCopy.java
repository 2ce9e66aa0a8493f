/*
 * Holds a replication job's shadow-copy settings (enabled flag, cron pattern, number of copies to
 * keep) together with run-state fields that the shadow copy task updates while it works. The
 * settings can come from a module configuration, from explicit arguments, or from the Builder,
 * which starts from the same DEFAULT_ constants. All three routes end in the three-argument
 * constructor, which also resets the run state. Equality and hash code look only at the three
 * settings, so two instances with different run state compare equal.
 */
package de.solnotor.bpc.core.replicator.shadowcopy;

import de.solnotor.bpc.api.ModuleConfiguration;

import java.util.Date;
import java.util.Objects;

public class ShadowCopy {

    /**
     * Keys looked up in the module configuration by the configuration constructor, each paired
     * there with the matching DEFAULT_ constant below.
     */
    public final static String SHADOWCOPY_ENABLED_FIELD = "replicationShadowCopyEnabled"; // value should be boolean
    public final static String SHADOWCOPY_CRON_PATTERN_FIELD = "replicationShadowCopyCronPattern"; // value should be cron expression
    public final static String SHADOWCOPY_KEEP_COPIES_COUNT_FIELD = "replicationShadowCopyKeepCopiesCount"; // value should be number

    public final static boolean DEFAULT_SHADOWCOPY_ENABLED = false;
    public final static String DEFAULT_SHADOWCOPY_CRON_PATTERN = "0 0 16 ? * Sun"; // Every Sunday at 16:00 o'clock
    /**
     * The task keeps this many older indices besides the live one: with 3, after a successful run
     * the alias points at the new index and at most 3 other indices for that alias remain.
     */
    public final static int DEFAULT_SHADOWCOPY_KEEP_COPIES_COUNT = 3;

    /**
     * Settings are final, so an instance's schedule never changes; only the run-state fields below
     * are mutable.
     */
    private final boolean enabled;
    private final String cronPattern;
    private final int keepCopiesCount;

    // Temporary data:
    private transient boolean running;
    /**
     * Run state is transient and left out of equals and hashCode; the task sets the start time and
     * clears the end time when a run begins, and stamps the end time in its finally block.
     */
    private transient java.util.Date lastRunStart;
    private transient java.util.Date lastRunEnd;

    /**
     * Reads each setting from the job configuration, handing its default to the typed accessor,
     * then delegates to the value constructor.
     */
    public ShadowCopy(ModuleConfiguration jobConfig) {
        this(
                jobConfig.getSettingValue(SHADOWCOPY_ENABLED_FIELD).asBoolean(DEFAULT_SHADOWCOPY_ENABLED),
                jobConfig.getSettingValue(SHADOWCOPY_CRON_PATTERN_FIELD).asString(DEFAULT_SHADOWCOPY_CRON_PATTERN),
                jobConfig.getSettingValue(SHADOWCOPY_KEEP_COPIES_COUNT_FIELD).asInt(DEFAULT_SHADOWCOPY_KEEP_COPIES_COUNT)
        );
    }

    /**
     * Private so the Builder is the only caller; it copies the builder's current values, including
     * defaults never overridden.
     */
    private ShadowCopy(Builder builder) {
        this(builder.enabled, builder.cronPattern, builder.keepCopiesCount);
    }

    /**
     * Stores values as given without validating the cron pattern or the keep count; run state
     * always starts as not running with no start or end time.
     */
    public ShadowCopy(final boolean enabled, final String cronPattern, final int keepCopiesCount) {
        this.enabled = enabled;
        this.cronPattern = cronPattern;
        this.keepCopiesCount = keepCopiesCount;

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

    public java.util.Date getLastRunStart() {
        return lastRunStart;
    }

    public void setLastRunStart(java.util.Date lastRunStart) {
        this.lastRunStart = lastRunStart;
    }

    public java.util.Date getLastRunEnd() {
        return lastRunEnd;
    }

    public void setLastRunEnd(java.util.Date lastRunEnd) {
        this.lastRunEnd = lastRunEnd;
    }

    /**
     * Uses instanceof rather than a class comparison, so a subclass instance with the same
     * settings also compares equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ShadowCopy)) return false;
        ShadowCopy that = (ShadowCopy) o;
        return enabled == that.enabled &&
                keepCopiesCount == that.keepCopiesCount &&
                Objects.equals(cronPattern, that.cronPattern);
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, cronPattern, keepCopiesCount);
    }

    @Override
    public String toString() {
        return "ShadowCopy{" +
                "enabled=" + enabled +
                ", cronPattern='" + cronPattern + '\'' +
                ", keepCopiesCount=" + keepCopiesCount +
                ", running=" + running +
                ", lastRunStart=" + lastRunStart +
                ", lastRunEnd=" + lastRunEnd +
                '}';
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fluent builder whose setters return the same instance; each build() call creates a new
     * ShadowCopy from whatever values are set at that moment.
     */
    public static class Builder {
        private boolean enabled = DEFAULT_SHADOWCOPY_ENABLED;
        private String cronPattern = DEFAULT_SHADOWCOPY_CRON_PATTERN;
        private int keepCopiesCount = DEFAULT_SHADOWCOPY_KEEP_COPIES_COUNT;

        private Builder() {
        }

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder cronPattern(String cronPattern) {
            this.cronPattern = cronPattern;
            return this;
        }

        public Builder keepCopiesCount(int keepCopiesCount) {
            this.keepCopiesCount = keepCopiesCount;
            return this;
        }

        public ShadowCopy build() {
            return new ShadowCopy(this);
        }
    }
}
