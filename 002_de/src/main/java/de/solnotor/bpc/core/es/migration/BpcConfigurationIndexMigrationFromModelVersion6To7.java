/*
 * Rewrites each configuration document for the new index and returns the index requests to write
 * for it. migrateSearchHit returns null for hits whose _id differs from their stored id field. It
 * moves one thread-count setting into the replication module and splits the single
 * replication-jobs document into one setting document per job field, each job under a fresh
 * instance id. Every other hit is copied unchanged. The helpers build ids as module_instance_name
 * and setting maps with seven fields, and for each split job the target index's last-update
 * metadata is copied to the new instance id as a side effect.
 */
package de.solnotor.bpc.core.es.migration;

import de.solnotor.bpc.api.service.ElasticsearchService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.search.SearchHit;

class BpcConfigurationIndexMigrationFromModelVersion6To7 extends AllSearchHitsMigration {

    private static final Logger LOG = Logger.getLogger(BpcConfigurationIndexMigrationFromModelVersion6To7.class.getName());

    public BpcConfigurationIndexMigrationFromModelVersion6To7(ElasticsearchService es) {
        super(es, 7);
    }

    @Override
    public List<IndexRequest> migrateSearchHit(RestHighLevelClient esClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
        Map<String, Object> sourceValues = hit.getSourceAsMap();

        // The document _id and the stored id field must agree; otherwise a warning is logged and
        // null is returned instead of a request list.
        if (!hit.getId().equals(sourceValues.get("id"))) {
            LOG.warning("Skipping document with ID mismatch: " + hit.getId() + " != " + sourceValues.get("id"));
            return null;
        }

        // Re-keys this setting in place: _core_noinstance_replicatorThreadCount becomes
        // replication_noinstance_replicatorThreadCount, moduleId and instanceId are overwritten,
        // and name, type and value stay as stored.
        if ("_core_noinstance_replicatorThreadCount".equals(hit.getId())) {
            String newId = createSettingId("replication", "noinstance", "replicatorThreadCount");

            sourceValues.put("id", newId);
            sourceValues.put("moduleId", "replication");
            sourceValues.put("instanceId", "noinstance");

            return Collections.singletonList(new IndexRequest(newIndex.getName())
                    .id(newId)
                    .source(sourceValues, XContentType.JSON));
        } else if ("_core_noinstance_replicationRdmsEs".equals(hit.getId())) {
            // The old document itself is not copied; only the per-job setting documents collected
            // here are returned, so a value that is not a Map yields an empty list.
            List<IndexRequest> replicationInstanceRequests = new ArrayList<>();

            Object replicationRdmsEsObject = sourceValues.get("value");
            if (replicationRdmsEsObject instanceof Map) {
                Map<String, Object> replicationRdmsEsMap = (Map<String, Object>) replicationRdmsEsObject;

                List<Map<String, Object>> replicationJobs = (List<Map<String, Object>>) replicationRdmsEsMap.get("replicationJobs");

                for (Map<String, Object> replicationJob : replicationJobs) {
                    // If the sleep is interrupted, the warning is logged and the loop goes on with
                    // the current timestamp.
                    try {
                        // Sleep 50 ms to generate new instanceIds and guarantee its uniqueness
                        Thread.sleep(50);
                    } catch (InterruptedException ex) {
                        LOG.log(Level.WARNING, "Sleep has been interrupted", ex);
                    }

                    // Each job's instance id is the epoch milliseconds as text, so an instance id
                    // of 12345 gives setting ids such as replication_12345_sourceTable; the 50 ms
                    // pause above is there so consecutive jobs read different milliseconds.
                    String instanceId = String.valueOf(System.currentTimeMillis());

                    // Adjust Replication ID
                    Object replicationIdObject = replicationJob.get("replicationId");
                    // The old replicationId is kept as a text setting named module_name under the
                    // new instance; a job without a replicationId gets no such document.
                    if (replicationIdObject != null) {
                        String moduleNameSettingId = createSettingId("replication", instanceId, "module_name");
                        Map<String, Object> moduleNameSettingMap = createSettingMap(moduleNameSettingId, "replication", instanceId, "none", "module_name", "text", String.valueOf(replicationIdObject));

                        replicationInstanceRequests.add(new IndexRequest(newIndex.getName())
                                .id(moduleNameSettingId)
                                .source(moduleNameSettingMap, XContentType.JSON));
                    }

                    // Each call adds a document only when the job contains that key; the type
                    // string is recorded as given (text, json, boolean or int), and the value is
                    // stored as it is, without conversion.
                    addReplicationSetting(newIndex, instanceId, replicationJob, "rdmsDataSourceName", "text", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "sourceTable", "text", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "sourceTimeZone", "text", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "idColumns", "text", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "lastUpdateColumn", "text", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "lastUpdateColumnTimeZone", "text", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "targetIndex", "text", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "targetIndexDynamicTemplates", "json", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "replicationEnabled", "boolean", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "replicationDelay", "int", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "replicationInterval", "int", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "replicationStartDate", "text", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "replicationBlockDayRange", "int", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "replicationBlockSize", "int", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "replicationSyncFiles", "boolean", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "replicationUnzipSyncedFiles", "boolean", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "restartReplicationWhereLeftOff", "boolean", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "adjustUpperDateLimitInSeconds", "int", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "sourceQueryTimeoutInSeconds", "int", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "vamOrganizationId", "text", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "replicationShadowCopyEnabled", "boolean", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "replicationShadowCopyCronPattern", "text", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "replicationShadowCopyKeepCopiesCount", "int", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "replicationTailSyncEnabled", "boolean", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "replicationTailSyncCronPattern", "text", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "replicationTailSyncBlockSize", "int", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "replicationTailSyncRelativeStartDate", "text", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "replicationTailSyncRelativeEndDate", "text", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "replicationTailSyncBlockDayRange", "int", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "replicationTailSyncRelativeDeleteOlderThanDate", "text", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "replicationConsistencyCheckFrequency", "int", replicationInstanceRequests);
                    addReplicationSetting(newIndex, instanceId, replicationJob, "join", "json", replicationInstanceRequests);

                    // add last_update_timestamp to target index
                    addAdjustedLastUpdateTimestampToTargetIndex(replicationJob.get("targetIndex"), replicationJob.get("replicationId"), instanceId);
                }
            }

            // Holds the documents of all jobs in list order; it is empty when the value held no
            // jobs.
            return replicationInstanceRequests;
        }

        // default for all other entries:
        return Collections.singletonList(new IndexRequest(newIndex.getName())
                .id(hit.getId())
                .source(sourceValues, XContentType.JSON));
    }

