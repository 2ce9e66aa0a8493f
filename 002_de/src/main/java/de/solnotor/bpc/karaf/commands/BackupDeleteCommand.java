/*
 * Implements bpc:backup-delete. It checks the given name against the current snapshot list, asks
 * the BackupManager to delete the snapshot, and writes a system audit entry when a snapshot is
 * reported back.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.auditlog.SystemAuditLog;

import java.util.Set;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Argument;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Completion;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.elasticsearch.snapshots.SnapshotInfo;

@Command(scope = "bpc", name = "backup-delete", description = "Delete a snapshot/backup.")
@Service
public class BackupDeleteCommand implements Action {

	@Reference
	private BackupManager backupManager;

	@Argument(index = 0, name = "snapshot", description = "Name of the snapshot to delete.", required = true, multiValued = false)
	@Completion(BackupSnapshotNameCompleter.class)
	private String snapshotName;

	@Override
	public Object execute() throws Exception {

		Set<String> allSnapshotNames = BackupCommandUtil.getSnapshotNames(backupManager);

		// Unknown names only print a message, and deleteBackup is never called for them.
		if (!allSnapshotNames.contains(snapshotName))
			System.out.println("The snapshot '" + snapshotName + "' does not exist.");

		else {
			SnapshotInfo snapshotInfo = backupManager.deleteBackup(snapshotName);

			// A null result writes no audit entry. The logged name comes from the returned
			// SnapshotInfo, not from the argument.
			if (snapshotInfo != null)
				SystemAuditLog.info("BackupDeleted", "Backup with the snapshot name '" + snapshotInfo.snapshotId().getName() + "' deleted");
		}


		return null;
	}
}
