/*
 * Offers the identifiers of existing backup jobs as tab-completion candidates. On each completion
 * request it reads the current identifier set from BackupManager and hands the matching to Karaf's
 * StringsCompleter. The tracker follows the same init/destroy lifecycle as the commands.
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
public class BackupJobIdentifierCompleter implements Completer {

    @Reference
    private BundleContext bundleContext;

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
    public int complete(Session session, CommandLine commandLine, List<String> candidates) {
        try {
            Set<String> backupJobIdentifiers = backupManagerTracker.getService().getIdentifiersOfBackupJobs();
            // A new delegate is built on every call, so jobs added or deleted since the previous
            // completion show up immediately.
            StringsCompleter delegate = new StringsCompleter(backupJobIdentifiers);
            return delegate.complete(session, commandLine, candidates);
        } catch (Exception ex) {
            // Any failure, such as the service lookup or the identifier fetch throwing, returns
            // -1, meaning no completion, instead of raising an error in the shell.
            return -1;
        }
    }
}
