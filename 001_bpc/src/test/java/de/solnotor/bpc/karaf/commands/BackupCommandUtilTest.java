/*
 * Checks how BackupCommandUtil shapes the snapshots of a BackupManager for the backup console
 * commands. The manager is a proxy that answers only getAllBackups, so any other call fails the
 * test. Snapshots are built from parsed names, and the creation date parsed from each name serves
 * as its start time.
 */
package de.solnotor.bpc.karaf.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.backup.BackupSnapshotInfo;
import de.solnotor.bpc.api.backup.SnapshotName;
import de.solnotor.bpc.core.backup.BackupSnapshotInfoImpl;

import java.lang.reflect.Proxy;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.opensearch.snapshots.SnapshotState;

/**
 * The commands bpc:backup-list, -delete and -restore see the snapshots as entries grouped by
 * their indices without the "_digits" suffix, each group in ascending start time.
 */
class BackupCommandUtilTest {

    @Test
    void snapshotsAreGroupedBySuffixStrippedIndexNamesInStartTimeOrder() throws Exception {
        // The snapshots are listed out of start order, and the config snapshot has no indices at
        // all.
        List<BackupSnapshotInfo> snapshots = List.of(
                snapshot("snapshot-daily-20240102-000000_000z", "logs_12", "users_3"),
                snapshot("snapshot-daily-20240101-000000_000z", "logs_11", "users_2"),
                snapshot("snapshot-config-20240103-000000_000z"));
        BackupManager backupManager = (BackupManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { BackupManager.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("getAllBackups")) {
                        return snapshots;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });

        // Each group entry is a map carrying at least the snapshot's name.
        Map<String, List<Map>> groupedBackups = BackupCommandUtil.getGroupedBackups(backupManager);

        // The suffix is stripped and the names are joined with commas, so logs_12,users_3 and
        // logs_11,users_2 both form the group logs,users; the snapshot without indices falls under
        // the empty key.
        assertEquals(Set.of("logs,users", ""), groupedBackups.keySet());
        // The earlier daily snapshot comes first even though it was listed second.
        assertEquals(List.of("snapshot-daily-20240101-000000_000z", "snapshot-daily-20240102-000000_000z"),
                groupedBackups.get("logs,users").stream().map(entry -> entry.get("name")).toList());
        // The name set spans all groups, including the empty one.
        assertEquals(Set.of("snapshot-daily-20240101-000000_000z", "snapshot-daily-20240102-000000_000z", "snapshot-config-20240103-000000_000z"),
                BackupCommandUtil.getSnapshotNames(backupManager));
    }

    /**
     * The state is always SUCCESS and the boolean is false for every snapshot built here.
     */
    private static BackupSnapshotInfo snapshot(String name, String... indices) {
        SnapshotName snapshotName = SnapshotName.parse(name);
        return new BackupSnapshotInfoImpl(snapshotName, snapshotName.getCreatedDate(), SnapshotState.SUCCESS, List.of(indices), false);
    }
}
