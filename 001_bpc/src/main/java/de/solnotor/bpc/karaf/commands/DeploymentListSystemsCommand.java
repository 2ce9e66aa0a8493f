/*
 * Lists every deployment system the deployment manager reports as a table of ID, name and sort
 * priority, sorted by priority and then by name. execute wraps the work so that any exception is
 * printed to standard error instead of reaching the shell.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.deployment.DeploymentManager;
import de.solnotor.bpc.api.deployment.resource.DeploymentSystemInfo;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.util.Comparator;
import java.util.List;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.support.table.ShellTable;

@Command(scope = "bpc", name = "deployment-list-systems", description = "List all deployment systems.")
@Service
public class DeploymentListSystemsCommand implements Action 
{
	@Reference
    private DeploymentManager deploymentManager;
	
	/**
	 * Any exception from the listing is caught, printed as an "Error:" banner plus stack trace on
	 * standard error, and null is returned, so the shell never sees the command fail.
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
	
	private void _execute() throws ModuleNotFoundException, 
		ServiceNotFoundException
	{
		ShellTable table = new ShellTable();
	    table.column("ID");
	    table.column("Name");
	    table.column("Sort Priority");
	    
	    List<DeploymentSystemInfo> deploymentSystems = this.deploymentManager.getDeploymentSystemsInfo();
	    
	    deploymentSystems.sort(new Comparator<DeploymentSystemInfo>() 
	    {
			@Override
			public int compare(DeploymentSystemInfo ds1, DeploymentSystemInfo ds2) 
			{
				// A missing priority becomes Integer.MAX_VALUE - 1, which places such systems
				// after those with a real priority; for priorities 5, null and 2 the order is 2,
				// 5, then the unprioritised one.
				int ds1SortPriority = (ds1 != null && ds1.getSortPriority() != null) ? ds1.getSortPriority(): Integer.MAX_VALUE - 1;
				int ds2SortPriority = (ds2 != null && ds2.getSortPriority() != null) ? ds2.getSortPriority(): Integer.MAX_VALUE - 1;
						
				if (ds1SortPriority == ds2SortPriority)
				{
					// Equal priorities fall back to a case-insensitive name comparison, so "alpha"
					// and "Beta" with priority 3 sort alpha first.
					return ds1.getName().compareToIgnoreCase(ds2.getName());
				}
				else if (ds1SortPriority < ds2SortPriority)
				{
					return -1;
				}
				else
				{
					return 1;
				}
			}
		});
	    
	    for (DeploymentSystemInfo deploymentSystem: deploymentSystems)
	    {
	    	table.addRow().addContent(new Object[] {
    			deploymentSystem.getId(),
    			deploymentSystem.getName(),
    			deploymentSystem.getSortPriority(),
			});
	    }
	    
	    table.print(System.out);
	}
}
