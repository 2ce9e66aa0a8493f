/*
 * Implements the Karaf shell command bpc:backupjob-start, which takes one required backup job
 * identifier (with tab completion from BackupJobIdentifierCompleter) and creates a backup from
 * that job right away. Karaf injects the BundleContext, then calls init to build the BackupManager
 * tracker, then execute, then destroy. execute asks the tracked BackupManager to create the
 * backup, writes a "BackupCreated" audit entry and prints the resulting snapshot name.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.api.backup.BackupSnapshotInfo;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Argument;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Completion;
import org.apache.karaf.shell.api.action.lifecycle.Destroy;
import org.apache.karaf.shell.api.action.lifecycle.Init;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.osgi.framework.BundleContext;

@Command (
        scope = "bpc",
        name = "backupjob-start",
        description = "Starts a backup job."
)
@Service
public class BackupJobStartCommand implements Action {

    @Reference
    private BundleContext bundleContext;

    @Argument (
            index = 0,
            name = "backupJobIdentifier",
            description = "The backup job identifier to create the backup for now.",
            required = true,
            multiValued = false
    )
    @Completion (value = BackupJobIdentifierCompleter.class)
    private String backupJobIdentifier;

    private BpcServicesTracker<BackupManager> backupManagerTracker;

    @Init
    public void init () {
        // Built in init rather than at the field declaration because bundleContext is only
        // injected after construction; execute depends on this tracker already existing.
        this.backupManagerTracker = new BpcServicesTracker<>(bundleContext, BackupManager.class);
    }

    @Destroy
    public void destroy () {
        // Hands this instance to the shared stopAll helper; the tracker from init is the only
        // tracker this command opens.
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public Object execute() throws Exception {
        // If getService or the backup creation throws, the exception leaves execute at this point,
        // so no audit entry is written and nothing is printed.
        BackupSnapshotInfo snapshotInfo = this.backupManagerTracker.getService().createBackupUsingBackupJob(this.backupJobIdentifier);
        SystemAuditLog.info("BackupCreated", "Backup of the backup job '" + backupJobIdentifier + "' with the snapshot name '" + snapshotInfo.getSnapshotName() + "' created.");
        System.out.println("Snapshot with the name '" + snapshotInfo.getSnapshotName() + "' created.");
        return null;
    }

}
