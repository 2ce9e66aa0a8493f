/*
 * Carries configuration documents into the model version 30 index and renames the four
 * file-storage settings of the backendconnection module to their Aws-prefixed names. Only
 * documents whose moduleId and instanceType match the constants are considered. For those, the
 * setting name selects one of four renames, and renameSetting rebuilds each one under an id
 * derived from module, instance and the new name. Renaming the endpoint URL setting also creates a
 * fileStorageType setting of type list with value s3 for the same instance. Other documents are
 * copied under their hit id unchanged, and documents whose id field differs from the hit id are
 * skipped with a warning.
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

/**
 * A migration for the elasticIndex that stores the configuration specific to the BPC instance data.
 * <p>
 * This specific migration
 * <p>
 * - renames backendconnection file storage endpoint url setting
 * - creates new backendconnection 'fileStorageType' setting with value 's3'
 * - renames backendconnection file storage region setting
 * - renames backendconnection file storage credentials key setting
 * - renames backendconnection file storage credentials secret setting
 */
public class BpcConfigurationIndexMigrationFromModelVersion29To30 extends AllSearchHitsMigration {

    private static final Logger LOGGER = LogManager.getLogger(BpcConfigurationIndexMigrationFromModelVersion29To30.class);

    /**
     * These old names are matched against the document's name field. Each maps to the
     * SETTING_NAME_AWS_ constant in the same position below.
     */
    private static final String SETTING_NAME_ENDPOINT = "fileStorageEndpointUrl";
    private static final String SETTING_NAME_REGION = "fileStorageCloudRegion";
    private static final String SETTING_NAME_ACCESS_KEY = "fileStorageCredentialsKey";
    private static final String SETTING_NAME_SECRET_KEY = "fileStorageCredentialsSecret";

    private static final String SETTING_NAME_AWS_ENDPOINT = "fileStorageAwsEndpointUrl";
    private static final String SETTING_NAME_AWS_REGION = "fileStorageAwsCloudRegion";
    private static final String SETTING_NAME_AWS_ACCESS_KEY = "fileStorageAwsCredentialsKey";
    private static final String SETTING_NAME_AWS_SECRET_KEY = "fileStorageAwsCredentialsSecret";

    /**
     * This setting is created only when the endpoint URL document is migrated, so an instance
     * without an endpoint URL document gets no storage type.
     */
    private static final String SETTING_NAME_STORAGE_TYPE = "fileStorageType";

    /**
     * Both values must match. The instanceId is not checked; it is carried into the new ids and
     * documents.
     */
    private static final String MODULE_ID = "backendconnection";
    private static final String INSTANCE_TYPE = "file_storage";

    public BpcConfigurationIndexMigrationFromModelVersion29To30(OpenSearchService oss) {
        super(oss, 30);
    }

    @Override
    List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
        Map<String, Object> sourceValues = hit.getSourceAsMap();

        // For a mismatched or missing id field, a warning is logged and null is returned instead
        // of a list.
        if (!hit.getId().equals(sourceValues.get("id"))) {
            LOGGER.warn("Skipping document with ID mismatch: {} != {}", hit.getId(), sourceValues.get("id"));
            return null;
        }

        var settingName = (String) sourceValues.get("name");
        var moduleId = (String) sourceValues.get("moduleId");
        var instanceType = (String) sourceValues.get("instanceType");
        var instanceId = (String) sourceValues.get("instanceId");

        // A renamed setting is emitted only under its new id. No request carries the hit's own id,
        // so the old name does not reach the new index through this method.
        if (MODULE_ID.equals(moduleId) && INSTANCE_TYPE.equals(instanceType)) {

            if (SETTING_NAME_ENDPOINT.equals(settingName)) {
                var renamedEndpointUrlSetting = renameSetting(newIndex, sourceValues, SETTING_NAME_AWS_ENDPOINT, moduleId, instanceId, instanceType);
                var newStorageTypeSetting = createS3TypeSetting(newIndex, moduleId, instanceId, instanceType);

                // The helpers return singleton lists, which cannot be added to, so their contents
                // are merged into a new ArrayList: the renamed setting first, then the storage
                // type.
                var newSettings = new ArrayList<>(renamedEndpointUrlSetting);
                newSettings.addAll(newStorageTypeSetting);
                return newSettings;
            }

            if (SETTING_NAME_REGION.equals(settingName)) {
                return renameSetting(newIndex, sourceValues, SETTING_NAME_AWS_REGION, moduleId, instanceId, instanceType);
            }

            if (SETTING_NAME_ACCESS_KEY.equals(settingName)) {
                return renameSetting(newIndex, sourceValues, SETTING_NAME_AWS_ACCESS_KEY, moduleId, instanceId, instanceType);
            }

            if (SETTING_NAME_SECRET_KEY.equals(settingName)) {
                return renameSetting(newIndex, sourceValues, SETTING_NAME_AWS_SECRET_KEY, moduleId, instanceId, instanceType);
            }
        }

        // Documents outside the file-storage instances, and file-storage documents with other
        // names, keep their id and source.
        return Collections.singletonList(new IndexRequest(newIndex.getName())
                .id(hit.getId())
                .source(sourceValues, XContentType.JSON));
    }

    /**
     * The new setting takes the same module, instance and instance type as the endpoint document
     * that triggered it, so it sits alongside the renamed settings.
     */
    private List<IndexRequest> createS3TypeSetting(IndexToMigrate newIndex, String moduleId, String instanceId, String instanceType) {

        String newSettingId = createV1SettingId(moduleId, instanceId, SETTING_NAME_STORAGE_TYPE);
        Map<String, Object> newSettingMap = createV1SettingMap(newSettingId, moduleId, instanceId, instanceType,
                SETTING_NAME_STORAGE_TYPE, "list", "s3");

        return Collections.singletonList(new IndexRequest(newIndex.getName())
                .id(newSettingId)
                .source(newSettingMap, XContentType.JSON));
    }

    private List<IndexRequest> renameSetting(IndexToMigrate newIndex, Map<String, Object> sourceValues,
                                             String newSettingName, String moduleId, String instanceId, String instanceType) {
        // The type is kept from the old document and the value is read as a String, so the renamed
        // setting holds the same type and text under the new name and id.
        var type = (String) sourceValues.get("type");
        var value = (String) sourceValues.get("value");

        String newSettingId = createV1SettingId(moduleId, instanceId, newSettingName);
        Map<String, Object> newSettingMap = createV1SettingMap(newSettingId, moduleId, instanceId, instanceType,
                newSettingName, type, value);

        return Collections.singletonList(new IndexRequest(newIndex.getName())
                .id(newSettingId)
                .source(newSettingMap, XContentType.JSON));
    }

}
