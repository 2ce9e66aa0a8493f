/*
 * Implements bpc:deployment-copy-index, which copies one index from a source deployment system to
 * a target one through the DeploymentManager. execute delegates to _execute, which first prints a
 * line naming both systems and then starts the copy with the chosen block size. Each system ID is
 * resolved to its display name by a linear search over the deployment systems. Any exception from
 * those steps is printed with its stack trace instead of being rethrown.
 */
package de.solnotor.bpc.karaf.commands;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.core.deployment.DeploymentException;
import de.solnotor.bpc.core.deployment.DeploymentManager;
import de.solnotor.bpc.core.deployment.DeploymentTargetException;
import de.solnotor.bpc.core.deployment.resource.DeploymentSystemInfo;
import de.solnotor.bpc.core.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;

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

	@Option(name = "-s", aliases = "--source", description = "The ID of the deployment source system.", required = true, multiValued = false)
	@Completion(DeploymentSystemCompleter.class)
	private String sourceSystemId;

	@Option(name = "-t", aliases = "--target", description = "The ID of the deployment target system.", required = true, multiValued = false)
	@Completion(DeploymentSystemCompleter.class)
	private String targetSystemId;

	/**
	 * The number of documents read from the source per batch, which is 2500 unless -b is given.
	 */
	@Option(name = "-b", aliases = "--blocksize", description = "The block size used to read that number of documents from the source system at once. Default is 2500.", required = false, multiValued = false)
	private int blockSize = 2500;

	@Argument(index = 0, name = "index", description = "The name of the index to copy.", required = true, multiValued = false)
	private String indexName;

	@Override
	public Object execute() throws Exception {

		// Because of this catch, the shell always gets null back, even after a failed copy, and
		// the error only appears on standard error.
		try {

			_execute();
		}
		catch (Exception ex) {

			System.err.println("\nError:\n");
			ex.printStackTrace();
		}

		return null;
	}

	private void _execute() throws ModuleNotFoundException, ModuleInstanceNotFoundException, ServiceNotFoundException, DeploymentTargetException, DeploymentException, JsonProcessingException {

		// Both name lookups run before copyIndex, so a failure while listing deployment systems
		// stops the command before any copying begins.
		System.out.println("Copying the index '" + indexName + "' from the deployment system '" + sourceSystemId + "' (" + getDeploymentSystemName(sourceSystemId) + ") to '" + targetSystemId + "' (" + getDeploymentSystemName(targetSystemId) + ")");

		deploymentManager.copyIndex(null, indexName, sourceSystemId, targetSystemId, blockSize, false);
	}

	/**
	 * Fetches the full deployment system list on every call, so one run queries it twice, once per
	 * ID.
	 */
	private String getDeploymentSystemName(String pDeploymentSystemId) throws ModuleNotFoundException, ServiceNotFoundException {

		List<DeploymentSystemInfo> deploymentSystems = deploymentManager.getDeploymentSystemsInfo();

		for (DeploymentSystemInfo deploymentSystem : deploymentSystems) {
			if (deploymentSystem.getId().equals(pDeploymentSystemId))
				return deploymentSystem.getName();
		}

		// An unknown ID yields an empty name, which appears as "()" in the message rather than
		// causing an error.
		return "";
	}
}
