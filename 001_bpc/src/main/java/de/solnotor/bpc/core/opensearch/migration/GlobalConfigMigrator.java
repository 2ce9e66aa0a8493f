/*
 * Brings an exported modules configuration up to the running model version by replaying it through
 * the index migration. All module and instance settings are flattened and bulk-written into a
 * temporary index, which is built from the exported index settings and mappings. That index is
 * then tagged with the export's model version and migrated. The migrated settings are read back,
 * serialized to a map and merged into the input map, with the old values kept under
 * "...PreMigration" keys. Temporary indices are deleted in a finally block whether migration
 * succeeds or fails.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Settings;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.IndexMigrationException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexInfo;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.SettingFactory;
import de.solnotor.bpc.core.deployment.resource.DeploymentEndpoint;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationPersistenceHandler;
import de.solnotor.bpc.core.resource.response.SettingsBasedConfigImpl;
import de.solnotor.bpc.util.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.OpenSearchException;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.common.xcontent.XContentType;

public class GlobalConfigMigrator {

	private static final Logger LOGGER = LogManager.getLogger(GlobalConfigMigrator.class);

	private final ModuleManager moduleManager;

	private final OpenSearchService oss;

	public GlobalConfigMigrator(ModuleManager moduleManager, OpenSearchService oss) {
		this.moduleManager = moduleManager;
		this.oss = oss;
	}

	/**
	 * Mutates and returns the same map it was given. It returns the input untouched when the
	 * version is -1, is already at or above the current version, or is below the lowest supported
	 * version, and also when metadata or "fromIndex" is missing. Example: an export at version 3
	 * with a current version of 4 is migrated; an export at 4 is returned unchanged.
	 */
	public Map<String, Object> migrate(Map<String, Object> modulesConfig) throws ServiceNotFoundException, IOException,
			OpenSearchRelatedException, IndexMigrationException {
		LOGGER.info("migrate modulesConfig=...");

		final int modelVersionOfModulesConfigToMigrate = DeploymentEndpoint.getModelVersion(modulesConfig);
		final int modelVersionOfThisBpc = moduleManager.getModelVersionOfBpcConfigurationIndex();

		if (modelVersionOfModulesConfigToMigrate == -1) {
			return modulesConfig;
		}
		if (modelVersionOfModulesConfigToMigrate >= modelVersionOfThisBpc) {
			return modulesConfig;
		}
		if (modelVersionOfModulesConfigToMigrate < BpcIndicesMigrator.getLowestSupportedModelVersionOfBpcConfigurationIndex()) {
			return modulesConfig;
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> metadata = (Map<String, Object>) modulesConfig.get("metadata");
		if (metadata == null) {
			return modulesConfig;
		}
		if (!metadata.containsKey("fromIndex")) {
			return modulesConfig;
		}

		// The millisecond timestamp keeps the alias distinct per call. The finally block deletes
		// every index whose name starts with this string.
		final String tmpBpcConfigurationIndexAlias = "tmp_" + System.currentTimeMillis() + "_bpc-configuration";

		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> fromIndex = (Map<String, Object>) metadata.get("fromIndex");

			@SuppressWarnings("unchecked")
			Map<String, Object> fromIndexSettings = (Map<String, Object>) fromIndex.get("settings");

			@SuppressWarnings("unchecked")
			Map<String, Object> fromIndexMappings = (Map<String, Object>) fromIndex.get("mappings");


			// The returned index name is used for writing, refreshing and version tagging, while
			// the migrator is handed the alias.
			final String tmpBpcConfigurationIndexName = oss.createIndex(tmpBpcConfigurationIndexAlias, fromIndexSettings,
					fromIndexMappings);

			List<Map<String, Object>> allModuleAndModuleInstanceSettings = getAllModuleAndModuleInstanceSettings(modulesConfig);
			writeSettingsToIndex(oss, tmpBpcConfigurationIndexName, allModuleAndModuleInstanceSettings);
			// Refreshing makes the written settings searchable before the migration reads them
			// back.
			oss.refreshIndices(tmpBpcConfigurationIndexName);

			// set the modelVersion of the fromIndex
			oss.setModelVersion(tmpBpcConfigurationIndexName, modelVersionOfModulesConfigToMigrate);

			// migrate tmpBpcConfigurationIndex
			final var indicesMigrator = new BpcIndicesMigrator(oss);
			// The migrator reads the model version set just above to decide which steps to run,
			// and it returns the name of the migrated index.
			final String migratedTmpBpcConfigurationIndexName = indicesMigrator
					.migrateBpcConfigurationIndex(tmpBpcConfigurationIndexAlias);

			// migratedConfig
			final BpcIndexInfo migratedTmpBpcConfigurationIndexInfo = oss
					.getBpcIndexInfoUsingIndexName(migratedTmpBpcConfigurationIndexName);
			final Settings allSettings = ModuleConfigurationPersistenceHandler.readAllSettingsFromBpcConfigurationIndex(
					oss, migratedTmpBpcConfigurationIndexName);
			final var migratedConfig = new SettingsBasedConfigImpl(
					this.moduleManager,
					migratedTmpBpcConfigurationIndexInfo,
					modelVersionOfThisBpc,
					allSettings);

			// migratedConfigMap
			final String migratedConfigAsJsonString = JsonUtil.getInstance().convertPojoToJsonString(migratedConfig);
			// The JSON round trip turns the config object into plain maps and lists, in the same
			// shape as the input.
			final Map<String, Object> migratedConfigAsMap = JsonUtil.getInstance().jsonStringAsMap(migratedConfigAsJsonString);
			@SuppressWarnings("unchecked")
			final Map<String, Object> migratedConfigMetadata = (Map<String, Object>) migratedConfigAsMap.get("metadata");

			// update fields of the original modulesConfig with migratedConfigAsMap
			metadata.put("modelVersionPreMigration", metadata.get("modelVersion"));
			metadata.put("fromIndexPreMigration", metadata.get("fromIndex"));
			modulesConfig.put("modulesPreMigration", modulesConfig.get("modules"));

			// Only modelVersion, fromIndex and modules are replaced; all other metadata and
			// top-level keys keep their values.
			metadata.put("modelVersion", migratedConfigMetadata.get("modelVersion"));
			metadata.put("fromIndex", migratedConfigMetadata.get("fromIndex"));
			modulesConfig.put("modules", migratedConfigAsMap.get("modules"));

			return modulesConfig;

		} finally {

			// Cleanup errors are only logged, so they never replace the returned result or an
			// exception already thrown by the try block.
			try {
				// delete all created indices
				for (String tmpIndexName : oss.getAllIndexNamesWithPrefix(tmpBpcConfigurationIndexAlias)) {
					// Each index is deleted separately, so one failed delete does not stop the
					// others.
					try {
						oss.deleteIndex(tmpIndexName);

					} catch (Throwable t) {
						LOGGER.error("Failed to delete the temporary tmp-bpc-configuration index: " + tmpIndexName, t);
					}
				}

			} catch (Throwable t) {
				LOGGER.error("Failed to delete the temporary tmp-bpc-configuration indies.", t);
			}
		}
	}

	/**
	 * Collects all module-level settings and then each instance's settings, module by module, in
	 * list order, keeping duplicates. Null modules, settings or instances are skipped, and a null
	 * config yields an empty list.
	 */
	private List<Map<String, Object>> getAllModuleAndModuleInstanceSettings(Map<String, Object> modulesConfig) {
		LOGGER.info("getAllModuleAndModuleInstanceSettings modulesConfig=...");

		final List<Map<String, Object>> result = new ArrayList<>();

		if (modulesConfig != null) {
			@SuppressWarnings("unchecked")
			final List<Map<String, Object>> modules = (List<Map<String, Object>>) modulesConfig.get("modules");
			if (modules != null) {
				for (Map<String, Object> module : modules) {

					// module settings
					@SuppressWarnings("unchecked")
					final List<Map<String, Object>> moduleSettings = (List<Map<String, Object>>) module.get("settings");
					if (moduleSettings != null) {
						for (Map<String, Object> moduleSetting : moduleSettings) {
							result.add(moduleSetting);
						}
					}

					// module instance settings
					if (module.containsKey("instances")) {
						@SuppressWarnings("unchecked")
						final List<Map<String, Object>> instances = (List<Map<String, Object>>) module.get("instances");
						if (instances != null) {
							for (Map<String, Object> instance : instances) {

								@SuppressWarnings("unchecked")
								final List<Map<String, Object>> moduleInstanceSettings = (List<Map<String, Object>>) instance.get("settings");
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
	 * Converts each flat setting through SettingFactory.migrateFlatSettingMap and indexes it under
	 * its "id" in one bulk request. The request has a 60-second timeout and an immediate refresh.
	 * Per-item failures and IO or OpenSearch errors all surface as OpenSearchRelatedException.
	 */
	private void writeSettingsToIndex(OpenSearchService os, String indexName,
			List<Map<String, Object>> flatSettingMaps) throws OpenSearchRelatedException {
		LOGGER.info("writeSettingsToIndex os=..., indexName={}, flatSettingMaps=...", indexName);

		try {
			BulkRequest bulkRequest = new BulkRequest().
					timeout(TimeValue.timeValueSeconds(60)).
					setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
			for (Map<String, Object> flatSettingMap : flatSettingMaps) {
				final String settingId = (String) flatSettingMap.get("id");
				final Map<String, Object> persistableSettingMap = SettingFactory.migrateFlatSettingMap(flatSettingMap);
				bulkRequest.add(new IndexRequest(indexName).
						id(settingId).
						source(persistableSettingMap, XContentType.JSON));
			}

			// A bulk request with no actions fails client-side validation, so an empty settings
			// list returns without calling the server.
			if (bulkRequest.numberOfActions() == 0) {
				return;
			}
			BulkResponse bulkResponse = os.getClient().bulk(bulkRequest, RequestOptions.DEFAULT);
			// A bulk call can succeed overall while single items fail; hasFailures catches those
			// items.
			if (bulkResponse.hasFailures()) {
				throw new OpenSearchRelatedException(
						BpcErrorCode.OPENSEARCH_FAILED,
						bulkResponse.buildFailureMessage(),
						null);
			}

		} catch (IOException ex) {
			throw new OpenSearchRelatedException(ex);

		} catch (OpenSearchException ex) {
			throw new OpenSearchRelatedException(ex);
		}
	}
}
