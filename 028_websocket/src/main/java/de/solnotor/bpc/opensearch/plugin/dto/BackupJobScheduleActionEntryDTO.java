/*
 * Pairs a backup job identifier with its backup setting, kept as an untyped map, and converts both
 * to and from a flat map. BackupJobScheduleActionDTO keys its entries by this identifier.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.util.Map;

/**
 * One backup job to schedule: its identifier and its backup setting as a map.
 */
public class BackupJobScheduleActionEntryDTO extends OpenSearchPluginDTO {

    private final String backupJobIdentifier;
    private final Map<String, Object> backupSetting;

    public BackupJobScheduleActionEntryDTO(String backupJobIdentifier, Map<String, Object> backupSetting) {
        this.backupJobIdentifier = backupJobIdentifier;
        // The setting map is stored as given, so later changes by the caller show up here and in
        // asMap.
        this.backupSetting = backupSetting;
    }

    public BackupJobScheduleActionEntryDTO(Map<String, Object> map) {
        // Absent keys leave both fields null.
        this(MapUtil.getValueAsString(map, "backupJobIdentifier", null), MapUtil.getValueAsMap(map, "backupSetting", null));
    }

    public String getBackupJobIdentifier() {
        return backupJobIdentifier;
    }

    public Map<String, Object> getBackupSetting() {
        return backupSetting;
    }

    @Override
    public Map<String, Object> asMap() {
        return MapUtil.mapOf("backupJobIdentifier", backupJobIdentifier, "backupSetting", backupSetting);
    }
}
