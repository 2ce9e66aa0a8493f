/*
 * Drives a single index migration: it creates the new index, lets a caller-supplied Migrator fill
 * it through the client, sets the model version, refreshes and flushes, moves the alias from the
 * old index to the new one and closes the old index. Helpers build setting ids and setting maps in
 * the version-1 layout.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.exception.IndexMigrationException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.ResourceAlreadyExistsException;
import org.opensearch.client.RestHighLevelClient;

public class Migration {

	private static final Logger LOGGER = LogManager.getLogger(Migration.class);

	private final OpenSearchService oss;

	public Migration(OpenSearchService oss) {
		this.oss = oss;
	}

	public OpenSearchService getOpenSearchService() {
		return oss;
	}

	/**
	 * The alias moves only after the data is written, versioned and flushed. The old index is
	 * closed, not deleted. An already existing target index gets its own error code; any other
	 * exception is wrapped as an unexpected error.
	 */
	protected void migrate(IndexToMigrate oldIndex, IndexToMigrate newIndex,
			int newModelVersion,
			Migrator migrator) throws IndexMigrationException {
		LOGGER.info("migrate oldIndex={}, newIndex={}, newModelVersion={}, migrator={}", oldIndex, newIndex,
				newModelVersion, migrator);

		try {

			// create index
			if (oss.getManagedIndicesHandler().isManagedIndex(newIndex.getAlias())) {
				oss.getManagedIndicesHandler().createManagedIndex(newIndex.getAlias(), newIndex.getName(), false);

			} else {
				// create index
				oss.createIndex(newIndex.getName());

				// copy index mapping
				oss.copyIndexMapping(oldIndex.getName(), newIndex.getName());
			}

			// migrate
			migrator.migrate(oss.getClient());

			// set model version
			oss.setModelVersion(newIndex.getName(), newModelVersion);

			// refresh index and flush to disk
			oss.refreshIndices(newIndex.getName());

			oss.flushIndices(newIndex.getName());

			//assign new index to alias
			oss.moveAlias(oldIndex.getName(), newIndex.getName());

			//close index after success
			oss.closeIndex(oldIndex.getName());

		} catch (ResourceAlreadyExistsException ex) {
			throw new IndexMigrationException(
					CoreErrorCode.INDEX_MIGRATION_INDEX_EXISTS_ALREADY,
					"Index migration failed. New index '${newIndexName}' for alias '${aliasName}' exists already. Should not be possible!",
					MapUtil.mapOf(
							"aliasName", newIndex.getAlias(),
							"newIndexName", newIndex.getName()),
					ex);

		} catch (Exception ex) {
			throw new IndexMigrationException(
					CoreErrorCode.INDEX_MIGRATION_UNEXPECTED_ERROR,
					"Index migration failed: ${error}",
					MapUtil.mapOf("error", ex.getLocalizedMessage()), ex);
		}
	}

	/**
	 * Example: ("m1", "i1", "timeout") gives "m1_i1_timeout"; a null part appears as the text
	 * "null".
	 */
	public String createV1SettingId(String moduleId, String instanceId, String settingName) {
		return moduleId + "_" + instanceId + "_" + settingName;
	}

	/**
	 * Builds a fresh mutable map with seven fixed keys; null arguments are stored as null values.
	 */
	public Map<String, Object> createV1SettingMap(
			String id, String moduleId, String instanceId, String instanceType, String settingName,
			String settingType, Object settingValue) {
		final Map<String, Object> result = new HashMap<>();
		result.put("id", id);
		result.put("moduleId", moduleId);
		result.put("instanceId", instanceId);
		result.put("instanceType", instanceType);
		result.put("name", settingName);
		result.put("type", settingType);
		result.put("value", settingValue);
		return result;
	}

	/**
	 * Called once per migrate, after the target index exists and before its model version is set.
	 */
	public static interface Migrator {

		/**
		 * Migrates the data into the new index using the given client.
		 */
		void migrate(RestHighLevelClient osClient) throws OpenSearchRelatedException;

	}

}
