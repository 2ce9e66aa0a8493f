/*
 * Holds a set of backup options (an enabled flag, the interval between backups, how long backups
 * are kept and the index names to back up) and converts them to and from a generic map through a
 * pooled Jackson ObjectMapper. Instances come from the nested builder, reached through the static
 * copyOf and with… entry points, each of which starts a fresh builder. The builder's build() hands
 * itself to the private constructor, which copies the index set. The @JsonProperty names on the
 * getters are the keys that asMap writes and createFrom reads.
 */
package de.solnotor.bpc.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.util.ObjectMapperPool;
import de.solnotor.bpc.util.StringUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BackupSetting {

    private static final Logger LOGGER = LogManager.getLogger(BackupSetting.class);

    public static final boolean DEFAULT_ENABLED = true;
    /**
     * 60*60*24 = 86,400 seconds.
     */
    public static final long DEFAULT_INTERVAL_IN_SECONDS = 60*60*24; // 24 hours
    /**
     * 60*60*24*30 = 2,592,000 seconds; the product stays well inside int range before it is
     * widened to long.
     */
    public static final long DEFAULT_KEEP_BACKUPS_DURATION_IN_SECONDS = 60*60*24*30; // total 30 days
    private final boolean enabled;
    private final long intervalInSeconds;
    private final long keepBackupsDurationInSeconds;
    /**
     * Either a copy made by the builder constructor or an empty set for the default instance;
     * getIndicesToBackup returns this set itself.
     */
    private final Set<String> indicesToBackup;


    @Deprecated(since = "4.1.0", forRemoval = true)
    public static BackupSetting buildFrom(Setting backupSetting, String[] indices ) {
        // A plain delegate; BackupSettingFactory.createFrom does the work.
        return BackupSettingFactory.createFrom(backupSetting, indices);
    }

    public static Map<String, Object> asMap(BackupSetting backupSetting) {

        // The mapper is borrowed from a shared pool and handed back in the finally block, so it is
        // returned even when conversion throws.
        final ObjectMapper mapper = ObjectMapperPool.getInstance().take();

        try {
            // Serializes through the @JsonProperty getters, giving the keys enabled,
            // intervalInSeconds, keepBackupsDurationInSeconds and indicesToBackup; @JsonIgnore
            // keeps getIndicesToBackupNamesAsKey out of the map.
            return mapper.convertValue(backupSetting,  new TypeReference<Map<String, Object>>(){});

        } finally {
            if (mapper != null) {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }
    }

    public static BackupSetting createFrom(Map<String, Object> backupSettingAsMap) {

        final ObjectMapper mapper = ObjectMapperPool.getInstance().take();

        try {
            // Reverse of asMap: map keys are matched to the same property names.
            return mapper.convertValue(backupSettingAsMap, BackupSetting.class);

        } finally {
            if (mapper != null) {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }
    }

    /**
     * Default instance: enabled, a 86,400 s interval, 2,592,000 s retention and no indices. It is
     * the no-argument constructor available to Jackson when createFrom builds an instance.
     */
    private BackupSetting() {

        this.enabled = DEFAULT_ENABLED;
        this.intervalInSeconds = DEFAULT_INTERVAL_IN_SECONDS;
        this.keepBackupsDurationInSeconds = DEFAULT_KEEP_BACKUPS_DURATION_IN_SECONDS;
        this.indicesToBackup = Collections.emptySet();
    }

    private BackupSetting(BackupSettingBuilder builder) {

        LOGGER.info("BackupSetting builder={}", builder);
        this.enabled = builder.enabled;
        this.intervalInSeconds = builder.intervalInSeconds;
        this.keepBackupsDurationInSeconds = builder.keepBackupsDurationInSeconds;
        // Copying separates the built object from the builder, so later with… calls on the same
        // builder do not change settings already built.
        this.indicesToBackup = new HashSet<>(builder.indicesToBackup);
    }

    /**
     * Starts from an empty builder, so the result holds exactly the fields of the given setting,
     * ready to be overridden.
     */
    public static BackupSettingBuilder copyOf(BackupSetting backupSetting) {

        return BackupSettingBuilder.newInstance().copyOf(backupSetting);
    }

    /**
     * Each static with… method opens a new builder with defaults and sets one field; chain further
     * with… calls and finish with build().
     */
    public static BackupSettingBuilder withEnabled(boolean enabled) {

        return BackupSettingBuilder.newInstance().withEnabled(enabled);
    }

    public static BackupSettingBuilder withIntervalInSeconds(long intervalInSeconds) {

        return BackupSettingBuilder.newInstance().withIntervalInSeconds(intervalInSeconds);
    }

    public static BackupSettingBuilder withKeepBackupsDurationInSeconds(long keepBackupsDurationInSeconds) {

        return BackupSettingBuilder.newInstance().withKeepBackupsDurationInSeconds(keepBackupsDurationInSeconds);
    }

    public static BackupSettingBuilder withIndicesToBackup(String... indicesToBackup) {

        return BackupSettingBuilder.newInstance().withIndicesToBackup(indicesToBackup);
    }

    public static BackupSettingBuilder withIndicesToBackup(Set<String> indicesToBackup) {

        return BackupSettingBuilder.newInstance().withIndicesToBackup(indicesToBackup);
    }

    @JsonProperty("enabled")
    public boolean isEnabled() {

        return enabled;
    }

    @JsonProperty("intervalInSeconds")
    public long getIntervalInSeconds() {
        return intervalInSeconds;
    }

    @JsonProperty("keepBackupsDurationInSeconds")
    public long getKeepBackupsDurationInSeconds() {
        return keepBackupsDurationInSeconds;
    }

    @JsonProperty("indicesToBackup")
    public Set<String> getIndicesToBackup() {
        return indicesToBackup;
    }

    /**
     * Builds a key by passing "_" and the index names to StringUtil.implode; the names come in the
     * iteration order of the set.
     */
    @JsonIgnore
    public String getIndicesToBackupNamesAsKey() {

        return StringUtil.implode("_", indicesToBackup);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BackupSetting that = (BackupSetting) o;
        // Two settings are equal when all four fields match; the indices use set equality, so
        // their order does not count.
        return enabled == that.enabled && intervalInSeconds == that.intervalInSeconds && keepBackupsDurationInSeconds == that.keepBackupsDurationInSeconds && Objects.equals(indicesToBackup, that.indicesToBackup);
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, intervalInSeconds, keepBackupsDurationInSeconds, indicesToBackup);
    }

    @Override
    public String toString() {
        return "BackupSetting{" +
                "enabled=" + enabled +
                ", intervalInSeconds=" + intervalInSeconds +
                ", keepBackupsDurationInSeconds=" + keepBackupsDurationInSeconds +
                ", indicesToBackup=" + indicesToBackup +
                '}';
    }

    /**
     * Mutable collector whose fields start at the same defaults as BackupSetting; it has no
     * synchronization.
     */
    public static class BackupSettingBuilder {

        private boolean enabled = DEFAULT_ENABLED;
        private long intervalInSeconds = DEFAULT_INTERVAL_IN_SECONDS;
        private long keepBackupsDurationInSeconds = DEFAULT_KEEP_BACKUPS_DURATION_IN_SECONDS;
        private final Set<String> indicesToBackup = new HashSet<>();

        private BackupSettingBuilder() {
        }

        private static BackupSettingBuilder newInstance() {

            return new BackupSettingBuilder();
        }

        /**
         * Overwrites the three scalar fields but adds to the current index set instead of
         * replacing it, so on a builder that already holds indices the result is their union. A
         * null index set in the source adds nothing.
         */
        public BackupSettingBuilder copyOf(BackupSetting backupSetting) {

            this.enabled = backupSetting.enabled;
            this.intervalInSeconds = backupSetting.intervalInSeconds;
            this.keepBackupsDurationInSeconds = backupSetting.keepBackupsDurationInSeconds;
            if (backupSetting.indicesToBackup != null) {
                this.indicesToBackup.addAll(backupSetting.indicesToBackup);
            }
            return this;
        }

        public BackupSettingBuilder withEnabled(boolean enabled) {

            this.enabled = enabled;
            return this;
        }

        public BackupSettingBuilder withIntervalInSeconds(long intervalInSeconds) {

            this.intervalInSeconds = intervalInSeconds;
            return this;
        }

        public BackupSettingBuilder withKeepBackupsDurationInSeconds(long keepBackupsDurationInSeconds) {

            this.keepBackupsDurationInSeconds = keepBackupsDurationInSeconds;
            return this;
        }

        public BackupSettingBuilder withIndicesToBackup(String... indicesToBackup) {
            // Clearing first makes this a replace, not an append. A null argument leaves the set
            // empty, and duplicate names collapse, e.g. ("a","a","b") gives {a, b}.
            this.indicesToBackup.clear();
            if (indicesToBackup != null) {
                Collections.addAll(this.indicesToBackup, indicesToBackup);
            }
            return this;
        }

        public BackupSettingBuilder withIndicesToBackup(Set<String> indicesToBackup) {
            this.indicesToBackup.clear();
            if (indicesToBackup != null ) {
                this.indicesToBackup.addAll(indicesToBackup);
            }
            return this;
        }

        /**
         * Each call yields a new instance with its own index copy, so one builder can produce
         * several settings.
         */
        public BackupSetting build() {
            return new BackupSetting(this);
        }
    }
}
