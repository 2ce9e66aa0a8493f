/*
 * Karaf shell command bpc:backup-delete, which deletes one snapshot by name through the
 * BackupManager service. Karaf injects the BundleContext and then calls init, which opens the
 * service tracker; destroy stops every tracker on this object. execute first checks the name
 * against the current snapshot names and prints a message for an unknown name instead of failing.
 * It writes an audit entry only when the delete returns snapshot info.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.api.backup.BackupSnapshotInfo;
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
        name = "backup-delete",
        description = "Delete a snapshot/backup."
)
@Service
public class BackupDeleteCommand implements Action {

    @Reference
    private BundleContext bundleContext;

    @Argument(index = 0, name = "snapshot", description = "NName of the snapshot to delete.", required = true, multiValued = false)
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
        // The name must match exactly; no trimming or case folding is done.
        Set<String> allSnapshotNames = BackupCommandUtil.getSnapshotNames(this.backupManagerTracker.getService());
        if (!allSnapshotNames.contains(snapshotName)) {
            System.out.println("The snapshot '" + snapshotName + "' does not exist.");
        } else {
            BackupSnapshotInfo snapshotInfo = this.backupManagerTracker.getService().deleteBackup(snapshotName);
            // A null result skips the audit entry; when there is a result, the message uses the
            // name taken from the returned info.
            if (snapshotInfo != null) {
                SystemAuditLog.info("BackupDeleted", "Backup with the snapshot name '" + snapshotInfo.getSnapshotName() + "' deleted");
            }
        }
        return null;
    }

}
