/*
 * Migrates an uploaded modules configuration map to this installation's configuration model
 * version by passing it through a temporary Elasticsearch index. When the upload's version is
 * older, the migrator creates a temporary index from the upload's saved settings and mappings and
 * bulk-writes every module and instance setting into it. It stamps that index with the upload's
 * version and runs BpcIndicesMigrator against the temporary alias. It then reads the settings back
 * and replaces modules, modelVersion and fromIndex in the map, keeping the previous values under
 * PreMigration keys. Temporary indices are deleted in a finally block, whether or not migration
 * succeeded. The same map is modified in place and returned.
 */
package de.solnotor.bpc.core.es.migration;

import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.deployment.resource.DeploymentEndpoint;
import de.solnotor.bpc.core.es.BpcIndexInfo;
import de.solnotor.bpc.core.es.ModuleManagerImpl;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.resource.response.SettingsBasedConfigImpl;
import de.solnotor.bpc.core.utils.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentType;

public class GlobalConfigMigrator {

  private static final Logger LOG = Logger.getLogger(GlobalConfigMigrator.class.getName());

  private final ModuleManager moduleManager;
  private final ElasticsearchService es;

  public GlobalConfigMigrator(ModuleManager moduleManager, ElasticsearchService es) {
    this.moduleManager = moduleManager;
    this.es = es;
  }

  public Map<String, Object> migrate(Map<String, Object> modulesConfig)
    throws ServiceNotFoundException, IOException, ElasticsearchRelatedException, IndexMigrationException
  {
    LOG.info("migrate modulesConfig=...");

    int modelVersionOfModulesConfigToMigrate = DeploymentEndpoint.getModelVersion(modulesConfig);

    int modelVersionOfThisBpc = moduleManager.getModelVersionOfBpcConfigurationIndex();

    // An upload version of -1 is skipped, as is one equal to or above the local version; in those
    // cases the map is returned unchanged.
    if (modelVersionOfModulesConfigToMigrate != -1 && modelVersionOfModulesConfigToMigrate < modelVersionOfThisBpc) {
      // The millisecond timestamp keeps concurrent uploads apart, and the whole string later
      // serves as the prefix for cleanup.
      String tmpBpcConfigurationIndexAlias =  "tmp_" + System.currentTimeMillis() + "_bpc-configuration";

      try {
        // For migrate on upload we write all settings from the upload to a temporary index,
        // migrate that index to the current required model version and then read the settings
        // again to map them back in the upload.

        Map<String, Object> metadata = (Map<String, Object>) modulesConfig.get("metadata");
        // metadata, fromIndex and its settings must be present, or the casts and the remove calls
        // below fail with a NullPointerException.
        Map<String, Object> fromIndex = (Map<String, Object>) metadata.get("fromIndex");
        Map<String, Object> fromIndexSettings = (Map<String, Object>) fromIndex.get("settings");
        Map<String, Object> fromIndexMappings = (Map<String, Object>) fromIndex.get("mappings");

        // Drops values that Elasticsearch assigns to an index itself, so the copied settings can
        // create a new index. These removals change the upload's own map, which later becomes
        // fromIndexPreMigration.
        fromIndexSettings.remove("creation_date");
        fromIndexSettings.remove("provided_name");
        fromIndexSettings.remove("uuid");
        fromIndexSettings.remove("version");

        // Create temporary index
        String tmpBpcConfigurationIndexName = es.createIndex(
          tmpBpcConfigurationIndexAlias,
          fromIndexSettings,
          fromIndexMappings
        );

        // then write all settings mapped from the uplaod to the new index
        List<Map<String, Object>> allModuleAndModuleInstanceSettings = getAllModuleAndModuleInstanceSettings(modulesConfig);
        // The map list is flattened first, so settings from modules and instances go into the same
        // index.
        writeSettingsToIndex(es, tmpBpcConfigurationIndexName, allModuleAndModuleInstanceSettings);
        // Makes the written documents visible to searches before the migration steps read them.
        es.refreshIndices(tmpBpcConfigurationIndexName);

        // change the model version of the temporary index
        // this index is from the model version of the upload
        es.setModelVersion(tmpBpcConfigurationIndexName, modelVersionOfModulesConfigToMigrate);

        // migrate the tmp_<timestamp>_bpc-configuration index (migrateBpcConfigurationIndex expects an alias)
        // but we are using an alias with a different name (tmp_<timestamp>_bpc-configuration to avoid to migrate
        // the real index)
        BpcIndicesMigrator indicesMigrator = new BpcIndicesMigrator(es);
        // The migrator resolves the alias, so only the temporary index is migrated and the live
        // configuration alias is left alone.
        String migratedTmpBpcConfigurationIndexName = indicesMigrator.migrateBpcConfigurationIndex(tmpBpcConfigurationIndexAlias);

        // read all settings from the new index and write the config as before into the upload
        BpcIndexInfo migratedTmpBpcConfigurationIndexInfo = es.getBpcIndexInfoUsingIndexName(migratedTmpBpcConfigurationIndexName);
        // Settings are read from the migrated index name, which can differ from the one created
        // above.
        List<Setting> allSettings = ModuleManagerImpl.readAllSettingsFromBpcConfigurationIndex(es, migratedTmpBpcConfigurationIndexName);
        // Builds the config object with this installation's version, which becomes the new
        // metadata modelVersion.
        SettingsBasedConfigImpl migratedConfig = new SettingsBasedConfigImpl(moduleManager, migratedTmpBpcConfigurationIndexInfo, modelVersionOfThisBpc, allSettings);
        // A JSON round-trip turns the config object into the same plain-map shape as the upload.
        Map<String, Object> migratedConfigAsMap = JsonUtil.getInstance().jsonStringAsMap(JsonUtil.getInstance().convertPojoToJsonString(migratedConfig));
        Map<String, Object> migratedConfigMetadata = (Map<String, Object>) migratedConfigAsMap.get("metadata");

        // and use the migrated settings
        metadata.put("modelVersionPreMigration", metadata.get("modelVersion"));
        metadata.put("fromIndexPreMigration", metadata.get("fromIndex"));
        modulesConfig.put("modulesPreMigration", modulesConfig.get("modules"));

        metadata.put("modelVersion", migratedConfigMetadata.get("modelVersion"));
        metadata.put("fromIndex", migratedConfigMetadata.get("fromIndex"));
        modulesConfig.put("modules", migratedConfigAsMap.get("modules"));

      } finally {

        try {
          // delete all temporary tmp_* indices
          for (String tmpIndexName : es.getAllIndexNamesWithPrefix(tmpBpcConfigurationIndexAlias)) {
            // Each deletion failure is only logged, so one failing index does not stop the rest
            // from being removed.
            try {
              es.deleteIndex(tmpIndexName);
            } catch (Throwable t) {
              LOG.log(Level.SEVERE, "Failed to delete the temporary tmp-bpc-configuration index: " + tmpIndexName, t);
            }
          }
        } catch (Throwable t) {
          // Cleanup errors are never rethrown, so they cannot replace the migration's own
          // exception or result.
          LOG.log(Level.SEVERE, "Failed to delete the temporary tmp-bpc-configuration indies.", t);
        }
      }
    }

    return modulesConfig;
  }

