/*
 * Migrates configuration documents to model version 7. Three kinds of hit are handled by
 * migrateSearchHit. The replicator thread count setting moves from the core module into the
 * replication module. The single replicationRdmsEs document is split into one replication instance
 * per job, with addReplicationSetting adding one setting document per job field. For each job,
 * addAdjustedLastUpdateTimestampToTargetIndex also writes the job's target index metadata directly
 * through the inherited OpenSearchService, outside the returned requests. All other documents are
 * copied unchanged under their hit id.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.search.SearchHit;

class BpcConfigurationIndexMigrationFromModelVersion6To7 extends AllSearchHitsMigration {

    private static final Logger LOGGER = LogManager.getLogger(BpcConfigurationIndexMigrationFromModelVersion6To7.class);

    public BpcConfigurationIndexMigrationFromModelVersion6To7(OpenSearchService oss) {
        super(oss, 7);
    }

    @Override
    public List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
        final Map<String, Object> sourceValues = hit.getSourceAsMap();

        // When the hit id and the id field in the source differ, the document is skipped: the
        // mismatch is logged and null is returned rather than a list of requests.
        if (!hit.getId().equals(sourceValues.get("id"))) {
            LOGGER.warn("Skipping document with ID mismatch: {} != {}", hit.getId(), sourceValues.get("id"));
            return null;
        }

        // The id, moduleId and instanceId fields are rewritten in the source itself, and the
        // document is stored under the newly built id, so the old core id does not reach the new
        // index.
        if ("_core_noinstance_replicatorThreadCount".equals(hit.getId())) {
            final String newId = createV1SettingId("replication", "noinstance", "replicatorThreadCount");

            sourceValues.put("id", newId);
            sourceValues.put("moduleId", "replication");
            sourceValues.put("instanceId", "noinstance");

            return Collections.singletonList(new IndexRequest(newIndex.getName())
                    .id(newId)
                    .source(sourceValues, XContentType.JSON));
        } else if ("_core_noinstance_replicationRdmsEs".equals(hit.getId())) {
            // The combined document is not written to the new index; only the per-job setting
            // documents replace it. If its value is not a map, the list stays empty and nothing
            // takes its place.
            List<IndexRequest> replicationInstanceRequests = new ArrayList<>();

            final Object replicationRdmsEsObject = sourceValues.get("value");
            if (replicationRdmsEsObject instanceof Map) {
                final Map<String, Object> replicationRdmsEsMap = (Map<String, Object>) replicationRdmsEsObject;

                final List<Map<String, Object>> replicationJobs = (List<Map<String, Object>>) replicationRdmsEsMap.get("replicationJobs");

                // Each job becomes its own replication instance whose id is the current time in
                // milliseconds.
                for (Map<String, Object> replicationJob : replicationJobs) {
                    try {
                        // The 50 ms pause keeps two jobs from reading the same millisecond. With
                        // the same instance id, their setting ids would collide and one job would
                        // overwrite the other. An interrupted sleep is only logged, and the job is
                        // still migrated.
                        Thread.sleep(50);
                    } catch (InterruptedException ex) {
                        LOGGER.warn("Sleep has been interrupted", ex);
                    }
                    // Create new instance id
                    final String instanceId = String.valueOf(System.currentTimeMillis());

                    // The job's replicationId becomes the module_name text setting of the new
                    // instance. A job without a replicationId gets no module_name document.
                    final Object replicationIdObject = replicationJob.get("replicationId");
                    if (replicationIdObject != null) {
                        final String moduleNameSettingId = createV1SettingId("replication", instanceId, "module_name");
                        final Map<String, Object> moduleNameSettingMap = createV1SettingMap(moduleNameSettingId, "replication", instanceId,
                                "none", "module_name", "text", String.valueOf(replicationIdObject));
                        replicationInstanceRequests.add(new IndexRequest(newIndex.getName())
                                .id(moduleNameSettingId)
                                .source(moduleNameSettingMap, XContentType.JSON));
                    }

                    // Each call copies one job field into its own setting with the given value
                    // type. A field missing from the job produces no document, while a field that
                    // is present with a null value is still written.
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
                    // Like targetIndexDynamicTemplates, join keeps its structured value and is
                    // typed json rather than text.
                    addReplicationSetting(newIndex, instanceId, replicationJob, "join", "json", replicationInstanceRequests);

                    // Adjust the 'last_update_timestamp:::' meta data values from the target index to the new replication instance
                    addAdjustedLastUpdateTimestampToTargetIndex(replicationJob.get("targetIndex"), replicationJob.get("replicationId"), instanceId);
                }
            }

            // A job yields at most 33 requests: module_name plus 32 field settings. An empty job
            // list yields an empty list.
            return replicationInstanceRequests;
        } else {
            return Collections.singletonList(new IndexRequest(newIndex.getName())
                    .id(hit.getId())
                    .source(sourceValues, XContentType.JSON));
        }
    }

    /**
     * Copies the target index metadata value stored under the key suffixed with the old
     * replicationId to the key suffixed with the new instance id. For example,
     * last_update_timestamp:::orders is copied to last_update_timestamp:::<instanceId>, and the
     * old key is left in place. Nothing happens unless both arguments are strings, the index
     * exists and the old key has a non-null value.
     */
    private void addAdjustedLastUpdateTimestampToTargetIndex(Object targetIndexObject, Object replicationIdObject, String instanceId) {
        if (targetIndexObject instanceof String && replicationIdObject instanceof String) {
            try {
                final OpenSearchService oss = getOpenSearchService();
                final String targetIndex = (String) targetIndexObject;
                if (oss.existsIndex(targetIndex)) {
                    final Object lastUpdateTimestampObject = oss.getMetaDataValue(targetIndex, "last_update_timestamp:::" + replicationIdObject);

                    if (lastUpdateTimestampObject != null) {
                        oss.setMetaDataValue(targetIndex, "last_update_timestamp:::" + instanceId, lastUpdateTimestampObject);
                    }
                }
            } catch (Throwable ex) {
                // Any Throwable is caught and logged, so a metadata failure for one job does not
                // stop the loop over the remaining jobs.
                LOGGER.error("Failed to adjust the 'last_update_timestamp:::' meta data value of the target index '" + targetIndexObject + "'.", ex);
            }
        }
    }

    /**
     * Adds a request for one job field under module replication with instance type none, using the
     * inherited id and map helpers. A null job map, a null setting name or a key absent from the
     * job adds nothing.
     */
    private void addReplicationSetting(IndexToMigrate newIndex, String instanceId, Map<String, Object> replicationJobMap, String settingName,
            String settingType, List<IndexRequest> replicationInstanceRequests) {
        if (replicationJobMap != null && settingName != null && replicationJobMap.containsKey(settingName)) {
            final String settingId = createV1SettingId("replication", instanceId, settingName);
            final Object settingValue = replicationJobMap.get(settingName);
            final Map<String, Object> settingMap = createV1SettingMap(settingId, "replication", instanceId, "none", settingName, settingType, settingValue);
            replicationInstanceRequests.add(new IndexRequest(newIndex.getName())
                    .id(settingId)
                    .source(settingMap, XContentType.JSON));
        }
    }
}
