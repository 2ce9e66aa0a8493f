/*
 * Rebuilds one alias-backed index under a new name and moves the alias onto the copy. The
 * constructor validates the source index: it must exist, its name must yield an alias, and it must
 * carry exactly that one alias. It then derives the target name and captures the source settings,
 * mappings and managed configuration. Callers may attach related replication jobs and log services
 * before calling perform(), because the target settings and mappings are worked out from them only
 * at that point. perform() creates the target, copies documents, switches the alias and then
 * deletes or closes the source, deleting the target again if an intermediate step fails.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.es.BpcIndex;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.utils.StringUtil;
import de.solnotor.bpc.logservice.LogServiceModuleInstance;
import de.solnotor.bpc.logservice.LogServiceSettingsException;
import de.solnotor.bpc.logservice.es.ElasticsearchLogService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

import static de.solnotor.bpc.core.exception.CoreErrorCode.REINDEX_ACTION_ALIAS_MISUSAGE;
import static de.solnotor.bpc.core.exception.CoreErrorCode.REINDEX_ACTION_ALIAS_SWITCHING_FAILED;
import static de.solnotor.bpc.core.exception.CoreErrorCode.REINDEX_ACTION_GENERAL_ERROR;
import static de.solnotor.bpc.core.exception.CoreErrorCode.REINDEX_ACTION_INDEX_CREATION_FAILED;
import static de.solnotor.bpc.core.exception.CoreErrorCode.REINDEX_ACTION_INDEX_EXISTS_ALREADY;
import static de.solnotor.bpc.core.exception.CoreErrorCode.REINDEX_ACTION_INDEX_NOT_FOUND;
import static de.solnotor.bpc.core.exception.CoreErrorCode.REINDEX_ACTION_REINDEX_FAILED;
import static de.solnotor.bpc.core.utils.MapUtil.mapOf;

public class ReindexAction {

    private static final Logger LOG = Logger.getLogger(ReindexAction.class.getName());

    private final BundleContext bundleContext;
    private final ElasticsearchService es;
    private final String aliasName;
    private final String sourceIndexName;
    private final String targetIndexName;
    private final boolean copyIndexMapping;
    private final boolean copyMetaData;
    private final boolean deleteSourceIndexAfterwards;
    /**
     * Fallback creation settings, used only when neither the managed configuration nor the related
     * replication jobs supply settings; kept as a raw map and handed on unchanged.
     */
    private final Map defaultIndexCreationSettings;
    /**
     * Fallback dynamic templates, used by getTargetIndexMappings only when the replication jobs
     * yield none and no managed mappings exist.
     */
    private final List defaultDynamicTemplates;

    /**
     * Captured once in the constructor, so later changes to the source index are not seen; perform
     * logs these as the OLD state.
     */
    private final Map<String, Object> sourceIndexSettings;
    /**
     * Base for the target mapping when copyIndexMapping is set; getTargetIndexMappings copies it
     * and never modifies this map itself.
     */
    private final Map<String, Object> sourceIndexMappings;

    /**
     * Configuration collected from the backend bundles for the alias; its "settings" and
     * "mappings" entries take precedence over every other source.
     */
    private final Map<String, Object> managedIndexConfig;

    /**
     * Stays null until the setter is called; existRelatedReplicationJobs treats null and an empty
     * list alike as "no jobs".
     */
    private List<ReplicationJob> relatedReplicationJobs;

    private List<LogServiceModuleInstance> relatedLogServices;


    /**
     * The checks run in a fixed order, and each throws a ReindexActionException with its own code.
     * Example: an index carrying the aliases {a, b} passes the existence and naming checks but
     * fails the size check with ALIAS_MISUSAGE. If the single alias differs from the alias derived
     * from the name, GENERAL_ERROR is thrown.
     */
    public ReindexAction(BundleContext bundleContext, ElasticsearchService es, String indexName, boolean copyIndexMapping, boolean copyMetaData, boolean deleteSourceIndexAfterwards, Map defaultIndexCreationSettings, List defaultDynamicTemplates) throws ReindexActionException {
        LOG.info("ReindexAction bundleContext=" + bundleContext + ", es=..., indexName=" + indexName + ", copyIndexMapping=" + copyIndexMapping + ", copyMetaData=" + copyMetaData + ", deleteSourceIndexAfterwards=" + deleteSourceIndexAfterwards + ", defaultIndexCreationSettings=..., defaultDynamicTemplate=...");

        this.bundleContext = bundleContext;
        this.es = es;
        this.sourceIndexName = indexName;
        this.copyIndexMapping = copyIndexMapping;
        this.copyMetaData = copyMetaData;
        this.deleteSourceIndexAfterwards = deleteSourceIndexAfterwards;
        this.defaultIndexCreationSettings = defaultIndexCreationSettings;
        this.defaultDynamicTemplates = defaultDynamicTemplates;

        try {
            if (!es.existsIndex(sourceIndexName)) {
                throw new ReindexActionException(REINDEX_ACTION_INDEX_NOT_FOUND, "The index '${index}' to reindex does not exist.", mapOf("index", sourceIndexName));
            }

            // A null result is how the service reports a name outside the naming convention, so it
            // is checked before any alias lookup.
            String computedAliasName = es.aliasFromBpcIndexName(indexName);
            if (computedAliasName == null) {
                throw new ReindexActionException(REINDEX_ACTION_GENERAL_ERROR, "Only indices created by the BPC can be reindexed. The index '${index}' does not follow our index naming convention.", mapOf("index", indexName));
            }

            Set<String> aliases = es.getAliasesForIndexName(indexName);
            if (aliases.isEmpty()) {
                throw new ReindexActionException(REINDEX_ACTION_ALIAS_MISUSAGE, "Only indices with an alias can be reindexed. The index '${index}' does not.", mapOf("index", indexName));
            }
            if (aliases.size() != 1) {
                throw new ReindexActionException(REINDEX_ACTION_ALIAS_MISUSAGE, "Wrong alias usage in index '${index}'. An index must have only one alias.", mapOf("index", indexName));
            }
            // Safe to take the first element because the set has just been shown to hold exactly
            // one entry.
            this.aliasName = aliases.iterator().next();
            if (!aliasName.equals(computedAliasName)) {
                throw new ReindexActionException(REINDEX_ACTION_GENERAL_ERROR, "The alias '${aliasFromIndex}' found in the index '${index}' does not match the alias '${aliasFromIndexName}' evaluated from the index name.", mapOf("index", indexName, "aliasFromIndex", aliasName, "aliasFromIndexName", computedAliasName));
            }

            // The target name is derived from the alias, not from the source name; perform rejects
            // the action if an index with this name already exists by then.
            this.targetIndexName = es.newIndexNameForAlias(aliasName);

        } catch (ElasticsearchRelatedException ex) {
            // Only ElasticsearchRelatedException is wrapped here, as GENERAL_ERROR with the
            // original message in the ${error} placeholder and the cause attached.
            throw new ReindexActionException(REINDEX_ACTION_GENERAL_ERROR, "The Reindex action initialization of index '${sourceIndex}' failed due to an Elasticsearch exception: ${error}", mapOf("sourceIndex", sourceIndexName, "error", ex.getMessage()), ex);
        }

        // Read after validation, so these calls run only for a source index that passed every
        // check above.
        this.sourceIndexSettings = es.getSettings(sourceIndexName);
        this.sourceIndexMappings = es.getMapping(sourceIndexName);

        this.managedIndexConfig = BpcIndex.getManagedIndexConfigFromAllBpcBackendBundles(bundleContext, aliasName);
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

    public void setRelatedReplicationJobs(List<ReplicationJob> relatedReplicationJobs) {
        this.relatedReplicationJobs = relatedReplicationJobs;
    }

    private boolean existRelatedReplicationJobs() {
        return (relatedReplicationJobs != null && !relatedReplicationJobs.isEmpty());
    }

    /**
     * Requires all related jobs to agree. Either none has creation settings, and the result is
     * null, or all have equal maps, and that map is returned. Example: jobs [A(s), B(none)] fail
     * at B because a map is already remembered; [B(none), A(s)] fail at A because the counter is
     * 1; [A(s), C(s)] with equal maps return s. With no jobs the result is null.
     */
    private Map<String, ?> getIndexCreationSettingsFromRelatedReplicationJobs() throws ReindexActionException {
        LOG.info("getIndexCreationSettingsFromReplicationJobs");
        Map<String, ?> previousIndexCreationSettings = null;
        if (existRelatedReplicationJobs()) {
            int replicationJobsWithoutIndexCreationSettings = 0;
            boolean indexCreationSettingsAreDifferent = false;
            for (ReplicationJob relatedReplicationJob : relatedReplicationJobs) {
                if (relatedReplicationJob.getTarget().hasIndexCreationSettings()) {
                    Map currentIndexCreationSettings = relatedReplicationJob.getTarget().getIndexCreationSettings();

                    // The counter catches a job with settings that follows one without; the equals
                    // test catches two jobs whose maps differ.
                    if (replicationJobsWithoutIndexCreationSettings > 0 || (previousIndexCreationSettings != null && !currentIndexCreationSettings.equals(previousIndexCreationSettings))) {
                        indexCreationSettingsAreDifferent = true;
                        break;
                    }

                    // Only the first map, or one equal to it, is ever stored, so the returned map
                    // matches every job.
                    previousIndexCreationSettings = currentIndexCreationSettings;
                } else {
                    replicationJobsWithoutIndexCreationSettings++;
                    // jobs with and without index creation settings must not be mixed
                    if (previousIndexCreationSettings != null) {
                        indexCreationSettingsAreDifferent = true;
                        break;
                    }
                }
            }
            if (indexCreationSettingsAreDifferent) {
                throw new ReindexActionException(REINDEX_ACTION_INDEX_CREATION_FAILED, "The index is used by multiple replication jobs and they have different index creation settings.");
            }
        }
        return previousIndexCreationSettings;
    }

    /**
     * Applies the same all-or-none and all-equal rule as the creation settings, here to the jobs'
     * index mappings. A null result means that no job defines mappings.
     */
    private Map<String, ?> getIndexMappingFromRelatedReplicationJobs() throws ReindexActionException {
        LOG.info("getIndexMappingFromRelatedReplicationJobs");
        Map<String, ?> previousIndexMappings = null;
        if (existRelatedReplicationJobs()) {
            int replicationJobsWithoutIndexMappings = 0;
            boolean indexMappingsAreDifferent = false;
            for (ReplicationJob relatedReplicationJob : relatedReplicationJobs) {
                if (relatedReplicationJob.getTarget().hasIndexMappings()) {
                    Map currentIndexMappings = relatedReplicationJob.getTarget().getIndexMappings();

                    if (replicationJobsWithoutIndexMappings > 0 || (previousIndexMappings != null && !currentIndexMappings.equals(previousIndexMappings))) {
                        indexMappingsAreDifferent = true;
                        break;
                    }

                    previousIndexMappings = currentIndexMappings;
                } else {
                    replicationJobsWithoutIndexMappings++;
                    // jobs with and without index mappings must not be mixed
                    if (previousIndexMappings != null) {
                        indexMappingsAreDifferent = true;
                        break;
                    }
                }
            }
            if (indexMappingsAreDifferent) {
                throw new ReindexActionException(REINDEX_ACTION_INDEX_CREATION_FAILED, "The index is used by multiple replication jobs and they have different index mappings.");
            }
        }
        return previousIndexMappings;
    }

    /**
     * Applies the same agreement rule to dynamic templates, comparing the lists with equals. A
     * null result lets getTargetIndexMappings fall back to the default templates.
     */
    private List getDynamicTemplatesFromRelatedReplicationJobs() throws ReindexActionException {
        LOG.info("getDynamicTemplatesFromRelatedReplicationJobs");
        List previousDynamicTemplates = null;
        if (existRelatedReplicationJobs()) {
            int replicationJobsWithoutDynamicTemplates = 0;
            boolean dynamicTemplatesAreDifferent = false;
            for (ReplicationJob relatedReplicationJob : relatedReplicationJobs) {
                if (relatedReplicationJob.getTarget().hasDynamicTemplates()) {
                    List currentDynamicTemplates = relatedReplicationJob.getTarget().getDynamicTemplates();

                    if (replicationJobsWithoutDynamicTemplates > 0 || (previousDynamicTemplates != null && !currentDynamicTemplates.equals(previousDynamicTemplates))) {
                        dynamicTemplatesAreDifferent = true;
                        break;
                    }

                    previousDynamicTemplates = currentDynamicTemplates;
                } else {
                    replicationJobsWithoutDynamicTemplates++;
                    // jobs with and without dynamic templates must not be mixed
                    if (previousDynamicTemplates != null) {
                        dynamicTemplatesAreDifferent = true;
                        break;
                    }
                }
            }
            if (dynamicTemplatesAreDifferent) {
                throw new ReindexActionException(REINDEX_ACTION_INDEX_CREATION_FAILED, "The index is used by multiple replication jobs and they have different dynamic templates.");
            }
        }
        return previousDynamicTemplates;
    }

    public void setRelatedLogServices(List<LogServiceModuleInstance> relatedLogServices) {
        this.relatedLogServices = relatedLogServices;
    }

    private boolean existRelatedLogServices() {
        return (relatedLogServices != null && !relatedLogServices.isEmpty());
    }

    /**
     * Skips log services that have Elasticsearch logging turned off, or whose Es or Fields
     * settings are null. For each parent or child index equal to the alias, it builds mapping
     * properties from the matching fields. Every match must yield equal properties, including a
     * parent and child of the same service that both point at the alias. The result is never null:
     * it is empty when nothing matched.
     */
    private Map<String, ?> getIndexMappingFromRelatedLogServices(String forIndexAlias) throws ReindexActionException {
        LOG.info("getIndexMappingFromRelatedLogServices forIndexAlias=" + forIndexAlias);
        Map<String, ?> previousMappingProperties = null;
        if (relatedLogServices != null && !relatedLogServices.isEmpty()) {
            boolean mappingPropertiesAreDifferent = false;
            for (LogServiceModuleInstance logServiceModuleInstance : relatedLogServices) {
                if (!logServiceModuleInstance.isElasticsearchLoggingEnabled()) {
                    continue;
                }

                try {
                    LogServiceModuleInstance.Es esSettings = logServiceModuleInstance.getEsSettings();
                    LogServiceModuleInstance.Fields fieldsSettings = logServiceModuleInstance.getFieldsSettings();

                    if (esSettings == null || fieldsSettings == null) {
                        continue;
                    }

                    // Parent and child are checked separately, so one service can contribute
                    // through both.
                    if (esSettings.parent != null && !StringUtil.isNullOrEmpty(esSettings.parent.index) && forIndexAlias.equals(esSettings.parent.index)) {
                        Map<String, Object> currentMappingProperties = ElasticsearchLogService.fieldsAsElasticsearchMappingProperties(fieldsSettings.parent);

                        if (previousMappingProperties != null && !currentMappingProperties.equals(previousMappingProperties)) {
                            mappingPropertiesAreDifferent = true;
                            break;
                        }

                        previousMappingProperties = currentMappingProperties;
                    }

                    if (esSettings.child != null && !StringUtil.isNullOrEmpty(esSettings.child.index) && forIndexAlias.equals(esSettings.child.index)) {
                        Map<String, Object> currentMappingProperties = ElasticsearchLogService.fieldsAsElasticsearchMappingProperties(fieldsSettings.child);

                        if (previousMappingProperties != null && !currentMappingProperties.equals(previousMappingProperties)) {
                            mappingPropertiesAreDifferent = true;
                            break;
                        }

                        previousMappingProperties = currentMappingProperties;
                    }

                } catch (LogServiceSettingsException ex) {
                    // A settings error from any considered service aborts the whole lookup;
                    // partial results are discarded.
                    throw new ReindexActionException(REINDEX_ACTION_INDEX_CREATION_FAILED, "The index is used by a log service with invalid Elasticsearch settings.");
                }
            }
            if (mappingPropertiesAreDifferent) {
                throw new ReindexActionException(REINDEX_ACTION_INDEX_CREATION_FAILED, "The index is used by multiple log services and they have different fields settings.");
            }
        }

        // Wraps the properties under "properties" so the result has the shape of a mapping and can
        // go straight into mergeIndexMappings.
        Map<String, Object> mapping = new HashMap<>();
        if (previousMappingProperties != null) {
            mapping.put("properties", previousMappingProperties);
        }
        return mapping;
    }

    public Map<String, Object> getSourceIndexSettings() {
        return sourceIndexSettings;
    }

    public Map<String, Object> getSourceIndexMappings() {
        return sourceIndexMappings;
    }

    /**
     * Precedence is: the managed configuration's "settings" entry, then the agreed replication job
     * settings, then the defaults. The result can be null when all three are absent. Job
     * disagreement throws here, before perform creates anything.
     */
    public Map<String, ?> getTargetIndexSettings() throws ReindexActionException {
        Map<String, ?> targetIndexSettings = null;

        if (targetIndexSettings == null && managedIndexConfig != null && managedIndexConfig.containsKey("settings")) {
            targetIndexSettings = (Map) managedIndexConfig.get("settings");
        }

        if (targetIndexSettings == null && existRelatedReplicationJobs()) {
            targetIndexSettings = getIndexCreationSettingsFromRelatedReplicationJobs();
        }

        if (targetIndexSettings == null) {
            targetIndexSettings = defaultIndexCreationSettings;
        }

        return targetIndexSettings;
    }

    /**
     * Starts from a copy of the source mapping when copyIndexMapping is set. The managed
     * "mappings" entry is merged in if present; otherwise job mappings and log service mappings
     * are merged in, in that order, and then dynamic templates are set. Later merges override
     * earlier properties with the same name.
     */
    public Map<String, Object> getTargetIndexMappings() throws ReindexActionException {
        Map<String, Object> targetIndexMappings = null;
        if (copyIndexMapping && sourceIndexMappings != null) {
            if (existRelatedReplicationJobs()) {
                // With related replication jobs, properties of type "text" are dropped from the
                // copy so that the merged job mappings can define them again.
                targetIndexMappings = new HashMap<>(sourceIndexMappings);
                if (targetIndexMappings.containsKey("properties")) {
                    Map<String, Object> currentProperties = (Map) targetIndexMappings.get("properties");
                    Map<String, Object> cleanedUpProperties = new HashMap<>();
                    for (String fieldName : currentProperties.keySet()) {
                        // Each property value is cast to a Map. The type comparison ignores case,
                        // and a property without a type is kept because null never equals "text".
                        // Example: {title:{type:text}, id:{type:keyword}} becomes
                        // {id:{type:keyword}}; if only text fields exist, the "properties" key is
                        // removed entirely.
                        Map fieldValue = (Map) currentProperties.get(fieldName);
                        String type = (String) fieldValue.get("type");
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
            } else if (existRelatedLogServices()) {
                targetIndexMappings = new HashMap<>(sourceIndexMappings);
            } else {
                targetIndexMappings = new HashMap<>(sourceIndexMappings);
            }
        }

        // When managed mappings exist, job mappings, log service mappings and the dynamic template
        // handling below are all skipped, so any dynamic_templates copied from the source stay as
        // they are.
        if (managedIndexConfig != null && managedIndexConfig.containsKey("mappings")) {
            targetIndexMappings = mergeIndexMappings(targetIndexMappings, (Map) managedIndexConfig.get("mappings"));
        } else {

            if (existRelatedReplicationJobs()) {
                Map replicationJobsMappings = getIndexMappingFromRelatedReplicationJobs();
                if (replicationJobsMappings != null && !replicationJobsMappings.isEmpty()) {
                    targetIndexMappings = mergeIndexMappings(targetIndexMappings, replicationJobsMappings);
                }
            }

            if (existRelatedLogServices()) {
                // Log service entries are matched against the alias name, not the index name,
                // since that is how those services reference the index.
                Map logServicesMappings = getIndexMappingFromRelatedLogServices(this.aliasName);
                if (logServicesMappings != null && !logServicesMappings.isEmpty()) {
                    targetIndexMappings = mergeIndexMappings(targetIndexMappings, logServicesMappings);
                }
            }

            // Templates come from the agreeing jobs, or else from the defaults. A non-empty list
            // replaces the key; otherwise any templates copied from the source are removed.
            List dynamicTemplates = null;
            if (dynamicTemplates == null && existRelatedReplicationJobs()) {
                dynamicTemplates = getDynamicTemplatesFromRelatedReplicationJobs();
            }
            if (dynamicTemplates == null) {
                dynamicTemplates = this.defaultDynamicTemplates;
            }

            if (dynamicTemplates != null && !dynamicTemplates.isEmpty()) {
                // Needed when copying was off and no merge produced a map, so that templates alone
                // still yield a mapping.
                if (targetIndexMappings == null) {
                    targetIndexMappings = new HashMap<>();
                }
                targetIndexMappings.put("dynamic_templates", dynamicTemplates);
            } else {
                if (targetIndexMappings != null) {
                    targetIndexMappings.remove("dynamic_templates");
                }
            }
        }
        return targetIndexMappings;
    }

    /**
     * The steps run in a fixed order. The target is checked, its settings and mappings are
     * computed, then it is created, metadata is copied, the source is flushed and reindexed, and
     * the alias is moved. Until the alias move succeeds, the source index is left untouched. Each
     * failure from metadata copying up to the alias move deletes the target before rethrowing, so
     * a failed run leaves no half-built target behind.
     */
    public void perform() throws ReindexActionException {
        LOG.info("perform");
        long startTime = System.currentTimeMillis();
        try {
            LOG.info("Reindex started:");
            LOG.info("Alias ......................: " + aliasName);
            LOG.info("Source index ...............: " + sourceIndexName);
            LOG.info("Target index ...............: " + targetIndexName);
            LOG.info("copyIndexMapping ...........: " + copyIndexMapping);
            LOG.info("copyMetaData ...............: " + copyMetaData);
            LOG.info("deleteSourceIndexAfterwards : " + deleteSourceIndexAfterwards);

            // Checked before anything is computed or created, so an existing index with the target
            // name is never modified.
            if (es.existsIndex(targetIndexName)) {
                throw new ReindexActionException(REINDEX_ACTION_INDEX_EXISTS_ALREADY, "The target index '${index}' exists already.", mapOf("index", targetIndexName));
            }

            // Both values are computed before creation, so conflicting job or log service
            // definitions abort the action while nothing has been created yet.
            Map<String, ?> targetIndexSettings = getTargetIndexSettings();
            Map<String, Object> targetIndexMappings = getTargetIndexMappings();

            LOG.info("to compare...\n\n" +
                    "--- Index Settings ---\n" +
                    "OLD (" + sourceIndexName + "): " + sourceIndexSettings + "\n\n" +
                    "NEW (" + targetIndexName + "): " + targetIndexSettings + "\n\n" +
                    "--- Index Mappings---\n" +
                    "OLD (" + sourceIndexName + "): " + sourceIndexMappings + "\n\n" +
                    "NEW (" + targetIndexName + "): " + targetIndexMappings + "\n");

            try {
                es.createIndex(null, targetIndexName, targetIndexSettings, targetIndexMappings);
            } catch (Exception ex) {
                throw new ReindexActionException(REINDEX_ACTION_INDEX_CREATION_FAILED, "The target index '${index}' could not be created.", mapOf("index", targetIndexName), ex);
            }

            // Metadata is copied only when requested and when the source returns a non-null map.
            if (copyMetaData) {
                Map<String, Object> sourceIndexMetaData = es.getMetaDataValues(sourceIndexName);
                if (sourceIndexMetaData != null) {
                    try {
                        es.setMetaDataValues(targetIndexName, sourceIndexMetaData);
                    } catch (Exception ex) {
                        // The index created above is deleted again so that the failed action does
                        // not leave it behind.
                        es.deleteIndex(targetIndexName);
                        throw new ReindexActionException(REINDEX_ACTION_INDEX_CREATION_FAILED, "Could not set the meta data values of the source index '${sourceIndex}' to the target index '${targetIndex}'.", mapOf("sourceIndex", sourceIndexName, "targetIndex", targetIndexName), ex);
                    }
                }
            }

            try {
                // A flush failure also deletes the target; it is rethrown unchanged, and the outer
                // catch then wraps it as GENERAL_ERROR.
                es.flushIndices(sourceIndexName);
            } catch (ElasticsearchRelatedException ex) {
                es.deleteIndex(targetIndexName);
                throw ex;
            }

            try {
                es.reindex(sourceIndexName, targetIndexName, null);
            } catch (ElasticsearchRelatedException ex) {
                es.deleteIndex(targetIndexName);
                throw new ReindexActionException(REINDEX_ACTION_REINDEX_FAILED, "Reindexing the source index '${sourceIndex}' to the target index '${targetIndex}' failed.", mapOf("sourceIndex", sourceIndexName, "targetIndex", targetIndexName), ex);
            }

            try {
                // Any exception here deletes the target; the source has not been deleted or closed
                // at this point.
                es.moveAlias(sourceIndexName, targetIndexName);
            } catch (Exception ex) {
                es.deleteIndex(targetIndexName);
                throw new ReindexActionException(REINDEX_ACTION_ALIAS_SWITCHING_FAILED, "Moving the alias '${alias}' from the source index '${sourceIndex}' to the target index '${targetIndex}' failed.", mapOf("alias", aliasName, "sourceIndex", sourceIndexName, "targetIndex", targetIndexName), ex);
            }

            // The attachments pipeline for the alias is prepared only when jobs or log services
            // were attached.
            if (existRelatedReplicationJobs() || existRelatedLogServices()) {
                es.prepareAttachmentsPipeline(aliasName);
            }


            if (deleteSourceIndexAfterwards) {
                es.deleteIndex(sourceIndexName);
            } else {
                // The source is closed rather than deleted. Indices carrying the alias, minus the
                // new target, are then handed to the shadow-copy helper with the count 1, and
                // every name it returns is deleted. Removing the target first keeps it out of that
                // deletion list.
                es.closeIndex(sourceIndexName);

                List<String> allIndices = es.getAllBpcIndexNamesWithAlias(aliasName);
                allIndices.remove(targetIndexName);
                List<String> indicesToDelete = ShadowCopyTask.getElasticsearchIndiceNamesToDelete(allIndices, 1);
                for (String indiceToDelete : indicesToDelete) {
                    es.deleteIndex(indiceToDelete);
                }
            }

        } catch (ElasticsearchRelatedException ex) {
            // Elasticsearch errors from the steps not wrapped individually, such as the flush,
            // metadata reads or source cleanup, end up here as GENERAL_ERROR.
            throw new ReindexActionException(REINDEX_ACTION_GENERAL_ERROR, "Reindex of index '${sourceIndex}' failed due to an Elasticsearch exception: ${error}", mapOf("sourceIndex", sourceIndexName, "error", ex.getMessage()), ex);
        } finally {
            // Runs on success and failure alike; integer division truncates, so 2999 ms is logged
            // as 2 seconds.
            LOG.info("Reindex finished in " + ((System.currentTimeMillis() - startTime) / 1000) + " seconds");
        }
    }

    /**
     * Either argument may be null: if one is null, a shallow copy of the other is returned, and if
     * both are, null is returned. Otherwise only "properties" is merged, and other top-level keys
     * of the new map are ignored. Example: old properties {a:x, b:y} and new {b:z, c:w} give {a:x,
     * b:z, c:w}. Whole field definitions are replaced, not merged. Neither input map is modified.
     */
    private Map<String, Object> mergeIndexMappings(Map oldMappings, Map newPartialMappings) {
        if (oldMappings == null) {
            return newPartialMappings == null ? null : new HashMap<>(newPartialMappings);
        } else if (newPartialMappings == null) {
            return oldMappings == null ? null : new HashMap<>(oldMappings);
        }

        Map<String, Object> result = new HashMap<>(oldMappings);
        if (newPartialMappings.containsKey("properties")) {
            Map<String, Object> newProperties = (Map) newPartialMappings.get("properties");
            if (!result.containsKey("properties")) {
                result.put("properties", new HashMap<>(newProperties));
            } else {
                Map<String, Object> oldProperties = new HashMap<>((Map) result.get("properties"));
                oldProperties.putAll(newProperties);
                result.put("properties", oldProperties);
            }
        }
        return result;
    }
}