    /**
     * Copies the target index's metadata value stored under last_update_timestamp:::<old
     * replicationId> to last_update_timestamp:::<new instanceId>, for example from
     * last_update_timestamp:::orders to last_update_timestamp:::12345. It writes directly through
     * the ElasticsearchService, not through the returned requests. It does nothing unless both
     * arguments are strings, the index exists and an old value is found.
     */
    private void addAdjustedLastUpdateTimestampToTargetIndex(Object targetIndexObject, Object replicationIdObject, String instanceId) {
        if (targetIndexObject instanceof String && replicationIdObject instanceof String) {
            try {
                ElasticsearchService es = this.getElasticsearchService();
                final String targetIndex = (String) targetIndexObject;
                if (es.existsIndex(targetIndex)) {
                    Object lastUpdateTimestampObject = es.getMetaDataValue(targetIndex, "last_update_timestamp:::" + replicationIdObject);
                    if (lastUpdateTimestampObject != null) {
                        es.setMetaDataValue(targetIndex, "last_update_timestamp:::" + instanceId, lastUpdateTimestampObject);
                    }
                }
            } catch (Throwable ex) {
                // Any Throwable is logged and swallowed, so the remaining jobs and hits still
                // migrate.
                LOG.log(Level.SEVERE, "Failed to adjust the 'last_update_timestamp:::' meta data value of the target index '"
                        + targetIndexObject + "'.", ex);
            }
        }
    }

    /**
     * Appends one setting document for settingName when the job map has that key; a key that is
     * present with a null value still yields a document whose value is null. A null map or name
     * adds nothing.
     */
    private void addReplicationSetting(IndexToMigrate newIndex, String instanceId, Map<String, Object> replicationJobMap, String settingName, String settingType, List<IndexRequest> replicationInstanceRequests) {
        if (replicationJobMap != null && settingName != null) {
            if (replicationJobMap.containsKey(settingName)) {
                String settingId = createSettingId("replication", instanceId, settingName);
                Object settingValue = replicationJobMap.get(settingName);

                Map<String, Object> settingMap = createSettingMap(settingId, "replication", instanceId, "none", settingName, settingType, settingValue);

                replicationInstanceRequests.add(new IndexRequest(newIndex.getName())
                        .id(settingId)
                        .source(settingMap, XContentType.JSON));
            }
        }
    }

    /**
     * Joins the parts with underscores and no escaping, for example replication, noinstance and
     * replicatorThreadCount give replication_noinstance_replicatorThreadCount.
     */
    private String createSettingId(String moduleId, String instanceId, String settingName) {
        return moduleId + "_" + instanceId + "_" + settingName;
    }

    /**
     * Builds the seven-field setting document; every caller in this class passes none as
     * instanceType.
     */
    private Map<String, Object> createSettingMap(String id, String moduleId, String instanceId, String instanceType, String settingName, String valueType, Object value) {
        Map<String, Object> result = new HashMap<>();

        result.put("id", id);
        result.put("moduleId", moduleId);
        result.put("instanceId", instanceId);
        result.put("instanceType", instanceType);
        result.put("name", settingName);
        result.put("type", valueType);
        result.put("value", value);

        return result;
    }

}
