/*
 * Karaf shell command that prints the indices of one deployment system as a table. Karaf injects
 * the manager and fills the system ID argument before calling execute, which delegates to
 * _execute. That method asks the manager for a string-keyed map of IndexInfo, with a null first
 * argument and DeploymentSide.Unknown. It builds the table with the static builder of
 * OpenSearchListIndicesCommand and prints it to standard output. Any exception is caught and its
 * stack trace printed to stderr, and null is returned either way.
 */
package de.solnotor.bpc.karaf.commands;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.api.opensearch.IndexInfo;
import de.solnotor.bpc.api.deployment.DeploymentManager;
import de.solnotor.bpc.api.deployment.DeploymentSide;
import de.solnotor.bpc.api.deployment.exception.DeploymentSystemException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.util.Map;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Argument;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Completion;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.support.table.ShellTable;

@Command(scope = "bpc", name = "deployment-list-indices", description = "List all Elasticsearch indices of a deployment system.")
@Service
public class DeploymentListIndicesCommand implements Action {

    @Reference
    private DeploymentManager deploymentManager;

    @Argument(index = 0, name = "system", description = "The backend connection ID of the deployment system to get the Elasticsearch indices from.", required = true, multiValued = false)
    @Completion(DeploymentSystemCompleter.class)
    private String deploymentSystemId;

    /**
     * An exception from the manager call or from building the table ends here, so nothing is
     * printed to stdout and the shell still receives null.
     */
    public Object execute() throws Exception {
        try {
            _execute();
        } catch (Exception ex) {
            System.err.println("\nError:\n");
            ex.printStackTrace();
        }
        return null;
    }

    private void _execute() throws ModuleNotFoundException, ModuleInstanceNotFoundException, ServiceNotFoundException,
            DeploymentSystemException, JsonProcessingException {
        // Both the null first argument and DeploymentSide.Unknown are passed to the manager as is;
        // the command does not filter the returned map.
        Map<String, IndexInfo> indexInfos = deploymentManager.getOpenSearchIndexInfos(null, deploymentSystemId,
                DeploymentSide.Unknown);
        // This reuses the os:list table builder. Columns, sort order and the rule that -1 shows as
        // an empty cell stay identical between the two commands.
        ShellTable table = OpenSearchListIndicesCommand.createShellTable(indexInfos);
        // Output goes to System.out, not to a session-specific stream.
        table.print(System.out);
    }

}
