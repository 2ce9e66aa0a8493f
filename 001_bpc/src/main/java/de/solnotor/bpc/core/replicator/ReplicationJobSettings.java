/*
 * Holds the final, per-job replication settings, built either from a ModuleConfiguration or from a
 * Builder. The configuration path looks up each key constant and passes the matching DEFAULT_
 * constant as the fallback; the Builder's fields start at those same defaults. Both paths turn an
 * empty organization id into null and give each instance its own date formatter. The start date is
 * stored as text and only interpreted when asked for: first as an absolute timestamp in
 * DATE_FORMAT, then as a relative value, and finally as the epoch. Equality and hashing cover the
 * eleven settings but not the formatter.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.util.DateUtil;
import de.solnotor.bpc.util.StringUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A replication job has a list of settings. Each setting falls back to a default value when it is not configured.
 */
public class ReplicationJobSettings {

  /**
   * Used only by getReplicationStartDateAsDate to report start dates that cannot be parsed.
   */
  private static final Logger LOGGER = LogManager.getLogger(ReplicationJobSettings.class);

  /**
   * The quoted space is a literal separator between date and time, and SSS gives millisecond
   * precision; DEFAULT_REPLICATION_START_DATE is written in exactly this pattern, so it parses on
   * the first attempt.
   */
  private static final String DATE_FORMAT = "yyyy-MM-dd' 'HH:mm:ss.SSS";

  /**
   * The setting key for the delay of the replication job.
   */
  public static final String REPLICATION_DELAY = "replicationDelay";

  /**
   * The setting key for the interval to run the replication job.
   */
  public static final String REPLICATION_INTERVAL = "replicationInterval";

  /**
   * The date from where the replication starts.
   * <p>
   * Format: yyyy-MM-dd HH:mm:ss.SSS</p>
   * <p>
   * If the value can't be parsed with this format, it is treated as a relative value.</p>
   */
  public static final String REPLICATION_START_DATE = "replicationStartDate";

  /**
   * The setting key for the size of a replication block.
   */
  public static final String REPLICATION_BLOCK_SIZE = "replicationBlockSize";

  /**
   * The setting key for the number of days to query in one block.
   */
  public static final String REPLICATION_BLOCK_DAY_RANGE = "replicationBlockDayRange";

  /**
   * Enables the sync process of files.
   */
  public static final String REPLICATION_SYNC_FILES = "replicationSyncFiles";

  /**
   * Unzip all synced zip files.
   * <p>
   * <strong>Requirement:</strong></br>
   * {@link #REPLICATION_SYNC_FILES} is activated.</p>
   */
  public static final String REPLICATION_UNZIP_SYNCED_FILES = "replicationUnzipSyncedFiles";

  /**
   * The setting key to restart the replication where it has left off.
   */
  public static final String REPLICATION_RESTART_WHERE_LEFT_OFF = "restartReplicationWhereLeftOff";

  /**
   * The adjusting will be done to the upper date limit, in seconds.
   */
  public static final String REPLICATION_ADJUST_UPPER_DATE_LIMIT_IN_SECONDS = "adjustUpperDateLimitInSeconds";

  /**
   * The organization id for replications of VAM sources and targets. An empty value is treated as not set.
   */
  public static final String REPLICATION_VAM_ORGANIZATION_ID = "vamOrganizationId";

  /**
   * The setting key to enable the logging of a replication.
   */
  public static final String REPLICATION_LOGGING_ENABLED = "replicationLoggingEnabled";

  public static final int DEFAULT_REPLICATION_DELAY = 60;

  public static final int DEFAULT_REPLICATION_INTERVAL = 10;

  public static final String DEFAULT_REPLICATION_START_DATE = "2010-01-01 00:00:00.000";

  public static final int DEFAULT_BLOCK_SIZE = 2500;

  public static final int DEFAULT_BLOCK_DAY_RANGE = 10;

  public static final boolean DEFAULT_SYNC_FILES = false;

  public static final boolean DEFAULT_UNZIP_SYNCED_FILES = true;

  public static final boolean DEFAULT_REPLICATION_RESTART_WHERE_LEFT_OFF = true;

  public static final int DEFAULT_ADJUST_UPPER_DATE_LIMIT_IN_SECONDS = 0;

  /**
   * A null default means the setting is simply absent when not configured; the constructors also
   * turn an empty string into null, so callers only ever see null or a non-empty id.
   */
  public static final String DEFAULT_VAM_ORGANIZATION_ID = null;

