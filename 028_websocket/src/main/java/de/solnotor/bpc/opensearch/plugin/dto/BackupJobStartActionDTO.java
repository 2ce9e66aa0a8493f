/*
 * Carries the identifier of the backup job to start, plus the requesting server and user from the
 * action base class. It converts to and from the flat map form.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.util.Map;

/**
 * Asks the master server to start a backup job now; answered with a BackupSnapshotInfoDTO.
 */
public class BackupJobStartActionDTO extends AbstractServerActionDTO {

    private final String backupJobIdentifier;

    public BackupJobStartActionDTO(String backupJobIdentifier, String serverUUID, String initiatedByUser) {
        super(serverUUID, initiatedByUser);
        this.backupJobIdentifier = backupJobIdentifier;
    }

    public BackupJobStartActionDTO(Map<String, Object> map) {
        super(map);
        this.backupJobIdentifier = MapUtil.getValueAsString(map, "backupJobIdentifier", null);
    }

    public String getBackupJobIdentifier() {
        return backupJobIdentifier;
    }

    @Override
    public Map<String, Object> asMap() {
        // Adds the job key to the map built by the base class, which must therefore accept put.
        Map<String, Object> result = super.asMap();
        result.put("backupJobIdentifier", backupJobIdentifier);
        return result;
    }
}
