/*
 * Supplies tab completion for snapshot-name arguments, which bpc:backup-delete and
 * bpc:backup-restore use. It offers the names from BackupCommandUtil.getSnapshotNames, so
 * suggestions match the set those commands check against.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.BackupManager;

import java.util.List;
import java.util.Set;

import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.api.console.CommandLine;
import org.apache.karaf.shell.api.console.Completer;
import org.apache.karaf.shell.api.console.Session;
import org.apache.karaf.shell.support.completers.StringsCompleter;

@Service
public class BackupSnapshotNameCompleter implements Completer {

 @Reference
 private BackupManager backupManager;

 @Override
 public int complete(Session session, final CommandLine commandLine, final List<String> candidates) {
  try {

	  Set<String> snapshots = BackupCommandUtil.getSnapshotNames(backupManager);

   final StringsCompleter delegate = new StringsCompleter(snapshots);
   return delegate.complete(session, commandLine, candidates);

  } catch (Exception ex) {
   // Any failure while listing snapshots yields -1 instead of an exception reaching the console.
   return -1;
  }
 }
}
