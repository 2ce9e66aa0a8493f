/*
 * Implements the Karaf shell command bpc:server-list, which prints the BPC servers currently
 * connected in the cluster. init builds a tracker for OpenSearchBpcPluginManager from the injected
 * BundleContext, and destroy hands the command to BpcServicesTracker.stopAll. execute reads the
 * connected servers once and prints a short hint if there are none. Otherwise it prints a
 * ten-column ShellTable with one row per server. When more than one server is listed, it also
 * checks whether their loaded modules match, using ServerModulesListCommand's shared helper.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServerDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Destroy;
import org.apache.karaf.shell.api.action.lifecycle.Init;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.support.table.ShellTable;
import org.osgi.framework.BundleContext;

@Command (
        scope = "bpc",
        name = "server-list",
        description = "List the BPC servers involved in the cluster."
)
@Service
public class ServerListCommand implements Action {

    @Reference
    private BundleContext bundleContext;

    private BpcServicesTracker<OpenSearchBpcPluginManager> openSearchBpcPluginManagerTracker;

    @Init
    public void init () {
        // Created in init because bundleContext is injected only after construction.
        this.openSearchBpcPluginManagerTracker = new BpcServicesTracker<>(this.bundleContext, OpenSearchBpcPluginManager.class);
    }

    @Destroy
    public void destroy () {
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public Object execute() throws Exception {
        // Read once per call, so the table and the later module check use the same server list.
        ConnectedServersDTO connectedServers = this.openSearchBpcPluginManagerTracker.getService().getConnectedServers();

        // Returns before building the table, so an empty cluster never prints a header-only table.
        if (connectedServers.isEmpty()) {
            System.out.println("No servers registered at the moment, please try again in a couple of seconds.");
            return null;
        }

        // The column order here must match the argument order of addContent below, or values land
        // under the wrong headers.
        ShellTable table = new ShellTable();
        table.column("Name");
        table.column("UUID");
        table.column("Hostname");
        table.column("Address");
        table.column("Version");
        table.column("Master");
        table.column("Maintenance");
        table.column("Available for Replication");
        table.column("Loaded Modules");
        table.column("Connected To OpenSearch Node");

        for (ConnectedServerDTO connectedServer: connectedServers) {
            // Server state info may be null. In that case the first eight columns show "-", while
            // the module count and node name still come from the connected server itself.
            ServerStateInfoDTO serverStateInfo = connectedServer.getServerStateInfo();
            // The flag columns use a nested ternary: null state gives "-", true gives "X", false
            // gives "-". So a master server shows "X", and "-" can mean either false or unknown.
            table.addRow()
                .addContent(
                        serverStateInfo == null ? "-" : serverStateInfo.getBpcName(),
                        serverStateInfo == null ? "-" : serverStateInfo.getServerUUID(),
                        serverStateInfo == null ? "-" : serverStateInfo.getServerHostname(),
                        serverStateInfo == null ? "-" : serverStateInfo.getServerAddress(),
                        serverStateInfo == null ? "-" : serverStateInfo.getServerVersion(),
                        serverStateInfo == null ? "-" : serverStateInfo.isMasterServer() ? "X" : "-",
                        serverStateInfo == null ? "-" : serverStateInfo.isMaintenanceModeEnabled() ? "X" : "-",
                        serverStateInfo == null ? "-" : serverStateInfo.isAvailableForReplication() ? "X" : "-",
                        connectedServer.getLoadedModules().size(),
                        connectedServer.getNodeName()
                );
        }
        table.print(System.out);

        // With only one server there is nothing to compare. The size test also short-circuits, so
        // the helper runs only for two or more servers.
        if (connectedServers.size() > 1 && !ServerModulesListCommand.allServersHaveTheSameModulesLoaded(connectedServers)) {
            // A blank line separates the warning from the printed table.
            System.out.println();
            System.out.println("Not all servers have the same modules loaded, please double check those by using the command 'bpc:server-modules-list'.");
        }

        return null;
    }

}
