package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.StringUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * Migrates the BPC Configuration Index from model version 31 to 32.
 * These are the needed changes:
 * <ul>
 *     <li>merge inubit_ reference endpoint setting to 'httpProxy_referenceEndpoint'</li>
 * </ul>
 */
public class BpcConfigurationIndexMigrationFromModelVersion31To32 extends AllSearchHitsMigration {

    //region Constants

    private static final Logger LOGGER = LogManager.getLogger(BpcConfigurationIndexMigrationFromModelVersion31To32.class);

    /**
     * Only settings of this module are merged or dropped. The sibling lookups also build their ids
     * with it.
     */
    private static final String MODULE_ID = "monitor";

    private static final String SETTING_NAME_INUBIT_REFERENCE_ENDPOINT = "inubit_referenceEndpoint";
    private static final String SETTING_NAME_HTTP_PROXY_REFERENCE_ENDPOINT = "httpProxy_referenceEndpoint";
    private static final String SETTING_NAME_INUBIT_PROXY_ID = "inubit_proxyId";
    private static final String SETTING_NAME_INUBIT_BASE_URL = "inubit_baseUrl";
    private static final String SETTING_NAME_INUBIT_DB_TABLE_PREFIX = "inubit_dbTablePrefix";

    //endregion

    //region Constructor

    public BpcConfigurationIndexMigrationFromModelVersion31To32(OpenSearchService oss) {
        super(oss, 32);
    }

    //endregion

    //region Migration

    @Override
    List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
        // The id stored in the source must equal the hit id. Otherwise the document is logged and
        // null is returned instead of any index request.
        Map<String, Object> sourceValues = hit.getSourceAsMap();
        if (!hit.getId().equals(sourceValues.get("id"))) {
            // skip document, where id mismatches the id inside the document
            LOGGER.warn("Skipping document with ID mismatch: {} != {}", hit.getId(), sourceValues.get("id"));
            return null;
        }

        String moduleId = (String) sourceValues.get("moduleId");
        if (MODULE_ID.equals(moduleId)) {
            String settingName = (String) sourceValues.get("name");
            String instanceId = (String) sourceValues.get("instanceId");
            String instanceType = (String) sourceValues.get("instanceType");
            Object value = sourceValues.get("value");

            // Only a String proxy id starts the merge. A proxy id of another type falls through
            // and is copied unchanged. An empty proxy id yields no requests, so neither it nor a
            // merged setting reaches the new index.
            if (SETTING_NAME_INUBIT_PROXY_ID.equals(settingName) && value instanceof String proxyIdStr) {
                if (StringUtil.isNullOrEmpty(proxyIdStr))
                    return Collections.emptyList();
                else
                    return createMergedEndpointReferenceSetting(osClient, oldIndex, newIndex, moduleId, instanceId, instanceType, proxyIdStr);

            } else if (SETTING_NAME_INUBIT_DB_TABLE_PREFIX.equals(settingName)
                    || SETTING_NAME_INUBIT_REFERENCE_ENDPOINT.equals(settingName)
                    || SETTING_NAME_INUBIT_BASE_URL.equals(settingName)
            ) {
                // those settings shouldn't be migrated
                return Collections.emptyList();
            }
        }

        // nothing special to migrate here
        return Collections.singletonList(new IndexRequest(newIndex.getName())
                .id(hit.getId())
                .source(sourceValues, XContentType.JSON));
    }

    private List<IndexRequest> createMergedEndpointReferenceSetting(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, String moduleId, String instanceId, String instanceType, @NotNull String proxyId) {
        // The three sibling settings are read from the old index rather than from the hit stream.
        // This makes the merge independent of the order in which hits arrive. Any of them may be
        // null when absent. A failed read throws and stops the migration.
        String baseUrl = queryMonitorSettingValueFromIndex(osClient, oldIndex.getName(), instanceId, SETTING_NAME_INUBIT_BASE_URL);
        String endpoint = queryMonitorSettingValueFromIndex(osClient, oldIndex.getName(), instanceId, SETTING_NAME_INUBIT_REFERENCE_ENDPOINT);
        String dbTablePrefix = queryMonitorSettingValueFromIndex(osClient, oldIndex.getName(), instanceId, SETTING_NAME_INUBIT_DB_TABLE_PREFIX);

        String fullEndpoint = StringUtil.glue(baseUrl, endpoint, '/');
        String fullSpecifier;
        // proxyId/full/endpoint
        if (StringUtil.isNullOrEmpty(fullEndpoint))
            fullSpecifier = proxyId + "/";
        else
            fullSpecifier = StringUtil.glue(proxyId, fullEndpoint, '/');

        // create new value
        String proxyReferenceEndpointValue = StringUtil.glue("bpc://backendconnection", fullSpecifier, '/');
        // The prefix is appended as a query parameter only when non-empty, and it is appended as
        // is.
        if (!StringUtil.isNullOrEmpty(dbTablePrefix))
            proxyReferenceEndpointValue += "?prefix=" + dbTablePrefix;

        // The id depends only on module, instance and the new name, so each instance gets at most
        // one merged setting.
        String newSettingId = createV1SettingId(moduleId, instanceId, SETTING_NAME_HTTP_PROXY_REFERENCE_ENDPOINT);
        Map<String, Object> newSettingMap = createV1SettingMap(newSettingId, moduleId, instanceId, instanceType, SETTING_NAME_HTTP_PROXY_REFERENCE_ENDPOINT, "text", proxyReferenceEndpointValue);

        return Collections.singletonList(new IndexRequest(newIndex.getName())
                .id(newSettingId)
                .source(newSettingMap, XContentType.JSON));
    }

    /**
     * Looks up one monitor setting of the given instance by exact id and uses only the first hit.
     * Returns null when nothing is found. Throws on any search error and when the value is not a
     * String, because the cast sits inside the try.
     */
    private String queryMonitorSettingValueFromIndex(RestHighLevelClient osClient, String indexName, String instanceId, String settingName) {
        try {
            String identityProviderSettingId = createV1SettingId(MODULE_ID, instanceId, settingName);
            SearchRequest request = new SearchRequest()
                    .indices(indexName)
                    .source(new SearchSourceBuilder()
                            .query(QueryBuilders.termQuery("id", identityProviderSettingId))
                    );
            SearchResponse response = osClient.search(request, RequestOptions.DEFAULT);
            SearchHit[] hits = response.getHits().getHits();
            if (hits == null || hits.length == 0)
                return null;
            return (String) hits[0].getSourceAsMap().get("value");
        } catch (Exception ex) {
            throw new IllegalStateException("Failed to read setting " + settingName + " of instance " + instanceId, ex);
        }
    }

    //endregion
}
