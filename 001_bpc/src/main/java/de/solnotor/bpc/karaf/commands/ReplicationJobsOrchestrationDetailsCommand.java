/*
 * Prints how replication jobs are spread across the servers connected to the OpenSearch plugin.
 * execute fetches the connected servers and the job details from the tracked plugin manager, then
 * prints two tables that join them on server UUID. The first has one row per job with the server
 * it is assigned to; the second has one row per connected server with its assigned jobs. A summary
 * line with job counts follows the first table, and a closing message says whether the jobs are
 * equally distributed.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServerDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsDetailsDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Destroy;
import org.apache.karaf.shell.api.action.lifecycle.Init;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.support.table.ShellTable;
import org.osgi.framework.BundleContext;

@Command(scope = "bpc", name = "replicationjobs-orchestration-details", description = "List the replication jobs orchestration details.")
@Service
public class ReplicationJobsOrchestrationDetailsCommand implements Action {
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
        // Each lookup below tolerates a missing counterpart between these two results by printing
        // '-' instead of failing.
        ConnectedServersDTO connectedServers = openSearchBpcPluginManagerTracker.getService().getConnectedServers();
        ReplicationJobsDetailsDTO replicationJobsDetails = openSearchBpcPluginManagerTracker.getService().getReplicationJobsDetails();

        System.out.println("List of replication jobs registered to the OpenSearch plugin:");
        System.out.println();

        ShellTable jobsTable = new ShellTable();

        jobsTable.column("Replication Job ID");
        jobsTable.column("Enabled");
        jobsTable.column("State");
        jobsTable.column("Server UUID");
        jobsTable.column("Server Name");
        jobsTable.column("Server Hostname");
        jobsTable.column("Server Address");

        for (ReplicationJobsDetailsDTO.Job job : replicationJobsDetails.getJobs()) {
            // A job with no server UUID, a UUID not among the connected servers, or a server
            // without state info all leave serverStateInfo null, which fills the four server
            // columns with '-'.
            ConnectedServerDTO connectedServer = job.getServerUUID() != null ? connectedServers.getConnectedServerByUUID(job.getServerUUID()) : null;
            ServerStateInfoDTO serverStateInfo = connectedServer != null ? connectedServer.getServerStateInfo() : null;

            // 'X' marks an enabled job and '-' a disabled one; cells are filled by position, so
            // this order must match the columns declared above.
            jobsTable.addRow().addContent(
                job.getId(),
                job.isEnabled() ? "X" : "-",
                job.getState(),
                serverStateInfo == null ? "-" : serverStateInfo.getServerUUID(),
                serverStateInfo == null ? "-" : serverStateInfo.getBpcName(),
                serverStateInfo == null ? "-" : serverStateInfo.getServerHostname(),
                serverStateInfo == null ? "-" : serverStateInfo.getServerAddress());
        }

        jobsTable.print(System.out);
        // The counts are taken as reported by the job details object, not recounted from the rows
        // printed above.
        System.out.println("(enabled=" + replicationJobsDetails.getNumberOfEnabledJobs() + ", disabled=" + replicationJobsDetails.getNumberOfDisabledJobs() + ", total=" + replicationJobsDetails.getTotalNumberOfJobs() + ")");
        System.out.println();
        System.out.println();
        System.out.println("List of servers executing the replication jobs:");
        System.out.println();

        ShellTable serversTable = new ShellTable();

        serversTable.column("Name");
        serversTable.column("UUID");
        serversTable.column("Hostname");
        serversTable.column("Address");
        serversTable.column("Usable for Replication");
        serversTable.column("Assigned Replication Jobs");
        serversTable.column("Connected To OpenSearch Node");

        // ConnectedServersDTO is iterated directly, giving one row per connected server, including
        // servers without state info.
        for (ConnectedServerDTO connectedServer : connectedServers) {
            ServerStateInfoDTO serverStateInfo = connectedServer.getServerStateInfo();
            // A null UUID is still passed on to getServerByUUID; a null result prints '-' in the
            // usability and assigned-jobs columns.
            String serverUUID = serverStateInfo != null ? serverStateInfo.getServerUUID() : null;
            ReplicationJobsDetailsDTO.Server serverDetails = replicationJobsDetails.getServerByUUID(serverUUID);

            // The nested ternary gives '-' when the job details do not know the server, otherwise
            // 'X' if it is usable for replication and '-' if not. The node name always comes from
            // the connected server itself.
            serversTable.addRow().addContent(
                serverStateInfo == null ? "-" : serverStateInfo.getBpcName(),
                serverStateInfo == null ? "-" : serverStateInfo.getServerUUID(),
                serverStateInfo == null ? "-" : serverStateInfo.getServerHostname(),
                serverStateInfo == null ? "-" : serverStateInfo.getServerAddress(),
                serverDetails == null ? "-" : serverDetails.isUsableForReplication() ? "X" : "-",
                serverDetails == null ? "-" : serverDetails.getJobs(),
                connectedServer.getNodeName());
        }

        serversTable.print(System.out);
        System.out.println();

        // The verdict is the one reported in the job details; when it is negative, the user is
        // asked to rerun the command after a few seconds.
        if (replicationJobsDetails.isEquallyDistributed()) {
            System.out.println("Great, the replication jobs are equally distributed!");

        } else {
            System.out.println("The replication jobs are not equally distributed at the moment, please try again in a couple of seconds.");
        }

        return null;
    }
}
