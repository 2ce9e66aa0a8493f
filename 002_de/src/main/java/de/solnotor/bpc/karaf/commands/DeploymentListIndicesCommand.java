/*
 * Prints the Elasticsearch indices of one deployment system, chosen by its ID on the command line.
 * It asks the deployment manager for the index information and renders it with the same table
 * builder that the plain index listing uses. As in the other deployment commands, any exception is
 * printed to standard error instead of being thrown to the shell.
 */
package de.solnotor.bpc.karaf.commands;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.api.service.IndexInfo;
import de.solnotor.bpc.core.deployment.DeploymentManager;
import de.solnotor.bpc.core.deployment.DeploymentSide;
import de.solnotor.bpc.core.deployment.DeploymentTargetException;
import de.solnotor.bpc.core.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;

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
public class DeploymentListIndicesCommand implements Action 
{
	@Reference
    private DeploymentManager deploymentManager;
	
	/**
	 * Mandatory single value; tab completion comes from DeploymentSystemCompleter, which offers
	 * the IDs currently known to the deployment manager.
	 */
	@Argument(index = 0, name = "system", description = "ID of the deployment system to get the Elasticsearch indices from.", required = true, multiValued = false)
	@Completion(DeploymentSystemCompleter.class)
	private String deploymentSystemId;
	
	/**
	 * Catching everything here means a missing system or module only prints an error and a stack
	 * trace; the command still returns null normally.
	 */
	public Object execute() throws Exception {
		try 
		{
			_execute();
		}
		catch (Exception ex) 
		{
			System.err.println("\nError:\n");
			ex.printStackTrace();
		}
		
		return null;
	}
	
	private void _execute() throws ModuleNotFoundException, ModuleInstanceNotFoundException, 
		ServiceNotFoundException, DeploymentTargetException, JsonProcessingException
	{
		// Only the system ID comes from the user: the first argument is passed as null and the
		// side as DeploymentSide.Unknown.
		Map<String, IndexInfo> indexInfos = this.deploymentManager.getElasticsearchIndexInfos(
			null, this.deploymentSystemId, DeploymentSide.Unknown);
		
		// Reusing the static builder keeps the columns, index-name sorting and blank rendering of
		// -1 counts identical to "es:list".
		ShellTable table = ElasticsearchListIndicesCommand.createShellTable(indexInfos);
		
		table.print(System.out);
	}
}
