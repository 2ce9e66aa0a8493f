/*
 * Wraps one OpenSearch response page for the monitor API. getData turns each hit into its source
 * map, adds "_id", and attaches a "collabData" entry. The collaboration service is looked up once,
 * in the constructor, and only when a collaboration field name is given. getData then asks the
 * service for every row through getCollabDataForSourceMap. Both shorter constructors pass a null
 * session, and the first one also disables the collaboration lookup.
 */
package de.solnotor.bpc.module.monitor.resource.response;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.CollaborationService;
import de.solnotor.bpc.module.monitor.MonitorModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.search.SearchHit;

public class MonitorDataImpl implements MonitorData {

	private final static Logger LOGGER = LogManager.getLogger(MonitorDataImpl.class);
	private final SearchResponse sr;
	/**
	 * Name of the source field that holds a row's collaboration reference id.
	 */
	private final String collaboration;
	private final String instanceId;
	/**
	 * Stays null when collaboration is null or the lookup fails. getData then writes a placeholder
	 * text instead of calling the service.
	 */
	private CollaborationService collaborationService;
	private final UserSession session;

	public MonitorDataImpl(SearchResponse sr) {
		this(sr, null, null, null);
	}

	public MonitorDataImpl(SearchResponse sr,String collaboration,String instanceId) {
		this(sr, collaboration, instanceId, null);
	}

	public MonitorDataImpl(SearchResponse sr,String collaboration,String instanceId, UserSession session) {
		this.sr = sr;

		this.collaboration = collaboration;
		this.instanceId = instanceId;
		this.session = session;

		try{
			// The lookup is skipped when no reference field is configured.
			if(this.collaboration != null){
				collaborationService = MonitorModule.getInstance().getCollaborationService();
			}
		}catch (ServiceNotFoundException ex ) {
			LOGGER.warn("Failed to get the collaboration service");
			collaborationService = null;
		}



	}

	@Override
	public long getTotalCount() {
		return sr == null ? 0 : sr.getHits().getTotalHits().value;
	}

	@Override
	public List<Map<String,Object>> getData() {
		List<Map<String,Object>> dataList = new ArrayList<>();

		if ( sr != null ) {


			// Only the hits of this one page are converted, even though getTotalCount reports the
			// total across all pages.
			for (SearchHit hit : sr.getHits().getHits()) {
				Map<String, Object> processDataMap = hit.getSourceAsMap();
				// An "_id" that already exists in the source takes precedence over the hit id.
				if(!processDataMap.containsKey("_id")){
					processDataMap.put("_id",hit.getId());
				}

				// The else branch also runs when no collaboration field was given, so every row
				// carries "collabData", either as data or as text.
				if( collaboration != null && collaborationService != null ) {
					processDataMap = getCollabDataForSourceMap(processDataMap);
				}else{
					processDataMap.put("collabData", "Collaboration Service not available or collabReferenceKey not set");
				}
				dataList.add(processDataMap);
			}
		}

		return dataList;
	}


	@JsonIgnore
	private Map<String,Object> getCollabDataForSourceMap(Map<String,Object> processDataMap){
		try {
			// A row without the reference field is returned without any "collabData" key. The same
			// happens when instanceId is null.
			if (processDataMap.containsKey(collaboration)) {

				String collabReferenceId = processDataMap.get(collaboration) == null ? null : String.valueOf(processDataMap.get(collaboration));
				if (collabReferenceId != null) {
					if(instanceId != null) {
						ModuleInstance mi = MonitorModule.getInstance().getModuleInstance(instanceId);
						// The module settings are read again for every row. integrationReference
						// stays null when the descriptor has no such key.
						Map collabDescriptor = mi.getConfiguration().getSettingValue("module_collab_descriptor").asMap();
						String integrationReference = null;
						if (collabDescriptor.containsKey("integrationReference")) {
							integrationReference = (String) collabDescriptor.get("integrationReference");
						}
						Map map = collaborationService.getReferenceOverview(session, "monitor", instanceId, collabReferenceId, integrationReference);
						if (map != null) {
							processDataMap.put("collabData", map);
						} else {
							processDataMap.put("collabData", "Error while fetching collab Data");
						}
					}
				} else {
					processDataMap.put("collabData","Reference not found in dataSource");
				}
			}
		}catch(Exception e){
			processDataMap.put("collabData","Oups, something went wrong");
		}
		return processDataMap;
	}


}
