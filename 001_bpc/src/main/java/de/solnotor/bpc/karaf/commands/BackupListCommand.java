/*
 * Karaf command bpc:backup-list. With no argument, or with only whitespace, it prints a one-column
 * table of all indices group names in sorted order. With a group name, it prints that group's
 * backups as Date, State and Name rows. Both paths read the same map from
 * BackupCommandUtil.getGroupedBackups, keyed by group name and holding a list of raw Map entries
 * per backup.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BpcServicesTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Argument;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Completion;
import org.apache.karaf.shell.api.action.lifecycle.Destroy;
import org.apache.karaf.shell.api.action.lifecycle.Init;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.support.table.ShellTable;
import org.osgi.framework.BundleContext;

@Command(
        scope = "bpc",
        name = "backup-list",
        description = "List all backups."
)
@Service
public class BackupListCommand implements Action {

    @Reference
    private BundleContext bundleContext;

    @Argument(index = 0, name = "indices group", description = "Name of the indices group to list the backups for.", required = false, multiValued = false)
    @Completion(BackupGroupedIndicesNameCompleter.class)
    private String groupedIndicesName;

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
        Map<String, List<Map>> groupedBackups = BackupCommandUtil.getGroupedBackups(this.backupManagerTracker.getService());
        // Trimming is used only for the blank test; the lookup below uses the argument as typed.
        // So "  " lists all groups, while " logs" is looked up with its leading space.
        if (groupedIndicesName != null && !"".equals(groupedIndicesName.trim())) {
            List<Map> groupEntries = groupedBackups.get(groupedIndicesName);
            // An unknown group prints a message and returns without printing any table.
            if (groupEntries == null) {
                System.out.println("The indices group '" + groupedIndicesName + "' does not exist.");
                return null;
            }
            ShellTable table = new ShellTable();
            table.column("Date");
            table.column("State");
            table.column("Name");
            // Rows keep the list order from getGroupedBackups, and values match the column order
            // above.
            for (Map entry : groupEntries) {
                table.addRow().addContent(entry.get("startTime"), entry.get("state"), entry.get("name"));
            }
            table.print(System.out);
        } else {
            // The keys are copied into a list so they can be sorted. String ordering goes by char
            // value, so {"b", "A", "a"} prints as A, a, b.
            ArrayList<String> sortedIndicesGroupNames = new ArrayList<>(groupedBackups.keySet());
            Collections.sort(sortedIndicesGroupNames);
            ShellTable table = new ShellTable();
            table.column("Indices Group");
            for (String indicesGroup : sortedIndicesGroupNames) {
                table.addRow().addContent(indicesGroup);
            }
            table.print(System.out);
        }
        return null;
    }

}
