/*
 * Migrates configuration documents from model version 10 to 11 by renaming every backendconnection
 * data_source instance after its data source name and rewriting the settings that point to those
 * instances. Each hit runs through a chain of checks in migrateSearchHit. Replication, logservice
 * and JAAS JDBC identity provider settings have their data source reference replaced, data_source
 * settings get a new document ID and instanceId, and anything else is copied unchanged. New IDs
 * come from getNewUniqueInstanceIdGeneratedFromDataSourceName, which finds names in the old index
 * and records every old-to-new mapping in a cache shared by all hits. Once cached, an instance
 * keeps the same new ID, and new IDs are kept distinct from those already handed out.
 */
package de.solnotor.bpc.core.es.migration;

import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.utils.StringUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;

public class BpcConfigurationIndexMigrationFromModelVersion10To11 extends AllSearchHitsMigration {

    private static final Logger LOG = Logger.getLogger(BpcConfigurationIndexMigrationFromModelVersion10To11.class.getName());

    private static final boolean testRun = false;

    /**
     * Maps an old instanceId to its new unique ID for the lifetime of this migration object. The
     * first hit that touches an instance fixes its new ID, and later hits from any module reuse
     * it. The values also act as the set of taken IDs for getUniqueModuleInstanceId.
     */
    private final Map<String, String> convertedInstanceIDsCache = new HashMap<>();

    public BpcConfigurationIndexMigrationFromModelVersion10To11(ElasticsearchService es) {
        super(es, 11);
    }

    // Replaces the instance IDs of the backendconnection data_source instances by IDs generated from their
    // data source names and updates the settings of other modules referring to these data sources.
    // Documents whose ID doesn't match their "id" value are skipped.

