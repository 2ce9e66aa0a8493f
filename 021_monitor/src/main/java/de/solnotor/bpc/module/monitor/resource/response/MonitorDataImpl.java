/*
 * Turns the hits of one Elasticsearch search response into a list of source maps and can add
 * collaboration data to each of them. The collaboration service is looked up once, in the
 * constructor, and only when a collaboration field name is given. If that lookup fails, the
 * service stays null and getData writes a placeholder message instead of fetching data.
 * getLastReplication does not use the search response: it looks up the replication service on each
 * call and reports the job stored for the data index.
 */
package de.solnotor.bpc.module.monitor.resource.response;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.api.service.CollaborationService;
import de.solnotor.bpc.api.service.ReplicationInfoService;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.module.monitor.MonitorModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.SearchHit;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

public class MonitorDataImpl implements MonitorData {

	private static final Logger LOG = Logger.getLogger(MonitorDataImpl.class.getName());
	private final String dataIndex;
	private SearchResponse sr;
	/**
	 * Key in each hit's source whose value is the reference id sent to the collaboration service;
	 * null turns off enrichment.
	 */
	private String collaboration = null;
	private String instanceId = null;
	/**
	 * Stays null when no collaboration key was given or the service lookup threw
	 * ServiceNotFoundException.
	 */
	private CollaborationService collaborationService;
	private UserSession session = null;

	public MonitorDataImpl(SearchResponse sr, String dataIndex) {
		this(sr, dataIndex, null, null);
	}

	public MonitorDataImpl(SearchResponse sr, String dataIndex, String collaboration, String instanceId) {
		this(sr, dataIndex, collaboration, instanceId, null);
	}

	public MonitorDataImpl(SearchResponse sr, String dataIndex, String collaboration, String instanceId,
	                       UserSession session) {
		this.sr = sr;
		this.dataIndex = dataIndex;
		this.collaboration = collaboration;
		this.instanceId = instanceId;
		this.session = session;

		try {
			if (this.collaboration != null) {
				this.collaborationService = MonitorModule.getInstance().getCollaborationService();
			}
		} catch (ServiceNotFoundException ex) {
			LOG.warning("Failed to get the collaboration service");
			this.collaborationService = null;
		}
	}

	@Override
	public long getTotalCount() {
		// A null response counts as zero hits; otherwise this is the response's total hit value,
		// not the size of the current page.
		return sr == null ? 0 : sr.getHits().getTotalHits().value;
	}

	@Override
	public List<Map<String, Object>> getData() {
		List<Map<String, Object>> dataList = new ArrayList<>();
		if (sr != null) {
			for (SearchHit hit : sr.getHits().getHits()) {
				Map<String, Object> processDataMap = hit.getSourceAsMap();
				// Adds the hit id under "_id" only when the source has no such key, so a stored
				// "_id" value is kept.
				if (!processDataMap.containsKey("_id")) {
					processDataMap.put("_id", hit.getId());
				}

				/* Extract collaboration data from references in dataSource if the data interface has a collaboration service and a collaboration is set*/
				if (this.collaboration != null && collaborationService != null) {
					// The helper changes the same map it receives and returns it.
					processDataMap = getCollabDataForSourceMap(processDataMap);
				} else {
					// Consumers find this message where the collaboration data would otherwise be.
					processDataMap.put("collabData", "Collaboration Service not available or collabReferenceKey not set");
				}

				dataList.add(processDataMap);
			}
		}
		return dataList;
	}


	@JsonIgnore
	private Map<String, Object> getCollabDataForSourceMap(Map<String, Object> processDataMap) {
		try {
			//If the source Map(dataSource) has an entry which matches the configured collaboration field
			if (processDataMap.containsKey(collaboration)) {

				// Non-null values of any type are turned into strings, so a numeric reference 42
				// becomes "42".
				String collabReferenceId = processDataMap.get(collaboration) == null ? null : String.valueOf(processDataMap.get(collaboration));
				if (collabReferenceId != null) {
					// Without an instance id, nothing is looked up and "collabData" stays unset.
					if (instanceId != null) {
						ModuleInstance mi = MonitorModule.getInstance().getModuleInstance(instanceId);
						// Reads the instance's "module_collab_descriptor" setting as a map;
						// "integrationReference" is optional and null is passed when it is absent.
						HashMap collabDescriptor = (HashMap)mi.getConfiguration().getSetting("module_collab_descriptor").getValue();
						String integrationReference = null;
						if (collabDescriptor.containsKey("integrationReference")) {
							integrationReference = (String)collabDescriptor.get("integrationReference");
						}

						HashMap map = (HashMap) collaborationService.getReferenceOverview(session, "monitor", instanceId, collabReferenceId, integrationReference);
						if (map != null) {
							processDataMap.put("collabData", map);
						} else {
							processDataMap.put("collabData", "Error while fetching collab Data");
						}
					}
				} else {
					processDataMap.put("collabData", "Reference not found in dataSource");
				}
			}
		} catch (Exception e) {
			processDataMap.put("collabData", "Oups, something went wrong");
		}
		return processDataMap;
	}

	@Override
	public List<Map<String, Object>> getLastReplication() {
		// Uses the context of the bundle that loaded this class; the service is looked up on each
		// call and released in the finally block.
		BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
		ServiceReference serviceReference = null;
		try {
			serviceReference = bundleContext.getServiceReference(ReplicationInfoService.class.getName());
			ReplicationInfoService replicationInfoService = (ReplicationInfoService)bundleContext.getService(serviceReference);
			Map<String, Object> infoObj = replicationInfoService.getReplicationJob(this.dataIndex);

			List<Map<String, Object>> jobInfoList = new ArrayList<>();
			// The caller always gets a list of exactly one entry, the job info for this data
			// index.
			jobInfoList.add(infoObj);

			return jobInfoList;

		} finally {
			if (serviceReference != null) {
				bundleContext.ungetService(serviceReference);
			}
		}

	}
}
