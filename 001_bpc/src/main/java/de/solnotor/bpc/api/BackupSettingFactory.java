/*
 * Turns a stored setting value into a BackupSetting, and turns a BackupSetting back into the map
 * shape of a backup job setting. The createFrom overloads funnel into the Object variant: an array
 * becomes a set, and a null Setting becomes a null value. Only a Map value has its fields read;
 * anything else falls back to the defaults while keeping the indices.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.util.MapUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BackupSettingFactory {

    private static final Logger LOGGER = LogManager.getLogger(BackupSettingFactory.class);

    private static final String ENABLED = "enabled";
    private static final String INTERVAL_IN_SECONDS = "intervalInSeconds";
    private static final String KEEP_BACKUPS_DURATION_IN_SECONDS = "keepBackupsDurationInSeconds";

    public static BackupSetting createFrom(Setting backupSetting, String[] indices ) {

        // Duplicates in the array collapse, e.g. ["a","b","a"] becomes {a, b}; null stays null and
        // ends up as an empty index set.
        return createFrom(backupSetting, indices == null ? null : new HashSet<>(Arrays.asList(indices)));
    }

    public static BackupSetting createFrom(Setting backupSetting, Set<String> indices ) {

        if (backupSetting == null) {
            // The cast selects the Object overload; null is not a Map, so it takes the logged
            // default path.
            return createFrom((Object) null, indices);
        }

        return createFrom(backupSetting.getValue(), indices);
    }

    public static BackupSetting createFrom(Object backupSettingValuesObject, Collection<String> indices) {

        if (backupSettingValuesObject instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> valueMap = (Map<String, Object>) backupSettingValuesObject;

            // Each key is read through MapUtil, with the matching BackupSetting default passed as
            // the fallback. Set.copyOf throws NullPointerException if any index name is null.
            return BackupSetting.withEnabled(MapUtil.getValueAsBoolean(valueMap, ENABLED, BackupSetting.DEFAULT_ENABLED))
                    .withIntervalInSeconds(MapUtil.getValueAsLong(valueMap, INTERVAL_IN_SECONDS, BackupSetting.DEFAULT_INTERVAL_IN_SECONDS))
                    .withKeepBackupsDurationInSeconds(MapUtil.getValueAsLong(valueMap, KEEP_BACKUPS_DURATION_IN_SECONDS, BackupSetting.DEFAULT_KEEP_BACKUPS_DURATION_IN_SECONDS))
                    .withIndicesToBackup(indices == null ? null : Set.copyOf(indices))
                    .build();
        }

        LOGGER.error("The backup setting must be a JSON object. Using the defaults.");

        return BackupSetting.withIndicesToBackup(indices == null ? null : Set.copyOf(indices)).build();
    }

    public static Map<String, Object> asBackupJobSettingValue(BackupSetting backupSetting) {

        // Produces {"settings": {enabled, intervalInSeconds, keepBackupsDurationInSeconds},
        // "indices": set}; the outer map comes from Map.of and is therefore unmodifiable.
        return Map.of(
                "settings", MapUtil.mapOf(
                        ENABLED, backupSetting.isEnabled(),
                        INTERVAL_IN_SECONDS, backupSetting.getIntervalInSeconds(),
                        KEEP_BACKUPS_DURATION_IN_SECONDS, backupSetting.getKeepBackupsDurationInSeconds()
                ),
                "indices", backupSetting.getIndicesToBackup());
    }


}
