/*
 * Karaf shell command bpc:backupjob-delete takes one required backup job identifier and deletes
 * that job through the BackupManager service. It then writes an audit entry and prints a
 * confirmation. Tab completion for the argument comes from BackupJobIdentifierCompleter. The
 * service tracker is built in the @Init callback, so execute depends on init having run first.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.auditlog.SystemAuditLog;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Argument;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Completion;
import org.apache.karaf.shell.api.action.lifecycle.Destroy;
import org.apache.karaf.shell.api.action.lifecycle.Init;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.osgi.framework.BundleContext;

@Command(scope = "bpc", name = "backupjob-delete", description = "Deletes a backup job.")
@Service
public class BackupJobDeleteCommand implements Action {

    @Reference
    private BundleContext bundleContext;

    @Argument(index = 0, name = "backupJobIdentifier", description = "The identifier of the backup job to delete.", required = true, multiValued = false)
    @Completion(BackupJobIdentifierCompleter.class)
    private String backupJobIdentifier;

    private BpcServicesTracker<BackupManager> backupManagerTracker;

    @Init
    public void init() {
        backupManagerTracker = new BpcServicesTracker<BackupManager>(bundleContext, BackupManager.class);
    }

    @Destroy
    public void destroy() {
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public Object execute() throws Exception {
        // If the delete throws, the exception leaves execute before the next two lines run, so the
        // audit entry and the console message appear only after a successful delete.
        backupManagerTracker.getService().deleteBackupJob(backupJobIdentifier);
        SystemAuditLog.info("BackupJobDeleted", "Backup job with the identifier '" + backupJobIdentifier + "' deleted.");
        System.out.println("Backup job with the identifier '" + backupJobIdentifier + "' deleted.");
        return null;
    }

}
