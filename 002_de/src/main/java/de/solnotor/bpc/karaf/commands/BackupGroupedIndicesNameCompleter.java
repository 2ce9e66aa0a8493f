/*
 * Supplies tab completion for the indices-group argument of bpc:backup-list. It offers the group
 * keys built by BackupCommandUtil.getGroupedBackups, so candidates match exactly the keys that
 * command looks up.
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
public class BackupGroupedIndicesNameCompleter implements Completer {

 @Reference
 private BackupManager backupManager;

 @Override
 public int complete(Session session, final CommandLine commandLine, final List<String> candidates) {
  try {

	  Set<String> indices = BackupCommandUtil.getGroupedBackups(backupManager).keySet();

   final StringsCompleter delegate = new StringsCompleter(indices);
   return delegate.complete(session, commandLine, candidates);

  } catch (Exception ex) {
   // Any failure while fetching or grouping backups yields -1 instead of an exception reaching the
   // console.
   return -1;
  }
 }
}
