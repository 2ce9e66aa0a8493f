/*
 * Tab completer that offers indices group names, the keys of the map from
 * BackupCommandUtil.getGroupedBackups, as candidates for backup-list. Its BackupManager tracker
 * follows the same init and destroy lifecycle as the commands.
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
public class BackupGroupedIndicesNameCompleter implements Completer {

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
            final Set<String> indices = BackupCommandUtil.getGroupedBackups(this.backupManagerTracker.getService()).keySet();
            final StringsCompleter delegate = new StringsCompleter(indices);
            return delegate.complete(session, commandLine, candidates);
        } catch (Exception ex) {
            return -1;
        }
    }

}
