/*
 * Reindexes a BPC-managed OpenSearch index into a freshly named index and moves the index's alias
 * over to it. The constructor checks the source index and fixes the alias and target names. It
 * also captures the source settings, source mappings and managed index configuration. Callers may
 * then hand over related replication jobs and log services through the setters. Those lists decide
 * the settings and mappings that getTargetIndexSettings, getTargetIndexMappings and perform use.
 * perform creates the target, copies data and metadata, moves the alias, and then deletes or
 * closes the source; most failures between creating the target and moving the alias delete the
 * target again.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.exception.LogServiceSettingsException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.opensearch.ManagedIndexConfig;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.replicator.shadowcopy.ShadowCopyTask;
import de.solnotor.bpc.logservice.LogServiceModuleInstance;
import de.solnotor.bpc.logservice.opensearch.OpenSearchLogService;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.common.settings.Settings;
import org.osgi.framework.BundleContext;

/**
 * Names, flags, defaults and source snapshots are fixed at construction; only the two related
 * lists can change afterwards, through their setters.
 */
public class ReindexAction {
	private static final Logger LOGGER = LogManager.getLogger(ReindexAction.class);

	private final BundleContext bundleContext;
	private final OpenSearchService oss;
	/**
	 * Used only by perform when createBackupOfSourceIndex is set.
	 */
	private final BackupManager backupManager;

	/**
	 * The single alias found on the source index, checked to equal the alias derived from the
	 * source index name.
	 */
	private final String aliasName;
	private final String sourceIndexName;
	/**
	 * Computed once in the constructor; perform refuses to run if an index with this name exists
	 * by then.
	 */
	private final String targetIndexName;
	/**
	 * When false, getTargetIndexMappings starts from null instead of a copy of the source
	 * mappings.
	 */
	private final boolean copyIndexMapping;
	private final boolean copyMetaData;
	private final boolean deleteSourceIndexAfterwards;
	private final boolean createBackupOfSourceIndex;

	@SuppressWarnings("rawtypes")
	private final Map defaultIndexCreationSettings;
	@SuppressWarnings("rawtypes")
	private final List defaultDynamicTemplates;

	/**
	 * Read once at construction, so later changes to the source index are not reflected here.
	 */
	private final Map<String, Object> sourceIndexSettings;
	private final Map<String, Object> sourceIndexMappings;

	/**
	 * Looked up by alias and may be null; when present, its settings and mappings take precedence
	 * over every other source.
	 */
	private final ManagedIndexConfig managedIndexConfig;

	/**
	 * Stays null until setRelatedReplicationJobs is called; null and empty are treated alike
	 * throughout.
	 */
	private List<ReplicationJob> relatedReplicationJobs;
	private List<LogServiceModuleInstance> relatedLogServices;
	
	/**
	 * Validation runs in order: index exists, name maps to an alias, exactly one alias is set, and
	 * that alias equals the derived one; the first failure throws. Only after all checks pass are
	 * the target name and source snapshots obtained.
	 */
	@SuppressWarnings("rawtypes")
	public ReindexAction(BundleContext bundleContext, OpenSearchService oss, BackupManager backupManager, String indexName,
			boolean copyIndexMapping, boolean copyMetaData, boolean deleteSourceIndexAfterwards,
			boolean createBackupOfSourceIndex, Map defaultIndexCreationSettings, List defaultDynamicTemplates)
			throws ReindexActionException {
		LOGGER.info(
				"ReindexAction bundleContext={}, oss=..., indexName={}, copyIndexMapping={}, copyMetaData={}, deleteSourceIndexAfterwards={}, defaultIndexCreationSettings=..., defaultDynamicTemplate=...",
				bundleContext, indexName, copyIndexMapping, copyMetaData, deleteSourceIndexAfterwards);
		this.bundleContext = bundleContext;
		this.oss = oss;
		this.backupManager = backupManager;

		this.sourceIndexName = indexName;
		this.copyIndexMapping = copyIndexMapping;
		this.copyMetaData = copyMetaData;
		this.deleteSourceIndexAfterwards = deleteSourceIndexAfterwards;
		this.createBackupOfSourceIndex = createBackupOfSourceIndex;
		this.defaultIndexCreationSettings = defaultIndexCreationSettings;
		this.defaultDynamicTemplates = defaultDynamicTemplates;

		try {
			if (!oss.existsIndex(this.sourceIndexName)) {
				throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_INDEX_NOT_FOUND,
						"The index '${index}' to reindex does not exist.", MapUtil.mapOf("index", this.sourceIndexName));
			}

			// A null result means the index name does not follow the naming scheme, so no alias
			// can be derived from it.
			String computedAliasName = oss.aliasFromBpcIndexName(indexName);
			if (computedAliasName == null) {
				throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_GENERAL_ERROR,
						"Only indices created by the BPC can be reindexed. The index '${index}' does not follow our index naming convention.",
						MapUtil.mapOf("index", indexName));
			}

