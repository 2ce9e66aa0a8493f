/*
 * Deletes an OpenSearch index while temporarily stopping the replication jobs that target any
 * alias of that index. The jobs are found from the index's aliases and stopped before deletion.
 * After deletion the action is audit-logged, the single alias's attachments pipeline is removed
 * and the aliases' index states are told about the removed index. A finally block restarts the
 * stopped jobs whether or not the deletion succeeded.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.service.ExtOpenSearchService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationModule;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * Service for extended functions around open-search.
 */
public class ExtOpenSearchServiceImpl implements ExtOpenSearchService, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(ExtOpenSearchServiceImpl.class);

    private final BundleContext bundleContext;

    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private final BpcServicesTracker<ModuleManager> moduleManagerTracker;
    
    public ExtOpenSearchServiceImpl(BundleContext bundleContext) {
        LOGGER.info("ExtOpenSearchServiceImpl bundleContext=...");

        this.bundleContext = bundleContext;

        this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");

        BpcServicesTracker.stopAll(this);
    }

    @Override
    public void deleteIndex(String indexName, Object initiator) throws ServiceNotFoundException, OpenSearchRelatedException, ModuleNotFoundException, OpenSearchIndexNotFoundException {
        LOGGER.info("deleteIndex indexName={}, initiator=...", indexName);

        // Both services and the replication module are resolved before anything is changed, so a
        // missing service aborts the call with the index untouched.
        OpenSearchService oss = openSearchServiceTracker.getService();

        ModuleManager moduleManager = moduleManagerTracker.getService();
        ReplicationModule replicationModule = moduleManager.getModuleByClass(ReplicationModule.class);
        
        // The aliases are read before deletion because afterwards the index and its alias links
        // are gone; jobs, pipeline and index states are all found through them.
        Set<String> aliasesOfIndexName = oss.getAliasesForIndexName(indexName);
        
    	List<ReplicationJob> relatedReplicationJobs = replicationModule.getReplicationJobsUsingTargetIndexAliases(aliasesOfIndexName);
    	// Collecting IDs into a set drops duplicate jobs returned for several aliases.
    	Set<String> relatedReplicationJobIDs = new HashSet<>();
    	for(ReplicationJob relatedReplicationJob: relatedReplicationJobs) {
    		relatedReplicationJobIDs.add(relatedReplicationJob.getId());
    	}
    	
    	if (!relatedReplicationJobIDs.isEmpty()) {
    		// The orchestration call is made with true here to stop the jobs and with false in the
    		// finally block to restart them. A failure to stop is only logged, and the deletion
    		// goes ahead anyway.
    		try {
	        	replicationModule.sendReplicationJobsToPluginForOrchestrationForJobsToStopTemporarily(relatedReplicationJobIDs, true);
	        	SystemAuditLog.info("ReplicationJobsOrchestration", "Replication jobs orchestration started due to the jobs '" + relatedReplicationJobIDs + "' that must be temporarily stopped. Caused by deletion of index '" + indexName + "'.");
	        	replicationModule.waitUntilReplicationJobsAreStopped(relatedReplicationJobIDs);
        	} catch(Exception ex) {
        		LOGGER.error("Replication jobs orchestration failed on deletion of index '{}' to stop related jobs temporarily.", indexName, ex);
        	}
    	}

        try {
	        // Deletion errors propagate to the caller, skipping the audit, pipeline and
	        // index-state steps, but the finally block still runs.
	        oss.deleteIndexWithException(indexName);
	        
	        // Only a String or a UserSession initiator produces a user audit entry; any other
	        // initiator, including null, deletes without one.
	        if(initiator instanceof String) {
	        	UserAuditLog.info((String)initiator, "OpenSearchIndexDeleted", "OpenSearch index '" + indexName + "' deleted.");
	        }
	        else if(initiator instanceof UserSession) {
	        	UserAuditLog.info((UserSession)initiator, "OpenSearchIndexDeleted", "OpenSearch index '" + indexName + "' deleted.");
	        }
	        
	        // remove from attachments-pipeline
	        if (aliasesOfIndexName.size() == 1) {
	            String alias = aliasesOfIndexName.iterator().next();
	            if (oss.existsAttachmentsPipeline(alias)) {
	                oss.deleteAttachmentsPipeline(alias);
	            }
	        }
	
	        // let the index states of the aliases handle the deleted index
	        if (aliasesOfIndexName.size() >= 1) {
	            for (String aliasOfIndexName : aliasesOfIndexName) {
	                if(oss.hasIndexState(aliasOfIndexName)) {
	                    BpcIndexState indexState = oss.getIndexState(aliasOfIndexName);
	                    indexState.handleDeletedIndex(indexName);
	                }
	            }
	        }
        }
        finally {
        	// even if an exception during deletion has occurred we have to restart the replication jobs

	        if (!relatedReplicationJobIDs.isEmpty()) {
	    		try {
		        	replicationModule.sendReplicationJobsToPluginForOrchestrationForJobsToStopTemporarily(relatedReplicationJobIDs, false);
		        	SystemAuditLog.info("ReplicationJobsOrchestration", "Replication jobs orchestration started due to the jobs '" + relatedReplicationJobIDs + "' that must be restarted. Caused by deletion of index '" + indexName + "'.");
		        	replicationModule.waitUntilReplicationJobsAreRunning(relatedReplicationJobIDs);
	        	} catch(Exception ex) {
	        		LOGGER.error("Replication jobs orchestration failed on deletion of index '{}' to restart the temporarily stopped jobs .", indexName, ex);
	        	}
	        }
        }
        
    }
    
}
