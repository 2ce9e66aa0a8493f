/*
 * Deletes an Elasticsearch index while keeping replication consistent. It looks up the index's
 * aliases first, stops any replication jobs that write to those aliases, deletes the index, and,
 * when the index had exactly one alias, also removes the attachments pipeline named after it. A
 * finally block restarts every job it stopped, whether or not the deletion succeeded, and each
 * stop, restart and the deletion are written to the audit logs.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.CoreBundleConfiguration;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Argument;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Completion;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;

@Command(scope = "es", name = "delete", description = "Delete an Elasticsearch index.")
@Service
public class ElasticsearchDeleteIndexCommand implements Action 
{
	@Reference
	private ElasticsearchService elasticsearchService;
	
	@Reference
	private CoreBundleConfiguration coreBundleConfiguration;
	
	@Reference
	private ReplicationManager replicationManager;
	
	@Argument(index = 0, name = "name", description = "Name of the index to delete", required = true, multiValued = false)
	@Completion(ElasticsearchIndexNameCompleter.class)
	private String indexName;

	@Override
	public Object execute() throws Exception 
	{
		// aliases, used for the replication jobs and the attachments pipeline
        Set<String> aliasesOfIndexName = elasticsearchService.getAliasesForIndexName(this.indexName);
        
        // check if related replication job(s) need to be stopped
        List<ReplicationJob> relatedReplicationJobs = null;
		try 
		{
        // Jobs are only stopped when maintenance mode is off and replication is enabled; otherwise
        // the list stays null and the finally block restarts nothing.
        if (!coreBundleConfiguration.isMaintenanceModeEnabled()
			&& replicationManager.isReplicationEnabled()) 
        {
        	List<ReplicationJob> jobsToStop = replicationManager.getJobsUsingTargetIndexAliases(aliasesOfIndexName);
        	relatedReplicationJobs = new ArrayList<>();
        	for(ReplicationJob relatedReplicationJob: jobsToStop) 
        	{
        		// A job is recorded only after its stop call returns, so if stopping throws
        		// partway, only the jobs already stopped are restarted in finally.
        		this.replicationManager.stopReplicationJob(relatedReplicationJob.getId());
        		relatedReplicationJobs.add(relatedReplicationJob);
        		SystemAuditLog.info("ReplicationJobStopped", "Replication job '" + relatedReplicationJob.getId()
        		+ "' stopped. Caused by deletion of index '" + this.indexName + "'.");
        	}
        }
		
			// delete index
			elasticsearchService.deleteIndex(this.indexName);
			
			// With zero or several aliases no single pipeline name can be derived, so any pipeline
			// is left in place.
			if(aliasesOfIndexName.size() == 1) 
	        {
				String alias = aliasesOfIndexName.iterator().next();
				if(elasticsearchService.existsAttachmentsPipeline(alias)) {
					elasticsearchService.deleteAttachmentsPipeline(alias);
				}
	        }
						
			// The user audit entry is written only after the deletion and pipeline cleanup
			// complete without an exception.
			UserAuditLog.info("[KARAFSHELL]", "ElasticsearchIndexDeleted", "Elasticsearch index '" + this.indexName + "' deleted");
		}
		catch (ElasticsearchRelatedException ex) 
		{
			// Only ElasticsearchRelatedException is turned into a console message; other
			// exceptions still propagate, but only after finally has restarted the stopped jobs.
			System.out.println("Failed to delete '" + this.indexName + "'.");
		}
		finally
        {
			// start replication job(s) again
            if (relatedReplicationJobs != null) 
            {
            	for(ReplicationJob relatedReplicationJob: relatedReplicationJobs)
            	{
            		replicationManager.startReplicationJob(relatedReplicationJob);
    				SystemAuditLog.info("ReplicationJobRestarted", 
    					"Replication job '" + relatedReplicationJob.getId() + "' restarted. Caused by deletion of index '" + this.indexName + "'.");
            	}
            }
        }
		
		return null;
	}
}
