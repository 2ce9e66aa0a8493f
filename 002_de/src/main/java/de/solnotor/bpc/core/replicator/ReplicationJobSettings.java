/*
 * Reads a replication job's settings from a ModuleConfiguration once, in the constructor, passing
 * each DEFAULT_ constant as the fallback for its key, and then exposes the values through getters.
 * The start date is kept as raw text and only turned into a Date on request. That conversion tries
 * the fixed DATE_FORMAT pattern first, then a relative value via DateUtil, and finally falls back
 * to the epoch. The formatter used for parsing is created per instance and also handed out to
 * callers.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.core.utils.DateUtil;
import de.solnotor.bpc.core.utils.ModuleConfigurationUtil;
import de.solnotor.bpc.core.utils.StringUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

public class ReplicationJobSettings {
    private final static Logger LOG = Logger.getLogger(ReplicationJobSettings.class.getName());
    /**
     * A quoted space separates date and time, and milliseconds take three digits; "2010-01-01
     * 00:00:00.000", the default start date, matches this pattern exactly.
     */
    private final static String DATE_FORMAT = "yyyy-MM-dd' 'HH:mm:ss.SSS";

    /**
     * Keys looked up in the job configuration; each must match the configured entry name exactly
     * as written, e.g. the restart flag is read from "restartReplicationWhereLeftOff".
     */
    public final static String REPLICATION_DELAY = "replicationDelay";
    public final static String REPLICATION_INTERVAL = "replicationInterval";
    public final static String REPLICATION_START_DATE = "replicationStartDate";
    public final static String REPLICATION_BLOCK_SIZE = "replicationBlockSize";
    public final static String REPLICATION_BLOCK_DAY_RANGE = "replicationBlockDayRange";
    public final static String REPLICATION_SYNC_FILES = "replicationSyncFiles";
    public final static String REPLICATION_UNZIP_SYNCED_FILES = "replicationUnzipSyncedFiles";
    public final static String REPLICATION_RESTART_WHERE_LEFT_OFF = "restartReplicationWhereLeftOff";
    public final static String REPLICATION_ADJUST_UPPER_DATE_LIMIT_IN_SECONDS = "adjustUpperDateLimitInSeconds";
    public final static String REPLICATION_VAM_ORGANIZATION_ID = "vamOrganizationId";
    public final static String REPLICATION_LOGGING_ENABLED = "replicationLoggingEnabled";

    /**
     * Fallback values handed to ModuleConfigurationUtil alongside the matching key in the
     * constructor.
     */
    public final static int DEFAULT_REPLICATION_DELAY = 60;
    public final static int DEFAULT_REPLICATION_INTERVAL = 10;
    public final static String DEFAULT_REPLICATION_START_DATE = "2010-01-01 00:00:00.000";
    public final static int DEFAULT_BLOCK_SIZE = 2500;
    public final static int DEFAULT_BLOCK_DAY_RANGE = 10;
    public final static boolean DEFAULT_SYNC_FILES = false;
    public final static boolean DEFAULT_UNZIP_SYNCED_FILES = true;
    public final static boolean DEFAULT_REPLICATION_RESTART_WHERE_LEFT_OFF = true;
    public final static int DEFAULT_ADJUST_UPPER_DATE_LIMIT_IN_SECONDS = 0;
    /**
     * A null default means no organization id is set unless the configuration supplies one.
     */
    public final static String DEFAULT_VAM_ORGANIZATION_ID = null;
    public final static boolean DEFAULT_REPLICATION_LOGGING_ENABLED = false;

    private int replicationDelay;
    private int replicationInterval;
    private int blockSize;
    private int blockDayRange;
    private int adjustUpperDateLimitInSeconds;
    private boolean syncFiles;
    private boolean unzipSyncedFiles;
    private boolean restartReplicationWhereLeftOff;
    /**
     * Kept as text so an unparsable value cannot fail construction; it is interpreted only in
     * getReplicationStartDateAsDate.
     */
    private String replicationStartDate;
    private String vamOrganizationId;
    private boolean loggingEnabled;


    private final DateFormat dateFormatter;


    public ReplicationJobSettings(ModuleConfiguration jobConfig) {
        replicationDelay = ModuleConfigurationUtil.getValueAsInt(jobConfig, REPLICATION_DELAY, DEFAULT_REPLICATION_DELAY);
        replicationInterval = ModuleConfigurationUtil.getValueAsInt(jobConfig, REPLICATION_INTERVAL, DEFAULT_REPLICATION_INTERVAL);

        replicationStartDate = ModuleConfigurationUtil.getValueAsString(jobConfig, REPLICATION_START_DATE, DEFAULT_REPLICATION_START_DATE);
        blockSize = ModuleConfigurationUtil.getValueAsInt(jobConfig, REPLICATION_BLOCK_SIZE, DEFAULT_BLOCK_SIZE);
        blockDayRange = ModuleConfigurationUtil.getValueAsInt(jobConfig, REPLICATION_BLOCK_DAY_RANGE, DEFAULT_BLOCK_DAY_RANGE);
        syncFiles = ModuleConfigurationUtil.getValueAsBoolean(jobConfig, REPLICATION_SYNC_FILES, DEFAULT_SYNC_FILES);
        unzipSyncedFiles = ModuleConfigurationUtil.getValueAsBoolean(jobConfig, REPLICATION_UNZIP_SYNCED_FILES, DEFAULT_UNZIP_SYNCED_FILES);
        restartReplicationWhereLeftOff = ModuleConfigurationUtil.getValueAsBoolean(jobConfig, REPLICATION_RESTART_WHERE_LEFT_OFF, DEFAULT_REPLICATION_RESTART_WHERE_LEFT_OFF);
        adjustUpperDateLimitInSeconds = ModuleConfigurationUtil.getValueAsInt(jobConfig, REPLICATION_ADJUST_UPPER_DATE_LIMIT_IN_SECONDS, DEFAULT_ADJUST_UPPER_DATE_LIMIT_IN_SECONDS);
        vamOrganizationId = ModuleConfigurationUtil.getValueAsString(jobConfig, REPLICATION_VAM_ORGANIZATION_ID, DEFAULT_VAM_ORGANIZATION_ID);
        // Normalizes an empty configured value to null, so callers need only a null check: a
        // configured "" yields null, not an empty id.
        if (StringUtil.isNullOrEmpty(vamOrganizationId)) {
            vamOrganizationId = null;
        }
        loggingEnabled = ModuleConfigurationUtil.getValueAsBoolean(jobConfig, REPLICATION_LOGGING_ENABLED, DEFAULT_REPLICATION_LOGGING_ENABLED);
        // Created last with DATE_FORMAT and SimpleDateFormat's default leniency, so out-of-range
        // fields roll over instead of failing; e.g. month 13 becomes January of the next year.
        dateFormatter = new SimpleDateFormat(DATE_FORMAT);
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
     * Resolves the start date in three stages and logs each fallback, so a bad value degrades to
     * an earlier date instead of throwing.
     */
    public Date getReplicationStartDateAsDate() {
        Date result;
        try {
            // DateFormat.parse(String) starts at index 0 and ignores trailing text after a match,
            // so only input whose beginning does not fit the pattern reaches the catch block.
            result = dateFormatter.parse(replicationStartDate);
        } catch (ParseException e) {
            // Logged at info level because the relative-value attempt below may still succeed.
            LOG.info("replicationStartDate ignored. Can't parse " + REPLICATION_START_DATE + " (" + replicationStartDate + ") with format " + DATE_FORMAT + ". Trying to parse it as an relative value.");
            try {
                // An IllegalArgumentException from DateUtil marks the text as not being a relative
                // value either.
                result = DateUtil.getDateForRelativeValue(replicationStartDate);
            } catch (IllegalArgumentException ex) {
                LOG.warning("replicationStartDate ignored. " + REPLICATION_START_DATE + " (" + replicationStartDate + ") is not a relative value (" + ex.getMessage() + ").");
                // The last resort is the epoch, 1970-01-01T00:00:00Z, which lies before the
                // default start date of 2010.
                result = new Date(0);
            }
        }
        return result;
    }

    /**
     * Returns the same instance used for parsing above, so settings a caller changes on it, such
     * as the time zone, also affect getReplicationStartDateAsDate.
     */
    public DateFormat getDateFormatter() {
        return dateFormatter;
    }

    @Override
    public String toString() {
        // Lists every configured value but leaves out the formatter; a missing organization id
        // prints as 'null', and the start date appears as raw text, not parsed.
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
                '}';
    }
}
