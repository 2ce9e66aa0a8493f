package de.solnotor.bpc.opensearch.plugin.dto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks the master server to schedule backup jobs; holds one entry per backup job identifier.
 */
public class BackupJobScheduleActionDTO extends AbstractServerActionDTO {

    private final Map<String, BackupJobScheduleActionEntryDTO> entries = new LinkedHashMap<>();

    public BackupJobScheduleActionDTO(String serverUUID, String initiatedByUser) {
        super(serverUUID, initiatedByUser);
    }

    public BackupJobScheduleActionDTO(Map<String, Object> map) {
        super(map);
        getValueAsDTOList(map, "entries", BackupJobScheduleActionEntryDTO::new).forEach(this::setEntry);
    }

    /**
     * Adds the entry, replacing one with the same backup job identifier.
     */
    public void setEntry(BackupJobScheduleActionEntryDTO entry) {
        entries.put(entry.getBackupJobIdentifier(), entry);
    }

    public List<BackupJobScheduleActionEntryDTO> getEntries() {
        return new ArrayList<>(entries.values());
    }

    @Override
    public Map<String, Object> asMap() {
        Map<String, Object> result = super.asMap();
        result.put("entries", asMaps(entries.values()));
        return result;
    }
}
