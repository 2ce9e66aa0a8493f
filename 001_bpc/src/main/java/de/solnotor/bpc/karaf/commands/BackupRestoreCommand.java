/*
 * Karaf command bpc:backup-restore, which activates a named snapshot through the BackupManager
 * service. Like backup-delete, it checks the name against the current snapshot names and prints a
 * message for an unknown one instead of failing.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.api.BpcServicesTracker;

import java.util.Set;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Argument;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Completion;
import org.apache.karaf.shell.api.action.lifecycle.Destroy;
import org.apache.karaf.shell.api.action.lifecycle.Init;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.osgi.framework.BundleContext;

@Command(
        scope = "bpc",
        name = "backup-restore",
        description = "Restore a snapshot/backup."
)
@Service
public class BackupRestoreCommand implements Action {

    @Reference
    private BundleContext bundleContext;

    @Argument(index = 0, name = "snapshot", description = "Name of the snapshot to restore.", required = true, multiValued = false)
    @Completion(BackupSnapshotNameCompleter.class)
    private String snapshotName;

    private BpcServicesTracker<BackupManager> backupManagerTracker;

    @Init
    public void init() {
        this.backupManagerTracker = new BpcServicesTracker<>(this.bundleContext, BackupManager.class);
    }

    @Destroy
    public void destroy() {
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public Object execute() throws Exception {
        Set<String> allSnapshotNames = BackupCommandUtil.getSnapshotNames(this.backupManagerTracker.getService());
        // Exact match against the names returned at this moment; the name is not checked again
        // before activateBackup.
        if (!allSnapshotNames.contains(snapshotName)) {
            System.out.println("The snapshot '" + snapshotName + "' does not exist.");
        } else {
            System.out.println("Restoring the snapshot '" + snapshotName + "' ...");
            this.backupManagerTracker.getService().activateBackup(snapshotName);
            // Runs only after activateBackup returns; if that call throws, the exception leaves
            // execute and no audit entry is written.
            SystemAuditLog.info("BackupRestored", "Backup with the snapshot name '" + snapshotName + "' restored");
        }
        return null;
    }
}