			Set<String> aliases = oss.getAliasesForIndexName(indexName);

			// Zero aliases and more than one alias share the same error code but produce different
			// messages.
			if (aliases.isEmpty()) {
				throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_ALIAS_MISUSAGE,
						"Only indices with an alias can be reindexed. The index '${index}' does not.",
						MapUtil.mapOf("index", indexName));
			} else if (aliases.size() != 1) {
				throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_ALIAS_MISUSAGE,
						"Wrong alias usage in index '${index}'. An index must have only one alias.",
						MapUtil.mapOf("index", indexName));
			}

			this.aliasName = aliases.iterator().next();

			if (!this.aliasName.equals(computedAliasName)) {
				throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_GENERAL_ERROR,
						"The alias '${aliasFromIndex}' found in the index '${index}' does not match the alias '${aliasFromIndexName}' evaluated from the index name.",
						MapUtil.mapOf("index", indexName, "aliasFromIndex", this.aliasName, "aliasFromIndexName",
								computedAliasName));
			}

			// The target name is derived from the alias, so the new index later carries the same
			// alias.
			this.targetIndexName = oss.newIndexNameForAlias(this.aliasName);

		} catch (final OpenSearchRelatedException ex) {
			throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_GENERAL_ERROR,
					"The Reindex action initialization of index '${sourceIndex}' failed due to an OpenSearch exception: ${error}",
					MapUtil.mapOf("sourceIndex", this.sourceIndexName, "error", ex.getMessage()), ex);
		}

		this.sourceIndexSettings = oss.getSettings(this.sourceIndexName);
		this.sourceIndexMappings = oss.getMapping(this.sourceIndexName);

		// The managed config is keyed by alias rather than index name, so it applies across
		// successive index generations.
		this.managedIndexConfig = oss.getManagedIndicesHandler().getManagedIndexConfig(this.aliasName);
	}

	public String getAliasName() {
		return aliasName;
	}

	public String getSourceIndexName() {
		return sourceIndexName;
	}

	public String getTargetIndexName() {
		return targetIndexName;
	}

	public boolean isDeleteSourceIndexAfterwards() {
		return deleteSourceIndexAfterwards;
	}

	public void setRelatedReplicationJobs(final List<ReplicationJob> relatedReplicationJobs) {
		this.relatedReplicationJobs = relatedReplicationJobs;
	}

	private boolean existRelatedReplicationJobs() {
		return this.relatedReplicationJobs != null && !this.relatedReplicationJobs.isEmpty();
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> getIndexCreationSettingsFromRelatedReplicationJobs() throws ReindexActionException {
		LOGGER.info("getIndexCreationSettingsFromReplicationJobs");

		Map<String, Object> previousIndexCreationSettings = null;

		if (this.existRelatedReplicationJobs()) {
			int replicationJobsWithoutIndexCreationSettings = 0;
			boolean indexCreationSettingsAreDifferent = false;

			for (final ReplicationJob relatedReplicationJob : this.relatedReplicationJobs) {
				if (relatedReplicationJob.getTarget().hasIndexCreationSettings()) {
					final Map<String, Object> currentIndexCreationSettings = relatedReplicationJob.getTarget()
							.getIndexCreationSettings();
					// The counter catches a job with settings that follows one without; the equals
					// check catches two jobs with different settings.
					if (replicationJobsWithoutIndexCreationSettings > 0
							|| (previousIndexCreationSettings != null
									&& !currentIndexCreationSettings.equals(previousIndexCreationSettings))) {
						indexCreationSettingsAreDifferent = true;
						break;
					}
					previousIndexCreationSettings = currentIndexCreationSettings;
				} else {
					replicationJobsWithoutIndexCreationSettings++;
					if (previousIndexCreationSettings != null) {
						indexCreationSettingsAreDifferent = true;
						break;
					}
				}
			}

			if (indexCreationSettingsAreDifferent) {
				throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_INDEX_CREATION_FAILED,
						"The index is used by multiple replication jobs and they have different index creation settings.");
			}
		}

		return previousIndexCreationSettings;
	}

	@SuppressWarnings("unchecked")
	private Map<String, ?> getIndexMappingFromRelatedReplicationJobs() throws ReindexActionException {
		LOGGER.info("getIndexMappingFromRelatedReplicationJobs");

		Map<String, ?> previousIndexMappings = null;

		if (this.existRelatedReplicationJobs()) {
			int replicationJobsWithoutIndexMappings = 0;
			boolean indexMappingsAreDifferent = false;

			for (final ReplicationJob relatedReplicationJob : this.relatedReplicationJobs) {
				if (relatedReplicationJob.getTarget().hasIndexMappings()) {
					final Map<String, ?> currentIndexMappings = relatedReplicationJob.getTarget().getIndexMappings();
					if (replicationJobsWithoutIndexMappings > 0
							|| (previousIndexMappings != null
									&& !currentIndexMappings.equals(previousIndexMappings))) {
						indexMappingsAreDifferent = true;
						break;
					}
					previousIndexMappings = currentIndexMappings;
				} else {
					replicationJobsWithoutIndexMappings++;
					if (previousIndexMappings != null) {
						indexMappingsAreDifferent = true;
						break;
					}
				}
			}

			if (indexMappingsAreDifferent) {
				throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_INDEX_CREATION_FAILED,
						"The index is used by multiple replication jobs and they have different index mappings.");
			}
		}

		return previousIndexMappings;
	}

	@SuppressWarnings("unchecked")
	private List getDynamicTemplatesFromRelatedReplicationJobs() throws ReindexActionException {
		LOGGER.info("getDynamicTemplatesFromRelatedReplicationJobs");

		List previousDynamicTemplates = null;

		if (this.existRelatedReplicationJobs()) {
			int replicationJobsWithoutDynamicTemplates = 0;
			boolean dynamicTemplatesAreDifferent = false;

			for (final ReplicationJob relatedReplicationJob : this.relatedReplicationJobs) {
				if (relatedReplicationJob.getTarget().hasDynamicTemplates()) {
					final List currentDynamicTemplates = relatedReplicationJob.getTarget().getDynamicTemplates();
					if (replicationJobsWithoutDynamicTemplates > 0
							|| (previousDynamicTemplates != null
									&& !currentDynamicTemplates.equals(previousDynamicTemplates))) {
						dynamicTemplatesAreDifferent = true;
						break;
					}
					previousDynamicTemplates = currentDynamicTemplates;
				} else {
					replicationJobsWithoutDynamicTemplates++;
					if (previousDynamicTemplates != null) {
						dynamicTemplatesAreDifferent = true;
						break;
					}
				}
			}

			if (dynamicTemplatesAreDifferent) {
				throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_INDEX_CREATION_FAILED,
						"The index is used by multiple replication jobs and they have different dynamic templates.");
			}
		}

		return previousDynamicTemplates;
	}

	public void setRelatedLogServices(final List<LogServiceModuleInstance> relatedLogServices) {
		this.relatedLogServices = relatedLogServices;
	}

	private boolean existRelatedLogServices() {
		return this.relatedLogServices != null && !this.relatedLogServices.isEmpty();
	}

	/**
	 * Collects the field mappings of every log service with OpenSearch logging enabled whose
	 * parent or child index equals the alias. Parent and child fields are compared against the
	 * same previous value, so all matches must produce equal properties. The result holds a single
	 * "properties" entry when any match was found, and is empty otherwise.
	 */
	private Map<String, ?> getIndexMappingFromRelatedLogServices(final String forIndexAlias)
			throws ReindexActionException {
		LOGGER.info("getIndexMappingFromRelatedLogServices forIndexAlias={}", forIndexAlias);

		Map<String, Object> previousMappingProperties = null;

		if (this.relatedLogServices != null && !this.relatedLogServices.isEmpty()) {
			boolean mappingPropertiesAreDifferent = false;

			for (final LogServiceModuleInstance logServiceModuleInstance : this.relatedLogServices) {
				// Instances without OpenSearch logging are skipped, so their field settings never
				// take part in the comparison.
				if (!logServiceModuleInstance.isOpenSearchLoggingEnabled()) {
					continue;
				}

				try {
					final String parentIndex = logServiceModuleInstance.getOpenSearchParentIndex();
					if (!StringUtil.isNullOrEmpty(parentIndex) && forIndexAlias.equals(parentIndex)) {
						final Map<String, Object> currentMappingProperties = OpenSearchLogService
								.fieldsAsOpenSearchMappingProperties(logServiceModuleInstance.getParentFields());
						if (previousMappingProperties != null
								&& !currentMappingProperties.equals(previousMappingProperties)) {
							mappingPropertiesAreDifferent = true;
							break;
						}
						previousMappingProperties = currentMappingProperties;
					}

					// The child check runs even after a parent match. An instance whose parent and
					// child index both equal the alias must therefore produce equal parent and
					// child properties.
					final String childIndex = logServiceModuleInstance.getOpenSearchChildIndex();
					if (!StringUtil.isNullOrEmpty(childIndex) && forIndexAlias.equals(childIndex)) {
						final Map<String, Object> currentMappingProperties = OpenSearchLogService
								.fieldsAsOpenSearchMappingProperties(logServiceModuleInstance.getChildFields());
						if (previousMappingProperties != null
								&& !currentMappingProperties.equals(previousMappingProperties)) {
							mappingPropertiesAreDifferent = true;
							break;
						}
						previousMappingProperties = currentMappingProperties;
					}

				} catch (LogServiceSettingsException ex) {
					throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_INDEX_CREATION_FAILED,
							"The index is used by a log service with invalid OpenSearch settings.");
				}
			}

			if (mappingPropertiesAreDifferent) {
				throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_INDEX_CREATION_FAILED,
						"The index is used by multiple log services and they have different fields settings.");
			}
		}

		// An empty map, rather than null, signals no match; getTargetIndexMappings treats an empty
		// result as nothing to merge.
		final Map<String, Object> mapping = new HashMap<>();
		if (previousMappingProperties != null) {
			mapping.put("properties", previousMappingProperties);
		}

		return mapping;
	}

	public Map<String, Object> getSourceIndexSettings() {
		return this.sourceIndexSettings;
	}

	public Map<String, Object> getSourceIndexMappings() {
		return this.sourceIndexMappings;
	}

	/**
	 * Priority order is managed-config settings, then the settings shared by all related
	 * replication jobs, then the defaults. The result is a new shallow HashMap, so callers may add
	 * top-level keys without touching the stored maps.
	 */
	public Map<String, Object> getTargetIndexSettings() throws ReindexActionException {
		@SuppressWarnings("unused")
		Map<String, Object> targetIndexSettings = null;

		if (targetIndexSettings == null && managedIndexConfig != null && managedIndexConfig.hasSettings()) {
			targetIndexSettings = managedIndexConfig.getSettings();
		}

		// Jobs are consulted only when the managed config supplied nothing; disagreeing jobs make
		// this throw.
		if (targetIndexSettings == null && this.existRelatedReplicationJobs()) {
			targetIndexSettings = this.getIndexCreationSettingsFromRelatedReplicationJobs();
		}

		if (targetIndexSettings == null) {
			targetIndexSettings = this.defaultIndexCreationSettings;
		}

		return new HashMap<>(targetIndexSettings);
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> getTargetIndexMappings() throws ReindexActionException {
		Map<String, Object> targetIndexMappings = null;

		if (this.copyIndexMapping && this.sourceIndexMappings != null) {
			if (this.existRelatedReplicationJobs()) {
				// This copy is shallow and shares the nested "properties" map with
				// sourceIndexMappings. The loop below therefore builds a new map instead of
				// removing entries in place.
				targetIndexMappings = new HashMap<>(this.sourceIndexMappings);
				if (targetIndexMappings.containsKey("properties")) {
					Map<String, Object> currentProperties = (Map<String, Object>) targetIndexMappings
							.get("properties");

					// drop all copied properties of type "text"
					final Map<String, Object> cleanedUpProperties = new HashMap<>();
					for (String fieldName : currentProperties.keySet()) {
						// A field with no "type" key, such as an object field holding nested
						// properties, yields null here and is kept.
						Map<String, String> fieldValue = (Map<String, String>) currentProperties.get(fieldName);
						String type = fieldValue.get("type");
						// For example, properties {title:{type:text}, id:{type:keyword}} become
						// {id:{type:keyword}}; if every field was text, the whole "properties" key
						// is removed.
						if (!"text".equalsIgnoreCase(type)) {
							cleanedUpProperties.put(fieldName, fieldValue);
						}
					}

					if (cleanedUpProperties.isEmpty()) {
						targetIndexMappings.remove("properties");
					} else {
						targetIndexMappings.put("properties", cleanedUpProperties);
					}
				}

			} else if (this.existRelatedLogServices()) {
				targetIndexMappings = new HashMap<>(this.sourceIndexMappings);
			} else {
				targetIndexMappings = new HashMap<>(this.sourceIndexMappings);
			}
		}

		// With managed-config mappings present, jobs, log services and template handling are all
		// skipped. Any "dynamic_templates" copied from the source stay as they are.
		if (managedIndexConfig != null && managedIndexConfig.hasMappings()) {
			targetIndexMappings = this.mergeIndexMappings(targetIndexMappings, managedIndexConfig.getMappings());
		} else {
			// let's check if we have to merge index mappings or dynamic
			// templates
			if (this.existRelatedReplicationJobs()) {
				Map<String, ?> replicationJobsMappings = this.getIndexMappingFromRelatedReplicationJobs();
				if (replicationJobsMappings != null && !replicationJobsMappings.isEmpty()) {
					targetIndexMappings = this.mergeIndexMappings(targetIndexMappings, replicationJobsMappings);
				}
			}

			if (this.existRelatedLogServices()) {
				// Log-service mappings are matched against the alias, so only services writing to
				// this alias contribute.
				Map<String, ?> logServicesMappings = this.getIndexMappingFromRelatedLogServices(this.aliasName);
				if (logServicesMappings != null && !logServicesMappings.isEmpty()) {
					targetIndexMappings = this.mergeIndexMappings(targetIndexMappings, logServicesMappings);
				}
			}

			@SuppressWarnings("rawtypes")
			List dynamicTemplates = null;

			// Templates shared by the related replication jobs win; the defaults are used only
			// when the jobs provide none.
			if (dynamicTemplates == null && this.existRelatedReplicationJobs()) {
				dynamicTemplates = this.getDynamicTemplatesFromRelatedReplicationJobs();
			}

			if (dynamicTemplates == null) {
				dynamicTemplates = this.defaultDynamicTemplates;
			}

			// An empty list counts as no templates. In that case a "dynamic_templates" entry
			// copied from the source is removed rather than left behind.
			if (dynamicTemplates != null && !dynamicTemplates.isEmpty()) {
				if (targetIndexMappings == null) {
					targetIndexMappings = new HashMap<>();
				}
				targetIndexMappings.put("dynamic_templates", dynamicTemplates);
			} else if (targetIndexMappings != null) {
				targetIndexMappings.remove("dynamic_templates");
			}
		}

		return targetIndexMappings;
	}

	/**
	 * Creates a throwaway index under a newly computed name from the same settings and mappings as
	 * perform would use. It reads back the settings the server actually stored and always deletes
	 * the index in finally. Any failure, including one from the getters, is reported as a creation
	 * failure; errors while deleting are swallowed.
	 */
	public Map<String, Object> getIndexSettingsOfTemporarilyCreateTargetIndex() throws ReindexActionException {
		LOGGER.info("getIndexSettingsOfTemporarilyCreateTargetIndex");
		final String tmpTargetIndexName = this.oss.newIndexNameForAlias(this.aliasName);
		try {
			final Map<String, Object> tmpTargetIndexSettings = this.getTargetIndexSettings();
			final Map<String, Object> tmpTargetIndexMappings = this.getTargetIndexMappings();
			this.oss.createIndex(null, tmpTargetIndexName, tmpTargetIndexSettings, tmpTargetIndexMappings);
			return this.oss.getSettings(tmpTargetIndexName);

		} catch (final Exception ex) {
			throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_INDEX_CREATION_FAILED,
					"The target index '${index}' could not be created temporarily.",
					MapUtil.mapOf("index", tmpTargetIndexName), ex);
		} finally {
			try {
				this.oss.deleteIndex(tmpTargetIndexName);
			} catch (final Exception e) {
			}
		}
	}
	
	/**
	 * Steps run in a fixed order: optional backup, create target, lower replicas and refresh, copy
	 * metadata, flush source, reindex, restore settings, move alias, then delete or close the
	 * source.
	 */
	public void perform() throws ReindexActionException {
		LOGGER.info("perform");

		final long startTime = System.currentTimeMillis();
		
		try {
			LOGGER.info("Reindex started:");
			LOGGER.info("Alias ......................: {}", this.aliasName);
			LOGGER.info("Source index ...............: {}", this.sourceIndexName);
			LOGGER.info("Target index ...............: {}", this.targetIndexName);
			LOGGER.info("copyIndexMapping ...........: {}", this.copyIndexMapping);
			LOGGER.info("copyMetaData ...............: {}", this.copyMetaData);
			LOGGER.info("deleteSourceIndexAfterwards.: {}", this.deleteSourceIndexAfterwards);
			LOGGER.info("createBackupOfSourceIndex...: {}", this.createBackupOfSourceIndex);

			// The name was fixed at construction, so an index created with it in the meantime must
			// stop the run before anything is changed.
			if (this.oss.existsIndex(this.targetIndexName)) {
				throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_INDEX_EXISTS_ALREADY,
						"The target index '${index}' exists already.",
						MapUtil.mapOf("index", this.targetIndexName));
			}
			
			// get merged index settings for the target index
			final Map<String, Object> targetIndexSettings = this.getTargetIndexSettings();

			// build target index mappings from source index mappings and merge
			// it with "log service"/"replication job" fields
			final Map<String, Object> targetIndexMappings = getTargetIndexMappings();

			LOGGER.info("to compare...\n\n--- Index Settings ---\nOLD ({}): {}\n\nNEW ({}): {}\n\n--- Index Mappings---\nOLD ({}): {}\n\nNEW ({}): {}\n",
					this.sourceIndexName,
					this.sourceIndexSettings,
					this.targetIndexName,
					targetIndexSettings,
					this.sourceIndexName,
					this.sourceIndexMappings,
					this.targetIndexName,
					targetIndexMappings);

			// The backup runs before the target exists, so a backup failure leaves nothing to
			// clean up; the job is started under an id built from the alias.
			if (this.createBackupOfSourceIndex) {
				try {
					this.backupManager.createBackupJobForReindexBackup(this.aliasName);
					this.backupManager.startBackupJob("core:reindex-backups:" + this.aliasName);
				} catch (final Exception ex) {
					LOGGER.error("Backup before reindexing failed.", ex);
					throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_INDEX_BACKUP_BEFORE_REINDEXING_FAILED,
							"A backup of index '${index}' could not be created before reindexing.",
							MapUtil.mapOf("index", this.sourceIndexName), ex);
				}
			}

			try {
				// create target index
				this.oss.createIndex(null, this.targetIndexName, targetIndexSettings, targetIndexMappings);
			} catch (final Exception ex) {
				throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_INDEX_CREATION_FAILED,
						"The target index '${index}' could not be created.",
						MapUtil.mapOf("index", this.targetIndexName), ex);
			}

			// The settings the server stored are recorded so they can be restored after bulk
			// copying. A value of -1 or null means the key was absent.
			Map<String, Object> settingsOfJustCreatedIndex = this.oss.getSettings(this.targetIndexName);
			int backupOfNumberOfReplicas = MapUtil.getValueAsInt(settingsOfJustCreatedIndex, "number_of_replicas", -1);
			Object backupOfRefreshInterval = MapUtil.getValueAsObject(settingsOfJustCreatedIndex, "refresh_interval",
					null);

			try {
				// disable replicas and refreshing of the target index while
				// reindexing
				final Settings.Builder optimizedIndexSettings = Settings.builder();
				// Zero replicas and a refresh interval of -1 suspend replication and periodic
				// refresh on the target during the bulk copy.
				optimizedIndexSettings.put("index.number_of_replicas", 0);
				optimizedIndexSettings.put("index.refresh_interval", -1);

				this.oss.updateIndexSettings(this.targetIndexName, optimizedIndexSettings);
			} catch (Exception ex) {
				this.oss.deleteIndex(this.targetIndexName);
				throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_UPDATE_INDEX_SETTINGS_FAILED,
						"Updating the settings of the target index '${targetIndex}' failed.",
						MapUtil.mapOf("targetIndex", this.targetIndexName), ex);
			}

			// An OpenSearch failure from reading metadata or from the flush deletes the target and
			// is rethrown to the outer catch, which wraps it as a general error.
			try {
			if (this.copyMetaData) {
				final Map<String, Object> sourceIndexMetaData = this.oss.getMetaDataValues(this.sourceIndexName);
				if (sourceIndexMetaData != null) {
					try {
						this.oss.setMetaDataValues(this.targetIndexName, sourceIndexMetaData);
					} catch (final Exception ex) {
						this.oss.deleteIndex(this.targetIndexName);
						throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_INDEX_CREATION_FAILED,
								"Could not set the meta data values of the source index '${sourceIndex}' to the target index '${targetIndex}'.",
								MapUtil.mapOf("sourceIndex", this.sourceIndexName, "targetIndex",
										this.targetIndexName),
								ex);
					}
				}
			}

			// flush the source index
			this.oss.flushIndices(this.sourceIndexName);
			} catch (final OpenSearchRelatedException ex) {
				this.oss.deleteIndex(this.targetIndexName);
				throw ex;
			}

			try {
				// reindexing of the data
				this.oss.reindex(this.sourceIndexName, this.targetIndexName, null);
			} catch (final OpenSearchRelatedException ex) {
				this.oss.deleteIndex(this.targetIndexName);
				throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_REINDEX_FAILED,
						"Reindexing the source index '${sourceIndex}' to the target index '${targetIndex}' failed.",
						MapUtil.mapOf("sourceIndex", this.sourceIndexName, "targetIndex", this.targetIndexName),
						ex);
			}

			// restoring index settings which we changed in the target index
			// before
			try {
				final Settings.Builder indexSettingsToRestore = Settings.builder();

				// Putting null resets a setting that was absent before, so the target ends up with
				// the same effective replicas and refresh values as right after creation.
				if (backupOfNumberOfReplicas == -1) {
					indexSettingsToRestore.put("index.number_of_replicas", (String) null);
				} else {
					indexSettingsToRestore.put("index.number_of_replicas", backupOfNumberOfReplicas);
				}

				if (backupOfRefreshInterval == null) {
					indexSettingsToRestore.put("index.refresh_interval", (String) null);
				} else {
					indexSettingsToRestore.put("index.refresh_interval", String.valueOf(backupOfRefreshInterval));
				}

				this.oss.updateIndexSettings(this.targetIndexName, indexSettingsToRestore);
			} catch (Exception ex) {
				this.oss.deleteIndex(this.targetIndexName);
				throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_UPDATE_INDEX_SETTINGS_FAILED,
						"Updating the settings of the target index '${targetIndex}' failed.",
						MapUtil.mapOf("targetIndex", this.targetIndexName), ex);
			}

			try {
				// now we can remove the old alias from the source index and add
				// the alias to the target index
				this.oss.moveAlias(this.sourceIndexName, this.targetIndexName);
			} catch (final Exception ex) {
				this.oss.deleteIndex(this.targetIndexName);
				throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_ALIAS_SWITCHING_FAILED,
						"Moving the alias '${alias}' from the source index '${sourceIndex}' to the target index '${targetIndex}' failed.",
						MapUtil.mapOf("alias", this.aliasName, "sourceIndex", this.sourceIndexName, "targetIndex",
								this.targetIndexName),
						ex);
			}

			// The attachments pipeline is prepared for the alias only when replication jobs or log
			// services are related to it.
			if (this.existRelatedReplicationJobs() || this.existRelatedLogServices()) {
				this.oss.prepareAttachmentsPipeline(this.aliasName);
			}

			if (this.deleteSourceIndexAfterwards) {
				// delete source index
				this.oss.deleteIndex(this.sourceIndexName);

			} else {
				// When the source is kept, it is closed rather than left open.
				this.oss.closeIndex(this.sourceIndexName);

				// The new target is removed from the list, so it can never be chosen for deletion
				// below.
				final List<String> allIndices = this.oss.getAllBpcIndexNamesWithAlias(this.aliasName);
				allIndices.remove(this.targetIndexName);

				// The remaining indices of the alias, including the just closed source, are passed
				// with a count of 1, and each name returned is deleted.
				final List<String> indicesToDelete = ShadowCopyTask.getOpenSearchIndiceNamesToDelete(allIndices, 1);
				for (final String indexToDelete : indicesToDelete) {
					this.oss.deleteIndex(indexToDelete);
				}
			}

		} catch (OpenSearchRelatedException ex) {
			throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_GENERAL_ERROR,
					"Reindex of index '${sourceIndex}' failed due to an OpenSearch exception: ${error}",
					MapUtil.mapOf("sourceIndex", this.sourceIndexName, "error", ex.getMessage()), ex);
		} finally {
			// Integer division reports whole seconds; for example, 1999 ms is logged as 1.
			LOGGER.info("Reindex finished in {} seconds", (System.currentTimeMillis() - startTime) / 1000);
		}
	}

	/**
	 * by now we can only deal with merges of two index mapping maps that
	 * contain at least the 'properties' object of an index mapping
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> mergeIndexMappings(final Map oldMappings, final Map newPartialMappings) {
		// If either side is null, a shallow copy of the other is returned, or null when both are
		// null.
		if (oldMappings == null) {
			return (newPartialMappings == null) ? null : new HashMap<>(newPartialMappings);
		} else if (newPartialMappings == null) {
			return (oldMappings == null) ? null : new HashMap<>(oldMappings);
		}

		// Only "properties" is merged; other keys of the new mappings, such as
		// "dynamic_templates", are ignored.
		final Map<String, Object> result = new HashMap<>(oldMappings);
		if (newPartialMappings.containsKey("properties")) {
			final Map<String, Object> newProperties = (Map<String, Object>) newPartialMappings.get("properties");
			if (!result.containsKey("properties")) {
				result.put("properties", new HashMap<>(newProperties));
			} else {
				// Fields are overwritten whole, not merged deeper: old {a:x, b:y} and new {b:z,
				// c:w} give {a:x, b:z, c:w}. The old properties are copied first because they may
				// be the nested map shared with sourceIndexMappings.
				final Map<String, Object> oldProperties = new HashMap<>((Map<String, Object>) result.get("properties"));
				oldProperties.putAll(newProperties);
				result.put("properties", oldProperties);
			}
		}
		return result;
	}
}
