/*
 * Holds the timing and index list for a scheduled backup and derives snapshot names from that
 * index list. buildFrom reads a Setting whose value should be a map with the keys enabled,
 * intervalInSeconds and keepBackupsDurationInSeconds. It falls back to the defaults when the
 * setting is null or not a map. Snapshot names start with a prefix built from the joined index
 * names, so each distinct index list gets its own name space.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.core.utils.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BackupSetting {

	private final static Logger LOG = Logger.getLogger(BackupSetting.class.getName());

	public static final String ENABLED = "enabled";
	public static final String INTERVAL_IN_SECONDS = "intervalInSeconds";
	public static final String KEEP_BACKUPS_DURATION_IN_SECONDS = "keepBackupsDurationInSeconds";

	public final static boolean DEFAULT_ENABLED = true;
	public final static long DEFAULT_INTERVAL_IN_SECONDS = 86_400; // 1 day = 24 hours = 24 * 3,600 seconds = 86,400 seconds
	public final static long DEFAULT_KEEP_BACKUPS_DURATION_IN_SECONDS = 86_400 * 30; // 30 days = 30 * 86,400 seconds = 2,592,000 seconds

	// Backup settings
	private boolean enabled;
	private long intervalInSeconds;
	private long keepBackupsDurationInSeconds;

	/**
	 * May be null, as the private constructor passes; it is stored exactly as given.
	 */
	private String[] indicesToBackup;

	/**
	 * @param backupSetting the backup setting. Can be null. In this case the defaults will be used.
	 */
	public static BackupSetting buildFrom(final Setting backupSetting, String[] indices)
	{
		boolean enabled = DEFAULT_ENABLED;
		long intervalInSeconds = DEFAULT_INTERVAL_IN_SECONDS;
		long keepBackupsDurationInSeconds = DEFAULT_KEEP_BACKUPS_DURATION_IN_SECONDS;

		if(backupSetting != null) {
			Object backupSettingObject = backupSetting.getValue();

			// Any non-map value, including null, discards the whole setting: all three fields keep
			// their defaults, not just the bad one.
			if(backupSettingObject instanceof Map) {
				final Map valueMap = (Map) backupSettingObject;

				enabled = MapUtil.getValueAsBoolean(valueMap, ENABLED, DEFAULT_ENABLED);
				intervalInSeconds	= MapUtil.getValueAsLong(valueMap, INTERVAL_IN_SECONDS, DEFAULT_INTERVAL_IN_SECONDS);
				keepBackupsDurationInSeconds 		= MapUtil.getValueAsLong(valueMap, KEEP_BACKUPS_DURATION_IN_SECONDS, DEFAULT_KEEP_BACKUPS_DURATION_IN_SECONDS);
			} else {
				LOG.log(Level.SEVERE, "The backup setting '" + backupSetting.getName() + "' must be a JSON Map/Dictionary. Using the defaults.");
			}
		} else {
			LOG.info("The backup setting is missing. Using the defaults.");
		}

		return new BackupSetting(enabled,
				intervalInSeconds,
				keepBackupsDurationInSeconds, indices);
	}

	/**
	 * Use the default settings
	 */
	private BackupSetting()
	{
		this(DEFAULT_ENABLED, DEFAULT_INTERVAL_IN_SECONDS, DEFAULT_KEEP_BACKUPS_DURATION_IN_SECONDS, null);
	}

	public BackupSetting(boolean enabled, long intervalInSeconds, long keepBackupsDurationInSeconds, String[] indicesToBackup)
	{
		// The null check matters because Arrays.asList on a null array throws a
		// NullPointerException.
		LOG.info("BackupSetting enabled=" + enabled + ", intervalInSeconds=" + intervalInSeconds + ", keepBackupsDurationInSeconds=" + keepBackupsDurationInSeconds + ", indicesToBackup=" + (indicesToBackup == null ? null : Arrays.asList(indicesToBackup)));

		this.enabled = enabled;
		this.intervalInSeconds = intervalInSeconds;
		this.keepBackupsDurationInSeconds = keepBackupsDurationInSeconds;

		// The array is kept without a copy, and getIndicesToBackup returns the same reference, so
		// changes made by either side show up in the derived names.
		this.indicesToBackup = indicesToBackup;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public long getIntervalInSeconds()
	{
		return intervalInSeconds;
	}

	public long getKeepBackupsDurationInSeconds()
	{
		return keepBackupsDurationInSeconds;
	}

	public String[] getIndicesToBackup()
	{
		return indicesToBackup;
	}

	public String getIndicesToBackupNamesAsKey()
	{
		return StringUtil.implode("_", this.indicesToBackup);
	}

	/**
	 * @return snapshot names with this prefix can/will be managed by this setting. The rest will be ignored. This makes it possible to run multiple BackupManager for more than one index. For an element in indicesToBackup = ["bpc"] a possible prefix can be "snapshot-bpc-"
	 */
	public String getSnapshotNamePrefix()
	{
		// With indices [bpc] the key is bpc and the prefix is snapshot-bpc-; the trailing dash
		// keeps the timestamp apart from the key.
		return "snapshot-" + getIndicesToBackupNamesAsKey() + "-";
	}

	public String getNewSnapshotName()
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");

		// The suffix is local time as yyyyMMdd-HHmmss, so names have one-second resolution and two
		// calls within the same second produce the same name.
		return this.getSnapshotNamePrefix() + dateFormat.format(new Date());
	}

	@Override
	public String toString()
	{
		return "BackupSetting{" +
				"enabled=" + enabled +
				", intervalInSeconds=" + intervalInSeconds +
				", keepBackupsDurationInSeconds=" + keepBackupsDurationInSeconds +
				", indicesToBackup=" + Arrays.toString(indicesToBackup) +
				'}';
	}

}