  public static final boolean DEFAULT_REPLICATION_LOGGING_ENABLED = false;

  /**
   * The following final fields mirror the key constants one-to-one and are fixed once construction
   * finishes.
   */
  private final int replicationDelay;

  private final int replicationInterval;

  private final int blockSize;

  private final int blockDayRange;

  private final int adjustUpperDateLimitInSeconds;

  private final boolean syncFiles;

  private final boolean unzipSyncedFiles;

  private final boolean restartReplicationWhereLeftOff;

  /**
   * The replication start date from where to start the replication.<br>
   * This can also be a relative value if no date can be parsed.
   *
   * @see DateUtil#getDateForRelativeValue(String)
   */
  private final String replicationStartDate;

  /**
   * The VAM specific organization id.
   */
  private final String vamOrganizationId;

  private final boolean loggingEnabled;

  /**
   * Excluded from Java serialization by transient and left out of equals and hashCode. It is
   * rebuilt in each constructor, so two equal settings objects still hold separate formatter
   * instances.
   */
  private final transient DateFormat dateFormatter;

  /**
   * Collapses both null and an empty string to null. An unset id and an id configured as empty
   * therefore compare equal in equals and hash to the same value.
   */
  private static String getNullWhenEmpty(String value) {
    return StringUtil.isNullOrEmpty(value) ? null : value;
  }

  /**
   * Reads every setting through the configuration's typed accessors, each with its DEFAULT_
   * constant as the fallback. The organization id is normalized after reading, and the formatter
   * is created last. Nothing here validates ranges, so zero or negative numbers pass through
   * unchanged.
   */
  public ReplicationJobSettings(ModuleConfiguration jobConfig) {
    this.replicationDelay = jobConfig.getSettingValue(REPLICATION_DELAY).asInt(DEFAULT_REPLICATION_DELAY);
    this.replicationInterval = jobConfig.getSettingValue(REPLICATION_INTERVAL).asInt(DEFAULT_REPLICATION_INTERVAL);
    this.replicationStartDate = jobConfig.getSettingValue(REPLICATION_START_DATE).asString(DEFAULT_REPLICATION_START_DATE);
    this.blockSize = jobConfig.getSettingValue(REPLICATION_BLOCK_SIZE).asInt(DEFAULT_BLOCK_SIZE);
    this.blockDayRange = jobConfig.getSettingValue(REPLICATION_BLOCK_DAY_RANGE).asInt(DEFAULT_BLOCK_DAY_RANGE);
    this.syncFiles = jobConfig.getSettingValue(REPLICATION_SYNC_FILES).asBoolean(DEFAULT_SYNC_FILES);
    this.unzipSyncedFiles = jobConfig.getSettingValue(REPLICATION_UNZIP_SYNCED_FILES).asBoolean(DEFAULT_UNZIP_SYNCED_FILES);
    this.restartReplicationWhereLeftOff = jobConfig.getSettingValue(REPLICATION_RESTART_WHERE_LEFT_OFF).asBoolean(DEFAULT_REPLICATION_RESTART_WHERE_LEFT_OFF);
    this.adjustUpperDateLimitInSeconds = jobConfig.getSettingValue(REPLICATION_ADJUST_UPPER_DATE_LIMIT_IN_SECONDS).asInt(DEFAULT_ADJUST_UPPER_DATE_LIMIT_IN_SECONDS);
    this.vamOrganizationId = getNullWhenEmpty(jobConfig.getSettingValue(REPLICATION_VAM_ORGANIZATION_ID).asString(DEFAULT_VAM_ORGANIZATION_ID));
    this.loggingEnabled = jobConfig.getSettingValue(REPLICATION_LOGGING_ENABLED).asBoolean(DEFAULT_REPLICATION_LOGGING_ENABLED);
    this.dateFormatter = new SimpleDateFormat(DATE_FORMAT);
  }

