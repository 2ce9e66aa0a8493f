/*
 * Tab completer that offers all snapshot names from BackupCommandUtil.getSnapshotNames;
 * backup-delete and backup-restore use it. Those commands check their argument against the same
 * names, so a completed name passes their existence check unless the snapshots change in between.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BpcServicesTracker;

import java.util.List;
import java.util.Set;

import org.apache.karaf.shell.api.action.lifecycle.Destroy;
import org.apache.karaf.shell.api.action.lifecycle.Init;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.api.console.CommandLine;
import org.apache.karaf.shell.api.console.Completer;
import org.apache.karaf.shell.api.console.Session;
import org.apache.karaf.shell.support.completers.StringsCompleter;
import org.osgi.framework.BundleContext;

@Service
public class BackupSnapshotNameCompleter implements Completer {

    @Reference
    private BundleContext bundleContext;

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
    public int complete(Session session, CommandLine commandLine, List<String> candidates) {
        try {
            final Set<String> snapshots = BackupCommandUtil.getSnapshotNames(this.backupManagerTracker.getService());
            final StringsCompleter delegate = new StringsCompleter(snapshots);
            return delegate.complete(session, commandLine, candidates);
        } catch (Exception ex) {
            return -1;
        }
    }

}
