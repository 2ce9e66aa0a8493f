/*
 * Implements bpc:backup-restore. It verifies the name against the current snapshot list, asks the
 * BackupManager to activate that backup, and records a system audit entry.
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

@Command(scope = "bpc", name = "backup-restore", description = "Restore a snapshot/backup.")
@Service
public class BackupRestoreCommand implements Action {

	@Reference
	private BackupManager backupManager;

	@Argument(index = 0, name = "snapshot", description = "Name of the snapshot to restore.", required = true, multiValued = false)
	@Completion(BackupSnapshotNameCompleter.class)
	private String snapshotName;

	@Override
	public Object execute() throws Exception {

		Set<String> allSnapshotNames = BackupCommandUtil.getSnapshotNames(backupManager);

		// Unknown names only print a message, and nothing is restored.
		if (!allSnapshotNames.contains(snapshotName))
			System.out.println("The snapshot '" + snapshotName + "' does not exist.");

		else {
			System.out.println("Restoring the snapshot '" + snapshotName + "' ...");

			// If activateBackup throws, the exception leaves execute before the audit entry is
			// written, so the log only records restores that returned normally.
			backupManager.activateBackup(snapshotName);

			SystemAuditLog.info("BackupRestored", "Backup with the snapshot name '" + snapshotName + "' restored");
		}

		return null;
	}
}