  /**
   * Copies the builder's values as they are; only the organization id is normalized. This keeps
   * builder-made and configuration-made instances comparable through equals.
   */
  private ReplicationJobSettings(Builder builder) {
    this.replicationDelay = builder.replicationDelay;
    this.replicationInterval = builder.replicationInterval;
    this.blockSize = builder.blockSize;
    this.blockDayRange = builder.blockDayRange;
    this.adjustUpperDateLimitInSeconds = builder.adjustUpperDateLimitInSeconds;
    this.syncFiles = builder.syncFiles;
    this.unzipSyncedFiles = builder.unzipSyncedFiles;
    this.restartReplicationWhereLeftOff = builder.restartReplicationWhereLeftOff;
    // The start date is not checked here. An unparsable value is only noticed later, when
    // getReplicationStartDateAsDate is called.
    this.replicationStartDate = builder.replicationStartDate;
    this.vamOrganizationId = getNullWhenEmpty(builder.vamOrganizationId);
    this.loggingEnabled = builder.loggingEnabled;
    this.dateFormatter = new SimpleDateFormat(DATE_FORMAT);
  }

  public int getReplicationDelay() {
    return replicationDelay;
  }

  public int getReplicationInterval() {
    return replicationInterval;
  }

  public int getBlockSize() {
    return blockSize;
  }

  public int getBlockDayRange() {
    return blockDayRange;
  }

  public int getAdjustUpperDateLimitInSeconds() {
    return adjustUpperDateLimitInSeconds;
  }

  public boolean isSyncFiles() {
    return syncFiles;
  }

  public boolean isUnzipSyncedFiles() {
    return unzipSyncedFiles;
  }

  public boolean isRestartReplicationWhereLeftOff() {
    return restartReplicationWhereLeftOff;
  }

  public String getReplicationStartDate() {
    return replicationStartDate;
  }

  public String getVamOrganizationId() {
    return vamOrganizationId;
  }

  public boolean isLoggingEnabled() {
    return loggingEnabled;
  }

  /**
   * Tries three interpretations in turn and never throws a ParseException or an
   * IllegalArgumentException to the caller. With the default text, the first parse succeeds in the
   * JVM's default time zone. Text that does not start with the pattern falls through to DateUtil's
   * relative parsing. If that also rejects it, the result is the epoch, so replication would begin
   * from the earliest possible date.
   */
  public Date getReplicationStartDateAsDate() {
    Date result;
    try {
      // DateFormat.parse(String) reads from the start of the text and does not require all of it
      // to be consumed. A value that begins with a valid timestamp is therefore accepted even if
      // trailing characters follow.
      result = dateFormatter.parse(replicationStartDate);
    } catch (ParseException e) {
      // Logged at info level because falling back to a relative value is an expected case, not an
      // error.
      LOGGER.info("replicationStartDate ignored. Can't parse replicationStartDate ({}) with format " + DATE_FORMAT + ". Trying to parse it as an relative value.", replicationStartDate);

      try {
        result = DateUtil.getDateForRelativeValue(replicationStartDate);
      } catch (IllegalArgumentException ex) {
        LOGGER.warn("replicationStartDate ignored. replicationStartDate ({}) is not a relative value ({}).", replicationStartDate, ex.getMessage());
        // The epoch is the same "never" value that the stats class uses for its unset dates.
        result = new Date(0);
      }
    }

    return result;
  }

  /**
   * Returns the instance's own formatter rather than a copy, so any caller that changes its time
   * zone or leniency also changes how this object parses its start date afterwards.
   */
  public DateFormat getDateFormatter() {
    return dateFormatter;
  }

