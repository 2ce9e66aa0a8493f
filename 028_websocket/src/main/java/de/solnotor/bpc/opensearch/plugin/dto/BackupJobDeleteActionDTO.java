/*
 * Carries the identifier of the backup job to delete, plus the requesting server and user from the
 * action base class. It converts to and from the flat map form.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.util.Map;

/**
 * Asks the master server to delete a backup job.
 */
public class BackupJobDeleteActionDTO extends AbstractServerActionDTO {

    private final String backupJobIdentifier;

    public BackupJobDeleteActionDTO(String backupJobIdentifier, String serverUUID, String initiatedByUser) {
        super(serverUUID, initiatedByUser);
        this.backupJobIdentifier = backupJobIdentifier;
    }

    public BackupJobDeleteActionDTO(Map<String, Object> map) {
        super(map);
        this.backupJobIdentifier = MapUtil.getValueAsString(map, "backupJobIdentifier", null);
    }

    public String getBackupJobIdentifier() {
        return backupJobIdentifier;
    }

    @Override
    public Map<String, Object> asMap() {
        // The base map already holds serverUUID and initiatedByUser. The job key is added to that
        // same map, so that map must accept put.
        Map<String, Object> result = super.asMap();
        result.put("backupJobIdentifier", backupJobIdentifier);
        return result;
    }
}
