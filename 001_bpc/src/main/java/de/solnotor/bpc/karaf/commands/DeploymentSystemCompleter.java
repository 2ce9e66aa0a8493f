/*
 * Supplies shell tab completion with the IDs of all known deployment systems, fetching them fresh
 * from the deployment manager on each completion request.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.deployment.DeploymentManager;
import de.solnotor.bpc.api.deployment.resource.DeploymentSystemInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.api.console.CommandLine;
import org.apache.karaf.shell.api.console.Completer;
import org.apache.karaf.shell.api.console.Session;
import org.apache.karaf.shell.support.completers.StringsCompleter;

@Service
public class DeploymentSystemCompleter implements Completer 
{
	@Reference
	private DeploymentManager deploymentManager;
	
	@Override
	public int complete(Session session, final CommandLine commandLine, final List<String> candidates) 
	{
		try
		{
			// list of deployment systems
			List<DeploymentSystemInfo> deploymentSystems = this.deploymentManager.getDeploymentSystemsInfo();
			
			// collect IDs
			Set<String> systemIDs = new HashSet<>();
			// Collecting into a HashSet drops duplicate IDs; the set's order is unspecified, and
			// StringsCompleter does its own matching against the typed prefix.
			for(DeploymentSystemInfo deploymentSystem: deploymentSystems)
			{
				systemIDs.add(deploymentSystem.getId());
			}
			
			// auto complete
			StringsCompleter delegate = new StringsCompleter(systemIDs);
			return delegate.complete(session, commandLine, candidates);
		}
		catch (Exception ex) 
		{
			// Any failure, including a lookup error in the manager, leaves candidates unchanged
			// and returns -1, so completion offers nothing instead of breaking the shell.
			return -1;
		}
	}
}
