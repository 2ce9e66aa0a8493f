/*
 * Karaf shell command that prints one table row per pair of module and connected server, with
 * modules sorted by ID and each row showing the module version and that server's identity. execute
 * reaches the plugin manager only through the tracker built in init, so init must run first;
 * destroy releases it afterwards. Every row of a module whose version differs between servers gets
 * an arrow in the first column. When more than one server is connected, a summary line follows the
 * table.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServerDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.LoadedModuleDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;

import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Destroy;
import org.apache.karaf.shell.api.action.lifecycle.Init;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.support.table.ShellTable;
import org.osgi.framework.BundleContext;

/**
 * Karaf shell command to get an overview about which modules are active on which servers extended by the included version. If there are differences in the versions
 * between the servers then it is marked with an arrow on the left side to simplify the finding of mistakes.
 */
@Command(scope = "bpc", name = "server-modules-list", description = "List the modules installed on all BPC servers involved in the cluster.")
@Service
public class ServerModulesListCommand implements Action {
    @Reference
    private BundleContext bundleContext;

    /**
     * Stays null until init runs; execute dereferences it without a check.
     */
    private BpcServicesTracker<OpenSearchBpcPluginManager> openSearchBpcPluginManagerTracker;

    @Init
    public void init() {
        openSearchBpcPluginManagerTracker = new BpcServicesTracker<>(bundleContext, OpenSearchBpcPluginManager.class);
    }

    @Destroy
    public void destroy() {
        // Passes this command instance so that the tracker created in init is stopped along with
        // the command.
        BpcServicesTracker.stopAll(this);
    }

    /**
     * Applies the per-module version check to every collected ID and stops at the first mismatch.
     * A null or empty server list yields no IDs, so the result is true.
     */
    public static boolean allServersHaveTheSameModulesLoaded(ConnectedServersDTO connectedServers) {
        for (String idOfLoadedModule : getIDsOfAllLoadedModules(connectedServers)) {
            if (!connectedServers.isSameModuleVersionUsedOnAllServers(idOfLoadedModule)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The TreeSet removes duplicates and sorts IDs in natural string order. For example, servers
     * loading {a,b} and {b,c} give [a,b,c]. Null input gives an empty set rather than an
     * exception.
     */
    public static SortedSet<String> getIDsOfAllLoadedModules(ConnectedServersDTO connectedServers) {
        SortedSet<String> idsOfLoadedModules = new TreeSet<>();

        if (connectedServers != null) {
            for (ConnectedServerDTO connectedServer : connectedServers) {
                for (LoadedModuleDTO loadedModule : connectedServer.getLoadedModules()) {
                    idsOfLoadedModules.add(loadedModule.getId());
                }
            }
        }

        return idsOfLoadedModules;
    }

    @Override
    public Object execute() throws Exception {
        // A null result is caught by the emptiness check below, because getIDsOfAllLoadedModules
        // returns an empty set for null, so the loops never see it.
        ConnectedServersDTO connectedServers = openSearchBpcPluginManagerTracker.getService().getConnectedServers();
        SortedSet<String> idsOfLoadedModules = getIDsOfAllLoadedModules(connectedServers);

        if (idsOfLoadedModules.isEmpty()) {
            System.out.println("No modules loaded at the moment, please try again in a couple of seconds.");
        } else {
            boolean allServersHaveTheSameModulesLoaded = true;

            ShellTable table = new ShellTable();
            table.column("  "); // Arrow when different versions
            table.column("Module Name");
            table.column("Module Version");
            table.column("Name");
            table.column("UUID");
            table.column("Hostname");
            table.column("Address");

            for (String idOfLoadedModule : idsOfLoadedModules) {
                // Reset for each module, so only that module's first server row shows its ID. With
                // three servers, module a prints as "a", "", "".
                String previousIdOfLoadedModule = null;
                // Computed once per module, so the arrow repeats on every row of that module.
                boolean moduleWithMismatch = !connectedServers.isSameModuleVersionUsedOnAllServers(idOfLoadedModule);

                if (moduleWithMismatch) {
                    allServersHaveTheSameModulesLoaded = false;
                }

                for (ConnectedServerDTO connectedServer : connectedServers) {
                    boolean firstEntryOfNextLoadedModule = previousIdOfLoadedModule == null || !previousIdOfLoadedModule.equals(idOfLoadedModule);
                    ServerStateInfoDTO serverStateInfo = connectedServer.getServerStateInfo();
                    // A server that lacks this module still gets a row, with "-" as its version.
                    LoadedModuleDTO loadedModule = connectedServer.getLoadedModules().getLoadedModule(idOfLoadedModule);

                    table.addRow().addContent(
                            moduleWithMismatch ? "->" : "",
                            firstEntryOfNextLoadedModule ? idOfLoadedModule : "",
                            loadedModule == null ? "-" : loadedModule.getVersion(),
                            serverStateInfo == null ? "-" : serverStateInfo.getBpcName(),
                            serverStateInfo == null ? "-" : serverStateInfo.getServerUUID(),
                            serverStateInfo == null ? "-" : serverStateInfo.getServerHostname(),
                            serverStateInfo == null ? "-" : serverStateInfo.getServerAddress()
                    );

                    previousIdOfLoadedModule = idOfLoadedModule;
                }
            }

            table.print(System.out);

            // The summary appears only when at least two servers are connected.
            if (connectedServers.size() > 1) {
                System.out.println();

                if (allServersHaveTheSameModulesLoaded) {
                    System.out.println("Great, all of your servers have the same modules loaded!");
                } else {
                    System.out.println("Not all servers have the same modules loaded, please double check those with the arrow in the first column.");
                }
            }
        }

        // All output has already gone straight to System.out, so nothing is returned for the shell
        // to print.
        return null;
    }
}
