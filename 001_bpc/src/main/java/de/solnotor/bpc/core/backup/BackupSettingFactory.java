/*
 * Builds a BackupSetting from a stored Setting whose value should be a map. The enabled flag,
 * interval and retention come from that map, and each falls back to a built-in default when its
 * key is missing, when the value is not a map, or when the setting is null. The caller supplies
 * the indices to back up, and they go straight into the builder unchanged.
 */
package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.BackupSetting;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.core.utils.MapUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BackupSettingFactory {

    private final static Logger LOG = Logger.getLogger(BackupSettingFactory.class.getName());

    private final static String ENABLED = "enabled";
    private final static String INTERVAL_IN_SECONDS = "intervalInSeconds";
    private final static String KEEP_BACKUPS_DURATION_IN_SECONDS = "keepBackupsDurationInSeconds";


    public static BackupSetting createFrom(Setting backupSetting, String[] indices) {

        boolean enabled = true;
        // Defaults are backups enabled, one run per day (24 × 3600 = 86400 s), each kept for 30
        // days (30 × 86400 = 2592000 s).
        long intervalInSeconds = 86400;
        long keepBackupsDurationInSeconds = 2592000;

        if(backupSetting != null) {
            Object backupSettingObject = backupSetting.getValue();
            if (backupSettingObject instanceof Map) {
                Map valueMap = (Map) backupSettingObject;
                // Each lookup passes the current default, so a map holding only "enabled" still
                // yields the daily interval and the 30-day retention.
                enabled = MapUtil.getValueAsBoolean(valueMap, ENABLED, enabled);
                intervalInSeconds = MapUtil.getValueAsLong(valueMap, INTERVAL_IN_SECONDS, intervalInSeconds);
                keepBackupsDurationInSeconds = MapUtil.getValueAsLong(valueMap, KEEP_BACKUPS_DURATION_IN_SECONDS, keepBackupsDurationInSeconds);
            } else {
                LOG.log(Level.SEVERE, "The backup setting '"+backupSetting.getName()+"' must be a JSON Map/Dictionary. Using the defaults.");
            }
        } else {
            LOG.info("The backup setting is missing. Using the defaults.");
        }

        return BackupSetting.withEnabled(enabled).withIntervalInSeconds(intervalInSeconds).withKeepBackupsDurationInSeconds(keepBackupsDurationInSeconds).withIndicesToBackup(indices).build();
    }


}