  /**
   * Collects settings maps from each module, followed by those of its instances, in list order. A
   * null config, module list, instance list or settings list is skipped and adds nothing.
   */
  private List<Map<String, Object>> getAllModuleAndModuleInstanceSettings(Map<String, Object> modulesConfig) {
    LOG.info("getAllModuleAndModuleInstanceSettings modulesConfig=...");

    List<Map<String, Object>> result = new ArrayList<>();
    if (modulesConfig != null ) {
      List<Map<String, Object>> modules = (List<Map<String, Object>>) modulesConfig.get("modules");
      if (modules != null) {
        for (Map<String, Object> module : modules) {
          List<Map<String, Object>> moduleSettings = (List<Map<String, Object>>) module.get("settings");
          if (moduleSettings != null) {
            for (Map<String, Object> moduleSetting : moduleSettings) {
              result.add(moduleSetting);
            }
          }

          if (module.containsKey("instances")) {
            List<Map<String, Object>> instances = (List<Map<String, Object>>) module.get("instances");
            if (instances != null) {
              for (Map<String, Object> instance : instances) {
                List<Map<String, Object>> moduleInstanceSettings = (List<Map<String, Object>>) instance.get("settings");
                if (moduleInstanceSettings != null) {
                  for (Map<String, Object> moduleInstanceSetting : moduleInstanceSettings) {
                    result.add(moduleInstanceSetting);
                  }
                }
              }
            }
          }
        }
      }
    }

    return result;
  }

  /**
   * Writes each setting as one document in a single bulk request. The request times out after 60
   * seconds and uses IMMEDIATE refresh, so the documents are searchable when the call returns.
   */
  private void writeSettingsToIndex(ElasticsearchService es, String indexName, List<Map<String, Object>> settings) throws ElasticsearchRelatedException {
    LOG.info("writeSettingsToIndex es=..., indexName=" + indexName + ", settings=..." );

    try {

      BulkRequest bulkRequest = new BulkRequest()
        .timeout(TimeValue.timeValueSeconds(60)) // wait 1 minute
        .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);

      for (Map<String, Object> setting : settings) {
        // The setting's id becomes the document id, so two settings with the same id leave one
        // document. A missing id leaves Elasticsearch to generate one.
        String settingId = (String) setting.get("id");
        bulkRequest.add(
          new IndexRequest()
            .index(indexName)
            .id(settingId)
            .source(setting, XContentType.JSON)
        );
      }

      // Elasticsearch rejects a bulk request with no actions, so an empty list returns without a
      // call.
      if (bulkRequest.numberOfActions() == 0) {
        return;
      }
      BulkResponse bulkResponse = es.getClient().bulk(bulkRequest, RequestOptions.DEFAULT);

      // Partial failures do not raise an exception from the client, so they are checked here and
      // reported with the combined failure message.
      if (bulkResponse.hasFailures()) {
        throw new ElasticsearchRelatedException(
          CoreErrorCode.ELASTICSEARCH_FAILED,
          bulkResponse.buildFailureMessage(),
          null
        );
      }

    } catch (IOException ex) {
      // Both I/O errors and Elasticsearch errors reach callers as ElasticsearchRelatedException.
      throw new ElasticsearchRelatedException(ex);
    } catch (ElasticsearchException ex) {
      throw new ElasticsearchRelatedException(ex);
    }

  }

}
