/*
 * Holds the list of backup job states and builds it from the "backupJobInfos" entry of a map. The
 * list can be sorted in place by identifier before it is iterated or turned back into a map.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The backup jobs of the master server.
 */
public class BackupJobInfosDTO extends OpenSearchPluginDTO implements Iterable<BackupJobInfoDTO> {

    private final List<BackupJobInfoDTO> backupJobInfos;

    public BackupJobInfosDTO(List<BackupJobInfoDTO> backupJobInfos) {
        // Copying keeps this list apart from the caller's, so sortByBackupJobIdentifier never
        // reorders the list that was passed in.
        this.backupJobInfos = new ArrayList<>(backupJobInfos);
    }

    public BackupJobInfosDTO(Map<String, Object> map) {
        this(getValueAsDTOList(map, "backupJobInfos", BackupJobInfoDTO::new));
    }

    public void sortByBackupJobIdentifier() {
        // Null identifiers sort first, then natural string order. For example, identifiers "b",
        // null, "a" end up as null, "a", "b".
        backupJobInfos.sort(Comparator.comparing(BackupJobInfoDTO::getBackupJobIdentifier, Comparator.nullsFirst(Comparator.naturalOrder())));
    }

    @Override
    public Iterator<BackupJobInfoDTO> iterator() {
        return backupJobInfos.iterator();
    }

    @Override
    public Map<String, Object> asMap() {
        return Map.of("backupJobInfos", asMaps(backupJobInfos));
    }
}
