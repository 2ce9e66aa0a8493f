/*
 * Reads managed-index definitions, which are entries of a "managedIndices" list in
 * managed_indices.json files, and uses them to create Elasticsearch indices. One group of methods
 * scans every BPC backend bundle in the OSGi framework. isManagedIndex and createManagedIndex
 * instead read only the file loaded through the single-argument loadJsonFileAsMap. Each definition
 * is a map keyed by "name" (the alias) with optional "settings", "mappings" and "create_on_start"
 * entries. prepareManagedIndices takes an already loaded file map and creates the missing indices
 * it lists.
 */
package de.solnotor.bpc.core.es;

import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.utils.BpcBundleUtil;
import de.solnotor.bpc.core.utils.StringUtil;
import de.solnotor.bpc.module.JsonDefaultsUtil;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class ManagedIndicesHandler {

    private final static Logger LOG = Logger.getLogger(ManagedIndicesHandler.class.getName());


    private final BundleContext bundleContext;

    private final ElasticsearchService es;


    public ManagedIndicesHandler(BundleContext bundleContext, ElasticsearchService es) {
        this.bundleContext = bundleContext;
        this.es = es;
    }

    public BundleContext getBundleContext() {
        return bundleContext;
    }


    /**
     * Merges definitions from all backend bundles into one map keyed by alias name. A name defined
     * in several files keeps whichever was read last, following bundle and file iteration order.
     * Entries without a name are dropped, and a null bundle context yields an empty map.
     */
    public Map<String, Map<String, Object>> getManagedIndexConfigsFromAllBpcBackendBundles() {
        LOG.info("getManagedIndexConfigsFromAllBpcBackendBundles");
        Map<String, Map<String, Object>> result = new HashMap<>();
        if (this.bundleContext != null) {
            for (Bundle bundle : this.bundleContext.getBundles()) {
                if (BpcBundleUtil.isBpcBackendBundle(bundle)) {
                    Set<URL> urlsToManagedIndicesFiles = BpcBundleUtil.getFilesInBundle(bundle, "managed_indices.json");
                    if (!urlsToManagedIndicesFiles.isEmpty()) {
                        for (URL urlToManagedIndicesFile : urlsToManagedIndicesFiles) {
                            String filePath = urlToManagedIndicesFile.getFile();
                            Map<String, Object> managedIndicesConfigMap = JsonDefaultsUtil.loadJsonFileAsMap(bundle, filePath);
                            if (managedIndicesConfigMap != null && managedIndicesConfigMap.containsKey("managedIndices")) {
                                List<Map<String, Object>> managedIndices = (List<Map<String, Object>>) managedIndicesConfigMap.get("managedIndices");
                                for (Map<String, Object> indexConfiguration : managedIndices) {
                                    String indexAlias = (String) indexConfiguration.get("name");
                                    if (indexAlias != null) {
                                        result.put(indexAlias, indexConfiguration);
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
     * Unlike the bulk scan, names match ignoring case and the first match wins, so duplicates in
     * later bundles are never seen; a null or empty name returns null at once.
     */
    public Map<String, Object> getManagedIndexConfigFromAllBpcBackendBundles(String indexAliasName) {
        LOG.info("getManagedIndexConfigFromAllBpcBackendBundles indexAliasName=" + indexAliasName);
        if (StringUtil.isNullOrEmpty(indexAliasName)) {
            return null;
        }
        for (Bundle bundle : this.bundleContext.getBundles()) {
            if (BpcBundleUtil.isBpcBackendBundle(bundle)) {
                Set<URL> urlsToManagedIndicesFiles = BpcBundleUtil.getFilesInBundle(bundle, "managed_indices.json");
                if (!urlsToManagedIndicesFiles.isEmpty()) {
                    for (URL urlToManagedIndicesFile : urlsToManagedIndicesFiles) {
                        String filePath = urlToManagedIndicesFile.getFile();
                        Map<String, Object> managedIndicesConfigMap = JsonDefaultsUtil.loadJsonFileAsMap(bundle, filePath);
                        Map<String, Object> managedIndexConfigMap = getManagedIndexConfig(indexAliasName, managedIndicesConfigMap);
                        if (managedIndexConfigMap != null) {
                            return managedIndexConfigMap;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns null when the file map is null, has no "managedIndices" list, or has no entry whose
     * name equals the alias ignoring case.
     */
    private Map<String, Object> getManagedIndexConfig(String indexAliasName, Map<String, Object> managedIndicesConfigMap) {
        LOG.info("getManagedIndexConfig indexAliasName=" + indexAliasName + ", managedIndicesConfigMap=...");
        if (managedIndicesConfigMap != null && managedIndicesConfigMap.containsKey("managedIndices")) {
            List<Map<String, Object>> managedIndices = (List<Map<String, Object>>) managedIndicesConfigMap.get("managedIndices");
            for (Map<String, Object> indexConfiguration : managedIndices) {
                String name = (String) indexConfiguration.get("name");
                if (name != null && name.equalsIgnoreCase(indexAliasName)) {
                    return indexConfiguration;
                }
            }
        }
        return null;
    }

    private Map<String, Object> getManagedIndexConfigFromCoreBundle(String indexAliasName) {
        LOG.info("getManagedIndexConfigFromCoreBundle indexAliasName=" + indexAliasName);
        Map<String, Object> managedIndicesConfigMap = JsonDefaultsUtil.loadJsonFileAsMap("managed_indices.json");
        return getManagedIndexConfig(indexAliasName, managedIndicesConfigMap);
    }

    public boolean isManagedIndex(String indexAliasName) {
        Map<String, Object> indexConfiguration = getManagedIndexConfigFromCoreBundle(indexAliasName);
        return indexConfiguration != null;
    }


    /**
     * Convenience form with no explicit index name and the alias attached, so the created index is
     * reachable under indexAliasName.
     */
    public String createManagedIndex(String indexAliasName) throws ElasticsearchRelatedException {
        LOG.info("createManagedIndex indexAliasName=" + indexAliasName);
        return createManagedIndex(indexAliasName, null, true);
    }

    public String createManagedIndex(String indexAliasName, String indexName, boolean addAlias) throws ElasticsearchRelatedException {
        LOG.info("createManagedIndexWithoutAlias indexAliasName=" + indexAliasName + ", indexName=" + indexName + ", addAlias=" + addAlias);
        // Creation looks up the definition only in the file from the single-argument loader, not
        // in the backend bundles, so an alias defined only in a backend bundle gets default
        // settings and no mappings.
        Map<String, Object> indexConfiguration = getManagedIndexConfigFromCoreBundle(indexAliasName);
        Map<String, ?> settings = null;
        if (indexConfiguration != null && indexConfiguration.containsKey("settings")) {
            settings = (Map<String, ?>) indexConfiguration.get("settings");
        }
        if (settings == null) {
            // Settings fall back to the service defaults when the definition is missing or lacks
            // "settings"; mappings have no fallback and may reach createIndex as null.
            settings = es.getDefaultIndexCreationSettings();
        }
        Map<String, Object> mappings = null;
        if (indexConfiguration != null && indexConfiguration.containsKey("mappings")) {
            mappings = (Map<String, Object>) indexConfiguration.get("mappings");
        }
        // With addAlias false, null is passed in place of the alias so the index is created
        // without one; the returned string is whatever createIndex returns.
        return es.createIndex(addAlias ? indexAliasName : null, indexName, settings, mappings);
    }


    public void prepareManagedIndices(Map<String, Object> managedIndicesConfigMap) throws ElasticsearchRelatedException {
        LOG.info("prepareManagedIndices managedIndicesConfigMap=...");
        if (managedIndicesConfigMap != null && managedIndicesConfigMap.containsKey("managedIndices")) {
            List<Map<String, Object>> managedIndices = (List<Map<String, Object>>) managedIndicesConfigMap.get("managedIndices");
            for (Map<String, Object> indexConfiguration : managedIndices) {
                // Creation on start is opt-out: a missing flag means create, while any value other
                // than Boolean.TRUE skips the entry, including false and the string "true".
                if (indexConfiguration.containsKey("create_on_start") && !indexConfiguration.get("create_on_start").equals(Boolean.TRUE)) {
                    continue;
                }
                String aliasName = (String) indexConfiguration.get("name");

                // An index is created only when nothing answers to the name yet. For example,
                // alias "logs" already pointing at index "logs-1" is skipped because the alias
                // lookup is non-empty.
                if (aliasName != null && !es.existsIndex(aliasName) && es.getIndexNamesWithAlias(aliasName).size() == 0) {
                    LOG.finest("No index or alias with name " + aliasName + " found. Create index now.");
                    Map<String, Object> mappings = (Map<String, Object>) indexConfiguration.get("mappings");
                    Map<String, Object> settings = (Map<String, Object>) indexConfiguration.get("settings");
                    // Unlike createManagedIndex, missing settings are passed here as null rather
                    // than replaced by getDefaultIndexCreationSettings.
                    es.createIndex(aliasName, settings, mappings);
                } else {
                    LOG.info("Skip creation of existing index or alias " + aliasName);
                }
            }
        }
    }

}
