/*
 * Prints one table of per-job runtime statistics (run count, error count, last run start and end),
 * grouped by the server that reported them. execute fetches the connected servers and the runtime
 * stats from all servers through the tracked plugin manager. It walks each server's job list and
 * resolves the server name by UUID from the connected servers. Only the first row of each server's
 * group carries its name and UUID; later rows leave those cells blank.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServerDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobRuntimeStatsDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsWithRuntimeStatsFromAllServersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Destroy;
import org.apache.karaf.shell.api.action.lifecycle.Init;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.support.table.ShellTable;
import org.osgi.framework.BundleContext;

@Command(scope = "bpc", name = "replicationjobs-runtime-stats", description = "List the runtime stats of replication jobs.")
@Service
public class ReplicationJobsRuntimeStatsCommand implements Action {
    @Reference
    private BundleContext bundleContext;

    private BpcServicesTracker<OpenSearchBpcPluginManager> openSearchBpcPluginManagerTracker;

    @Init
    public void init() {
        openSearchBpcPluginManagerTracker = new BpcServicesTracker(bundleContext, OpenSearchBpcPluginManager.class);
    }

    @Destroy
    public void destroy() {
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public Object execute() throws Exception {
        ConnectedServersDTO connectedServers = openSearchBpcPluginManagerTracker.getService().getConnectedServers();
        ReplicationJobsWithRuntimeStatsFromAllServersDTO replicationJobsWithRuntimeStatsFromAllServers = openSearchBpcPluginManagerTracker.getService().getReplicationJobsWithRuntimeStatsFromAllServers();

        ShellTable table = new ShellTable();

        table.column("Server Name");
        table.column("Server UUID");
        table.column("Replication Job ID");
        table.column("Replication Job Name");
        table.column("Runs");
        table.column("Errors");
        table.column("Last Run Start");
        table.column("Last Run End");

        replicationJobsWithRuntimeStatsFromAllServers.forEach(runtimeStatsOfServer -> {
            // Declared inside the lambda, so it restarts as null for every server and the first
            // job of each server always shows the server columns.
            String previousServerUUID = null;

            // A server reporting no jobs produces no rows at all.
            for (ReplicationJobRuntimeStatsDTO replicationJobRuntimeStats : runtimeStatsOfServer.getReplicationJobs()) {
                String serverUUID = runtimeStatsOfServer.getServerUUID();
                ConnectedServerDTO connectedServer = connectedServers.getConnectedServerByUUID(serverUUID);
                ServerStateInfoDTO serverInfoDTO = connectedServer != null ? connectedServer.getServerStateInfo() : null;
                // The name cell shows '-' when the server is not among the connected servers or
                // has no state info.
                String serverName = serverInfoDTO != null ? serverInfoDTO.getBpcName() : null;
                // The UUID is constant within one server, so only its first job shows name and
                // UUID: a server with three jobs fills those cells on row one and leaves rows two
                // and three blank. If the server's UUID is null, previousServerUUID stays null and
                // every row repeats the columns.
                boolean firstEntryOfNextServer = previousServerUUID == null || !previousServerUUID.equals(serverUUID);

                table.addRow().addContent(
                    firstEntryOfNextServer ? serverName == null ? "-" : serverName : "",
                    firstEntryOfNextServer ? serverUUID : "",
                    replicationJobRuntimeStats.getId(),
                    replicationJobRuntimeStats.getName(),
                    replicationJobRuntimeStats.getReplication().getRunCount(),
                    replicationJobRuntimeStats.getReplication().getErrorCount(),
                    replicationJobRuntimeStats.getReplication().getLastRunStart(),
                    replicationJobRuntimeStats.getReplication().getLastRunEnd());

                previousServerUUID = runtimeStatsOfServer.getServerUUID();
            }
        });

        table.print(System.out);
        return null;
    }
}
