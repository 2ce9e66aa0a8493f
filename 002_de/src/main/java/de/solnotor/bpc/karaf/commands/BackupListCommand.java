/*
 * Implements bpc:backup-list over the backups grouped by shortened index names. Without a group
 * argument it prints the sorted group keys. With a group argument it prints the date, state and
 * name of each backup in that group, oldest first because BackupCommandUtil sorts before grouping.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.BackupManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Argument;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Completion;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.support.table.ShellTable;

@Command(scope = "bpc", name = "backup-list", description = "List all backups.")
@Service
public class BackupListCommand implements Action {

	@Reference
	private BackupManager backupManager;

	@Argument(index = 0, name = "indices group", description = "Name of the indices group to list the backups for.", required = false, multiValued = false)
	@Completion(BackupGroupedIndicesNameCompleter.class)
	private String groupedIndicesName;

	@Override
	public Object execute() throws Exception {

		Map<String, List<Map>> groupedBackups = BackupCommandUtil.getGroupedBackups(backupManager);

		// A missing or whitespace-only argument selects the group overview.
		if (groupedIndicesName == null || "".equals(groupedIndicesName.trim())) {

			ArrayList<String> sortedIndicesGroupNames = new ArrayList<>(groupedBackups.keySet());
			// The names are sorted alphabetically because the grouping map is a HashMap with no
			// order of its own.
			Collections.sort(sortedIndicesGroupNames);

			ShellTable table = new ShellTable();

			table.column("Indices Group");

			for (String indicesGroup : sortedIndicesGroupNames) {
				table.addRow().addContent(indicesGroup);
			}

			table.print(System.out);
		}
		else {

			// The lookup uses the argument untrimmed, and it must match the comma-joined key
			// exactly, e.g. "orders,customers".
			List<Map> groupEntries = groupedBackups.get(groupedIndicesName);

			if (groupEntries == null) {
				System.out.println("The indices group '" + groupedIndicesName + "' does not exist.");
				// Returns early so that no empty table is printed.
				return null;
			}

			ShellTable table = new ShellTable();

			table.column("Date");
			table.column("State");
			table.column("Name");

			for (Map entry : groupEntries)
				table.addRow().addContent(entry.get("startTime"), entry.get("state"), entry.get("name"));

			table.print(System.out);
		}

		return null;
	}
}
