/*
 * Implements the bpc:db-connection-pool-list command, reading pool entries from the
 * DatabaseManager and showing their counters. Without an argument it prints one summary row per
 * pool. With "extended" it instead prints, for each pool, a heading, a table with the database
 * name and URL, and a table of every raw pool attribute. The summary table is filled in both modes
 * but printed only in the default one.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.db.DatabaseConnectionPoolEntry;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.util.MapUtil;

import java.util.List;
import java.util.Map;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Argument;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.support.table.ShellTable;

@Command(scope = "bpc", name = "db-connection-pool-list", description = "List all database connection pool entries ('dbcp2').")
@Service
public class DatabaseConnectionPoolListCommand implements Action {

	@Reference
	private DatabaseManager databaseManager;

	/**
	 * No value, or any value other than "extended" compared ignoring case, selects the summary
	 * view.
	 */
	@Argument(index = 0, name = "display", description = "'extended' to show more infos", required = false, multiValued = false)
	String display;

	@Override
	public Object execute() throws Exception {

		boolean extended = "extended".equalsIgnoreCase(display);

		List<DatabaseConnectionPoolEntry> connectionPoolEntries = databaseManager.getDatabaseConnectionPoolEntries();

		ShellTable table = new ShellTable();

		table.column("Name");
		table.column("Active");
		table.column("Waiters");
		table.column("Idle");
		table.column("Max Total");
		table.column("Borrowed");
		table.column("Returned");
		table.column("Mean Borrow Wait Time (ms)");
		table.column("Max Borrow Wait Time (ms)");
		table.column("DB URL");
		table.column("DB Name");

		for (DatabaseConnectionPoolEntry connectionPoolEntry : connectionPoolEntries) {

			if (extended)
				System.out.println("\n\n====== " + connectionPoolEntry.getName() + " ======");

			if (extended) {
				System.out.println("\n");

				ShellTable dbTable = new ShellTable();

				dbTable.column("Database");
				dbTable.column("Value");

				dbTable.addRow().addContent("Name", connectionPoolEntry.getDatabaseName());
				dbTable.addRow().addContent("Url", connectionPoolEntry.getDatabaseUrl());

				dbTable.print(System.out);
			}

			// The attribute map is read once and used both for the extended attribute dump and for
			// the summary row.
			Map<String, Object> poolAttrs = connectionPoolEntry.getAttributes();

			if (extended) {
				System.out.println("\n");

				ShellTable attrTable = new ShellTable();

				attrTable.column("Attribute");
				attrTable.column("Value");

				// Keys appear in whatever order the map's key set yields.
				for (String poolAttrKey : poolAttrs.keySet()) {
					attrTable.addRow().addContent(poolAttrKey, poolAttrs.get(poolAttrKey));
				}

				attrTable.print(System.out);
			}

		 	// The defaults handed to MapUtil make -999 stand in for any counter it cannot supply.
		 	// The URL column uses getDatabaseUrl(40), while the extended view uses the no-argument
		 	// form.
		 	table.addRow().addContent(
		 			connectionPoolEntry.getName(),
		 			MapUtil.getValueAsInt(poolAttrs, "NumActive", -999),
		 			MapUtil.getValueAsInt(poolAttrs, "NumWaiters", -999),
		 			MapUtil.getValueAsInt(poolAttrs, "NumIdle", -999),
		 			MapUtil.getValueAsInt(poolAttrs, "MaxTotal", -999),
		 			MapUtil.getValueAsLong(poolAttrs, "BorrowedCount", -999L),
		 			MapUtil.getValueAsLong(poolAttrs, "ReturnedCount", -999L),
		 			MapUtil.getValueAsLong(poolAttrs, "MeanBorrowWaitTimeMillis", -999L),
		 			MapUtil.getValueAsLong(poolAttrs, "MaxBorrowWaitTimeMillis", -999L),
		 			connectionPoolEntry.getDatabaseUrl(40),
		 			connectionPoolEntry.getDatabaseName()
		 			);
		}

		// In extended mode the rows built above are never printed, so only the per-pool tables
		// appear.
		if (!extended)
			table.print(System.out);

		return null;
	}
}