  @Override
  public boolean equals(Object o) {
    // The pattern-matching instanceof returns false for null and for other types. The eleven
    // settings are compared; the formatter is not, matching hashCode.
    if (o instanceof ReplicationJobSettings that) {
      return replicationDelay == that.replicationDelay &&
          replicationInterval == that.replicationInterval &&
          blockSize == that.blockSize &&
          blockDayRange == that.blockDayRange &&
          adjustUpperDateLimitInSeconds == that.adjustUpperDateLimitInSeconds &&
          syncFiles == that.syncFiles &&
          unzipSyncedFiles == that.unzipSyncedFiles &&
          restartReplicationWhereLeftOff == that.restartReplicationWhereLeftOff &&
          loggingEnabled == that.loggingEnabled &&
          Objects.equals(replicationStartDate, that.replicationStartDate) &&
          Objects.equals(vamOrganizationId, that.vamOrganizationId);
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Hashes the same eleven values that equals compares, keeping the equals/hashCode contract.
    return Objects.hash(replicationDelay, replicationInterval, blockSize, blockDayRange,
        adjustUpperDateLimitInSeconds, syncFiles, unzipSyncedFiles, restartReplicationWhereLeftOff,
        replicationStartDate, vamOrganizationId, loggingEnabled);
  }

  @Override
  public String toString() {
    // Unlike equals, this includes the formatter, whose own toString is printed as part of the
    // output.
    return "ReplicationJobSettings{" +
        "replicationDelay=" + replicationDelay +
        ", replicationInterval=" + replicationInterval +
        ", blockSize=" + blockSize +
        ", blockDayRange=" + blockDayRange +
        ", adjustUpperDateLimitInSeconds=" + adjustUpperDateLimitInSeconds +
        ", syncFiles=" + syncFiles +
        ", unzipSyncedFiles=" + unzipSyncedFiles +
        ", restartReplicationWhereLeftOff=" + restartReplicationWhereLeftOff +
        ", replicationStartDate='" + replicationStartDate + '\'' +
        ", vamOrganizationId='" + vamOrganizationId + '\'' +
        ", loggingEnabled=" + loggingEnabled +
        ", dateFormatter=" + dateFormatter +
        '}';
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Every field starts at the matching DEFAULT_ constant, so build() with no setters called yields
   * the same values as a configuration that sets none of the keys.
   */
  public static class Builder {
    private int replicationDelay = ReplicationJobSettings.DEFAULT_REPLICATION_DELAY;
    private int replicationInterval = ReplicationJobSettings.DEFAULT_REPLICATION_INTERVAL;
    private String replicationStartDate = ReplicationJobSettings.DEFAULT_REPLICATION_START_DATE;
    private int blockSize = ReplicationJobSettings.DEFAULT_BLOCK_SIZE;
    private int blockDayRange = ReplicationJobSettings.DEFAULT_BLOCK_DAY_RANGE;
    private boolean syncFiles = ReplicationJobSettings.DEFAULT_SYNC_FILES;
    private boolean unzipSyncedFiles = ReplicationJobSettings.DEFAULT_UNZIP_SYNCED_FILES;
    private boolean restartReplicationWhereLeftOff = ReplicationJobSettings.DEFAULT_REPLICATION_RESTART_WHERE_LEFT_OFF;
    private int adjustUpperDateLimitInSeconds = ReplicationJobSettings.DEFAULT_ADJUST_UPPER_DATE_LIMIT_IN_SECONDS;
    private String vamOrganizationId = ReplicationJobSettings.DEFAULT_VAM_ORGANIZATION_ID;
    private boolean loggingEnabled = DEFAULT_REPLICATION_LOGGING_ENABLED;

    /**
     * Private, so instances can only be obtained through ReplicationJobSettings.builder().
     */
    private Builder() { }

    public Builder replicationDelay(int replicationDelay) {
      this.replicationDelay = replicationDelay;
      return this;
    }

    public Builder replicationInterval(int replicationInterval) {
      this.replicationInterval = replicationInterval;
      return this;
    }

    public Builder replicationStartDate(String replicationStartDate) {
      this.replicationStartDate = replicationStartDate;
      return this;
    }

    public Builder blockSize(int blockSize) {
      this.blockSize = blockSize;
      return this;
    }

    public Builder blockDayRange(int blockDayRange) {
      this.blockDayRange = blockDayRange;
      return this;
    }

    public Builder syncFiles(boolean syncFiles) {
      this.syncFiles = syncFiles;
      return this;
    }

    public Builder unzipSyncedFiles(boolean unzipSyncedFiles) {
      this.unzipSyncedFiles = unzipSyncedFiles;
      return this;
    }

    public Builder restartReplicationWhereLeftOff(boolean restartReplicationWhereLeftOff) {
      this.restartReplicationWhereLeftOff = restartReplicationWhereLeftOff;
      return this;
    }

    public Builder adjustUpperDateLimitInSeconds(int adjustUpperDateLimitInSeconds) {
      this.adjustUpperDateLimitInSeconds = adjustUpperDateLimitInSeconds;
      return this;
    }

    /**
     * Null and an empty string are both allowed here; build() stores either one as null.
     */
    public Builder vamOrganizationId(String vamOrganizationId) {
      this.vamOrganizationId = vamOrganizationId;
      return this;
    }

    public Builder loggingEnabled(boolean loggingEnabled) {
      this.loggingEnabled = loggingEnabled;
      return this;
    }

    /**
     * Each call creates a new, independent settings object from the builder's current values. The
     * builder can therefore be changed and built again without affecting earlier results.
     */
    public ReplicationJobSettings build() {
      return new ReplicationJobSettings(this);
    }
  }
}
