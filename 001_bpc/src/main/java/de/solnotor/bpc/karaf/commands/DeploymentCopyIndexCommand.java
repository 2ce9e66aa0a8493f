/*
 * Karaf shell command that copies one named index from a source deployment system to a target one,
 * both given by backend connection ID. Karaf injects the manager and fills the options and
 * argument before calling execute, which delegates to _execute. That method prints a banner with
 * each system's display name, found by scanning the manager's system list, then hands the copy to
 * the manager together with the block size. Any exception is caught and printed to stderr instead
 * of being propagated.
 */
package de.solnotor.bpc.karaf.commands;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.api.deployment.exception.DeploymentException;
import de.solnotor.bpc.api.deployment.DeploymentManager;
import de.solnotor.bpc.api.deployment.exception.DeploymentSystemException;
import de.solnotor.bpc.api.deployment.resource.DeploymentSystemInfo;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.util.List;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Argument;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Completion;
import org.apache.karaf.shell.api.action.Option;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;

@Command(scope = "bpc", name = "deployment-copy-index", description = "Copy an index from one deployment system to another.")
@Service
public class DeploymentCopyIndexCommand implements Action {

    @Reference
    private DeploymentManager deploymentManager;

    @Option(name = "-s", aliases = "--source", description = "The backend connection ID of the deployment source system.", required = true, multiValued = false)
    @Completion(DeploymentSystemCompleter.class)
    private String sourceSystemId;

    @Option(name = "-t", aliases = "--target", description = "The backend connection ID of the deployment target system.", required = true, multiValued = false)
    @Completion(DeploymentSystemCompleter.class)
    private String targetSystemId;

    /**
     * Stays 2500 when -b is omitted and is passed unchanged to copyIndex; zero or negative values
     * are not checked here.
     */
    @Option(name = "-b", aliases = "--blocksize", description = "The block size used to read that number of documents from the source system at once. Default is 2500.", required = false, multiValued = false)
    private int blockSize = 2500;

    @Argument(index = 0, name = "index", description = "The name of the index to copy.", required = true, multiValued = false)
    private String indexName;

    /**
     * Every Exception from _execute ends here, so the shell receives null whether the copy
     * succeeded or failed.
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
            DeploymentSystemException, DeploymentException, JsonProcessingException {
        // The name lookups run before copyIndex, so if one throws, the copy never starts; each
        // lookup fetches the full system list again.
        System.out.println("Copying the index '" + indexName + "' from the deployment system '" + sourceSystemId
                + "' ("
                + getDeploymentSystemName(sourceSystemId) + ") to '" + targetSystemId + "' ("
                + getDeploymentSystemName(targetSystemId) + ")");
        // Source and target IDs are not compared here, so passing the same ID for both is
        // forwarded as is.
        deploymentManager.copyIndex(null, indexName, sourceSystemId, targetSystemId, blockSize, false);
    }

    /**
     * Linear scan that returns the name of the first entry whose ID equals the given one, or an
     * empty string if none does, which makes the banner show "()" for an unknown ID.
     */
    private String getDeploymentSystemName(String deploymentSystemId)
            throws ModuleNotFoundException, ServiceNotFoundException {
        List<DeploymentSystemInfo> deploymentSystems = deploymentManager.getDeploymentSystemsInfo();
        for (DeploymentSystemInfo deploymentSystem : deploymentSystems) {
            if (deploymentSystem.getId().equals(deploymentSystemId)) {
                return deploymentSystem.getName();
            }
        }
        return "";
    }

}