    @Override
    public List<IndexRequest> migrateSearchHit(RestHighLevelClient esClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
        final Map<String, Object> sourceValues = hit.getSourceAsMap();

        // Returning null makes the caller add nothing for this hit, so the document does not reach
        // the new index.
        if (!hit.getId().equals(sourceValues.get("id"))) {
            LOG.warning("Skipping document with ID mismatch: " + hit.getId() + " != " + sourceValues.get("id"));
            return null;
        }

        // Update the value of the "rdmsDataSourceName" setting of the "replication" module.
        if ("replication".equals(sourceValues.get("moduleId")) && "rdmsDataSourceName".equals(sourceValues.get("name"))) {
            // The value holds a data source name. It is matched to that data source's
            // dataSourceName setting in the old index, and the new ID derived from that setting
            // replaces it. When the name is empty or unknown, already equals the new ID, or a
            // lookup throws, control falls through and the document is copied unchanged at the
            // end.
            try {
                final String oldDataSourceNameOfReplicationJob = (String) sourceValues.get("value");
                if (!StringUtil.isNullOrEmpty(oldDataSourceNameOfReplicationJob)) {
                    final SearchHit oldDataSourceNameSettingSearchHit = getOldDataSourceNameSetting(esClient, oldIndex, oldDataSourceNameOfReplicationJob);
                    if (oldDataSourceNameSettingSearchHit != null) {
                        final String newDataSourceInstanceId = getNewUniqueInstanceIdGeneratedFromDataSourceName(esClient, oldIndex, oldDataSourceNameSettingSearchHit.getSourceAsMap());
                        if (!oldDataSourceNameOfReplicationJob.equals(newDataSourceInstanceId)) {
                            final Map<String, Object> updatedSourceValues = new HashMap<>(sourceValues);
                            updatedSourceValues.put("value", newDataSourceInstanceId);
                            return Collections.singletonList(
                                new IndexRequest(newIndex.getName())
                                    .id(hit.getId())
                                    .source(updatedSourceValues, XContentType.JSON)
                            );
                        }
                    }
                }
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Failed to update the replication job instance setting named 'rdmsDataSourceName'.", ex);
            }
        }

        // Update the value of the "rdmsDataSourceName" setting in "rdms" property of the "logservice" module.
        if ("logservice".equals(sourceValues.get("moduleId")) && "rdms".equals(sourceValues.get("name"))) {
            try {
                final Object rdmsObject = sourceValues.get("value");
                // Only a map value with a non-empty string rdmsDataSourceName is rewritten. Both
                // the rdms map and the document map are copied before the change, so the hit's own
                // maps are left as they were.
                if (rdmsObject instanceof Map) {
                    final Map<String, Object> rdms = (Map<String, Object>) rdmsObject;
                    if (rdms.containsKey("rdmsDataSourceName")) {
                        final Object rdmsDataSourceNameObject = rdms.get("rdmsDataSourceName");
                        if (rdmsDataSourceNameObject instanceof String) {
                            final String oldDataSourceNameOfLogService = (String) rdmsDataSourceNameObject;
                            if (!StringUtil.isNullOrEmpty(oldDataSourceNameOfLogService)) {
                                final SearchHit oldDataSourceNameSettingSearchHit = getOldDataSourceNameSetting(esClient, oldIndex, oldDataSourceNameOfLogService);
                                if (oldDataSourceNameSettingSearchHit != null) {
                                    final String newDataSourceInstanceId = getNewUniqueInstanceIdGeneratedFromDataSourceName(esClient, oldIndex, oldDataSourceNameSettingSearchHit.getSourceAsMap());
                                    if (!oldDataSourceNameOfLogService.equals(newDataSourceInstanceId)) {
                                        final Map<String, Object> updatedRdms = new HashMap<>(rdms);
                                        updatedRdms.put("rdmsDataSourceName", newDataSourceInstanceId);
                                        final Map<String, Object> updatedSourceValues = new HashMap<>(sourceValues);
                                        updatedSourceValues.put("value", updatedRdms);
                                        return Collections.singletonList(
                                            new IndexRequest(newIndex.getName())
                                                .id(hit.getId())
                                                .source(updatedSourceValues, XContentType.JSON)
                                        );
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Failed to update the log service instance setting named 'rdms'.", ex);
            }
        }

        // Update the value of the "datasource" setting inside "identityProvider_configuration" setting that belongs
        // to JAAS JDBC identity provider of the "backendconnection" module.
        if ("backendconnection".equals(sourceValues.get("moduleId")) && "identity_provider".equals(sourceValues.get("instanceType"))
                && "identityProvider_configuration".equals(sourceValues.get("name"))) {
            // Same resolution as in the logservice case, applied to the datasource entry of the
            // identity provider configuration map; both maps are again copied before the new ID is
            // written.
            try {
                final Object idpConfigObject = sourceValues.get("value");
                if (idpConfigObject instanceof Map) {
                    final Map<String, Object> idpConfig = (Map<String, Object>) idpConfigObject;

                    if (idpConfig.containsKey("datasource")) {
                        final Object dataSourceNameObject = idpConfig.get("datasource");
                        if (dataSourceNameObject instanceof String) {
                            final String oldDataSourceName = (String) dataSourceNameObject;
                            if (!StringUtil.isNullOrEmpty(oldDataSourceName)) {
                                final SearchHit oldDataSourceNameSettingSearchHit = getOldDataSourceNameSetting(esClient, oldIndex, oldDataSourceName);
                                if (oldDataSourceNameSettingSearchHit != null) {
                                    final String newDataSourceInstanceId = getNewUniqueInstanceIdGeneratedFromDataSourceName(esClient, oldIndex, oldDataSourceNameSettingSearchHit.getSourceAsMap());
                                    if (!oldDataSourceName.equals(newDataSourceInstanceId)) {
                                        final Map<String, Object> updatedIdpConfig = new HashMap<>(idpConfig);
                                        updatedIdpConfig.put("datasource", newDataSourceInstanceId);
                                        final Map<String, Object> updatedSourceValues = new HashMap<>(sourceValues);
                                        updatedSourceValues.put("value", updatedIdpConfig);
                                        return Collections.singletonList(
                                            new IndexRequest(newIndex.getName())
                                                .id(hit.getId())
                                                .source(updatedSourceValues, XContentType.JSON)
                                        );
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Failed to update the JAAS JDBC identity provider setting named 'identityProvider_configuration'.", ex);
            }
        }

        // Convert the values and ID of settings belonging to "data_source" instance type of the "backendconnection" module.
        if ("backendconnection".equals(sourceValues.get("moduleId")) && "data_source".equals(sourceValues.get("instanceType"))) {
            final String settingName = (String) sourceValues.get("name");

            // The "dataSourceName" setting of the data_source is not taken over into the new index.
            if ("dataSourceName".equals(settingName)) {
                // The name is carried by the new instance ID, so this setting is not written to
                // the new index. It stays in the old index, where the lookups in this class still
                // find it.
                return null;
            }

            try {
                // The new ID is keyed by this setting's old instanceId, so all settings of one
                // data source land under one new instance. Example: settings of an instance named
                // 'Orders DB' get instanceId 'orders-db' and IDs such as
                // 'backendconnection_orders-db_configuration'.
                final String newUniqueInstanceIdGeneratedFromDataSourceName = getNewUniqueInstanceIdGeneratedFromDataSourceName(esClient, oldIndex, sourceValues);
                final String newId = createSettingId("backendconnection", newUniqueInstanceIdGeneratedFromDataSourceName, settingName);
                final Map<String, Object> updatedSourceValues = new HashMap<>(sourceValues);
                updatedSourceValues.put("id", newId);
                updatedSourceValues.put("instanceId", newUniqueInstanceIdGeneratedFromDataSourceName);

                // Special case: remove the "dataSourceName" property from the value of the "configuration" setting.
                if ("configuration".equals(settingName)) {
                    // The HashMap copy above is shallow, so the configuration map read here is the
                    // same object that sourceValues holds.
                    final Object dataSourceConfigurationObject = updatedSourceValues.get("value");
                    if (dataSourceConfigurationObject instanceof Map) {
                        final Map<String, Object> dataSourceConfiguration =  (Map<String, Object>) dataSourceConfigurationObject;
                        if (dataSourceConfiguration.containsKey("dataSourceName")) {
                            dataSourceConfiguration.remove("dataSourceName");
                            updatedSourceValues.put("value", dataSourceConfiguration);
                        }
                    }
                }

                return Collections.singletonList(
                    new IndexRequest(newIndex.getName())
                        .id(newId)
                        .source(updatedSourceValues, XContentType.JSON)
                );
            } catch (Exception ex) {
                // After a failure the document falls through to the final copy and keeps its old
                // ID and instanceId.
                LOG.log(Level.SEVERE, "Failed to convert a data_source related backend connection setting.", ex);
            }
        }

        // Create a copy of the original document for the new index.
        return Collections.singletonList(
            new IndexRequest(newIndex.getName())
                .id(hit.getId())
                .source(sourceValues, XContentType.JSON)
        );
    }

    /**
     * Pages through all dataSourceName settings of backendconnection data_source instances in the
     * old index, using from offsets and the default page size. It returns the first hit whose
     * value equals the given name exactly. The result is null for an empty name, or once a page
     * comes back empty without a match. Example: with pages of 10 hits, the second request uses
     * from=10.
     */
    private SearchHit getOldDataSourceNameSetting(RestHighLevelClient esClient, final IndexToMigrate oldIndex, final String dataSourceName) throws IOException {
        if (!StringUtil.isNullOrEmpty(dataSourceName)) {
            int from = 0;
            SearchHit[] hits;
            do {
                final SearchRequest request = new SearchRequest()
                    .indices(oldIndex.getName())
                    .source(
                        new SearchSourceBuilder()
                            .query(
                                QueryBuilders
                                    .boolQuery()
                                    .must(QueryBuilders.termQuery("moduleId", "backendconnection"))
                                    .must(QueryBuilders.termQuery("instanceType", "data_source"))
                                    .must(QueryBuilders.termQuery("name", "dataSourceName"))
                            )
                            .from(from)
                    );
                final SearchResponse response = esClient.search(request, RequestOptions.DEFAULT);
                hits = response.getHits().getHits();
                if (hits != null && hits.length > 0) {
                    for (final SearchHit hit : hits) {
                        final Map<String, Object> sourceAsMap = hit.getSourceAsMap();
                        final String dataSourceNameFromHit = (String) sourceAsMap.get("value");
                        if (dataSourceName.equals(dataSourceNameFromHit)) {
                            return hit;
                        }
                    }
                    from += hits.length;
                }
            } while (hits != null && hits.length > 0);
        }

        return null;
    }

    /**
     * Returns the cached ID for the hit's instanceId, or derives a new one. The name is read from
     * the hit itself when it is the dataSourceName setting, as with the hits passed in from
     * getOldDataSourceNameSetting. Otherwise it is looked up in the old index by setting ID. The
     * name is then converted, made unique against IDs already handed out, and cached before it is
     * returned.
     */
    private String getNewUniqueInstanceIdGeneratedFromDataSourceName(RestHighLevelClient esClient, final IndexToMigrate oldIndex, final Map<String, Object> sourceValues) throws ElasticsearchRelatedException {
        final String instanceId = (String) sourceValues.get("instanceId");
        if (convertedInstanceIDsCache.containsKey(instanceId)) {
            return convertedInstanceIDsCache.get(instanceId);
        } else {
            String dataSourceName;
            if ("dataSourceName".equals(sourceValues.get("name"))) {
                dataSourceName = (String) sourceValues.get("value");
            } else {
                dataSourceName = queryDataSourceNameFromOldIndexForInstanceId(esClient, oldIndex, instanceId);
            }

            final String dataSourceNameConvertedToInstanceId = convertToValidModuleInstanceId(dataSourceName);
            final String uniqueInstanceId = getUniqueModuleInstanceId(dataSourceNameConvertedToInstanceId, 0);
            convertedInstanceIDsCache.put(instanceId, uniqueInstanceId);

            return uniqueInstanceId;
        }
    }

    /**
     * Fetches the document whose id is backendconnection_<instanceId>_dataSourceName and returns
     * its value. The result is null when no document matches. I/O and Elasticsearch errors are
     * rethrown wrapped.
     */
    private String queryDataSourceNameFromOldIndexForInstanceId(RestHighLevelClient esClient, final IndexToMigrate oldIndex, final String instanceId) throws ElasticsearchRelatedException {
        final String oldDataSourceNameSettingId = createSettingId("backendconnection", instanceId, "dataSourceName");
        try {
            final SearchRequest request = new SearchRequest()
                .indices(oldIndex.getName())
                .source(
                    new SearchSourceBuilder()
                        .query(
                            QueryBuilders
                                .termQuery("id", oldDataSourceNameSettingId)
                        )
                );
            final SearchResponse response = esClient.search(request, RequestOptions.DEFAULT);
            final SearchHit[] hits = response.getHits().getHits();
            return hits == null || hits.length == 0 ? null : (String) hits[0].getSourceAsMap().get("value");
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    /**
     * Tries the base ID, then base-1, base-2 and so on, recursing until the candidate is not among
     * the cached values. Example: with 'orders-db' and 'orders-db-1' taken, a call with counter 0
     * returns 'orders-db-2'.
     */
    private String getUniqueModuleInstanceId(String dataSourceNameConvertedToInstanceId, int counter) {
        final String uniqueInstanceId = counter == 0 ? dataSourceNameConvertedToInstanceId : dataSourceNameConvertedToInstanceId + "-" + counter;
        if (convertedInstanceIDsCache.containsValue(uniqueInstanceId)) {
            counter++;
            return getUniqueModuleInstanceId(dataSourceNameConvertedToInstanceId, counter);
        }
        return uniqueInstanceId;
    }

    /**
     * Converts the data source name into a module instance ID that only contains
     * the following characters:
     * <ul>
     * <li>allowed: lowercase letters a-z, digits (0-9), hyphen (-), underscore (_)</li>
     * </ul>
     *
     * All letters are converted to lowercase. Whitespace is replaced by hyphen (-).
     * All other chars are replaced by underscore (_).
     *
     * <ul>
     * <li>!not allowed: hyphen and underscore at the end</li>
     * </ul>
     *
     * @param dataSourceName
     * @return
     */
    public static String convertToValidModuleInstanceId(String dataSourceName) {
        // Null and empty names are returned as they are.
        if (StringUtil.isNullOrEmpty(dataSourceName)) {
            return dataSourceName;
        }

        // Example: ' My Data Source! ' is trimmed and lowercased, becomes 'my-data-source!', then
        // 'my-data-source_', and loses the trailing underscore to give 'my-data-source'.
        String result = dataSourceName;
        // Trim leading and trailing spaces and convert to lowercase.
        result = result.trim().toLowerCase();

        // Replace space with hyphen
        result = result.replaceAll("\\s+", "-");

        // Replace any other character which is not allowed with an underscore.
        result = result.replaceAll("[^a-z0-9_\\-]", "_");

        // Remove duplicates
        result = result.replaceAll("(_)\\1+", "$1");
        // Each pattern only collapses runs of one character, so a mixed run such as '_-' survives
        // here. Example: 'a - b' turned into 'a---b' above and is now 'a-b'.
        result = result.replaceAll("(-)\\1+", "$1");

        // Make sure name is not ending with underscore or hyphen
        result = result.replaceAll("[_\\-]+$", "");
        // Mixed hyphen/underscore pairs become a single underscore
        result = result.replaceAll("-_", "_");
        // Example: 'a.-b' became 'a_-b' above and ends as 'a_b'. Trailing separators were removed
        // before this step.
        result = result.replaceAll("_-", "_");

        return result;
    }

    private String createSettingId(String moduleId, String instanceId, String settingName) {
        // Example: ('backendconnection', 'orders-db', 'configuration') gives
        // 'backendconnection_orders-db_configuration', the same format the old-index lookup by
        // setting ID builds.
        return moduleId + '_' + instanceId + '_' + settingName;
    }
}
