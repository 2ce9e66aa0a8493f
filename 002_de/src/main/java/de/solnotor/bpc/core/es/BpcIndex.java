/*
 * Reads managed index definitions from managed_indices.json files and creates Elasticsearch
 * indices from them. Two lookups scan every BPC backend bundle of the OSGi framework, one
 * collecting all entries of the managedIndices list by name, the other returning the first match
 * for one alias. isManagedIndex and createManagedIndex instead read a managed_indices.json loaded
 * through JsonDefaultsUtil without a bundle argument. Creation takes settings and mappings from
 * the matching entry and falls back to the core module's esIndexCreationSettings when the entry
 * has no settings.
 */
package de.solnotor.bpc.core.es;

import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.utils.BpcBundleUtil;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.StringUtil;
import de.solnotor.bpc.module.JsonDefaultsUtil;

import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public class BpcIndex {

    private final static Logger LOG = Logger.getLogger(BpcIndex.class.getName());

    /**
     * Maps each entry's name to its whole configuration map; a null bundle context yields an empty
     * map. Entries without a name are skipped, and when several files define the same name the
     * last one scanned wins, in getBundles and findEntries order.
     */
    public static Map<String, Map<String, Object>> getManagedIndexConfigsFromAllBpcBackendBundles(BundleContext bundleContext) {

        LOG.info("getManagedIndexConfigsFromAllBpcBackendBundles bundleContext=...");

        Map<String, Map<String, Object>> result = new HashMap<>();

        if (bundleContext != null) {
            for (Bundle bundle : bundleContext.getBundles()) {
                if (BpcBundleUtil.isBpcBackendBundle(bundle)) {

                    // bundles without a managed_indices.json return null here, which can be ignored
                    Enumeration<URL> entries = bundle.findEntries("/", "managed_indices.json", true);
                    if (entries != null) {
                        // findEntries searches recursively from the bundle root, so one bundle may
                        // yield several managed_indices.json files, and each is merged into the
                        // result.
                        while (entries.hasMoreElements()) {

                            final URL entry = entries.nextElement();
                            final String filePath = entry.getFile();
                            final Map<String, Object> managedIndicesConfigMap = JsonDefaultsUtil.loadJsonFileAsMap(bundle, filePath);
                            if (managedIndicesConfigMap != null) {
                                if (managedIndicesConfigMap.containsKey("managedIndices")) {

                                    // Unchecked cast: managedIndices must be a JSON array of
                                    // objects, otherwise a ClassCastException escapes; files for
                                    // which the loader returns null or that lack the key are
                                    // skipped.
                                    final List<Map<String, Object>> managedIndices =
                                            (List<Map<String, Object>>) managedIndicesConfigMap.get("managedIndices");
                                    for (Map<String, Object> indexConfiguration : managedIndices) {
                                        final String indexAlias = (String) indexConfiguration.get("name");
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
        }

        return result;

    }

    /**
     * Unlike the map variant, matches case-insensitively through getManagedIndexConfig and stops
     * at the first match, so earlier bundles take precedence. Returns null for a null or empty
     * alias or when nothing matches; bundleContext must not be null here.
     */
    public static Map<String, Object> getManagedIndexConfigFromAllBpcBackendBundles(BundleContext bundleContext, String indexAliasName) {

        LOG.info("getManagedIndexConfigFromAllBpcBackendBundles bundleContext=..., indexAliasName=" + indexAliasName);

        if (StringUtil.isNullOrEmpty(indexAliasName)) {
            return null;
        }

        for (Bundle bundle : bundleContext.getBundles()) {
            if (BpcBundleUtil.isBpcBackendBundle(bundle)) {

                // bundles without a managed_indices.json return null here, which can be ignored
                Enumeration<URL> entries = bundle.findEntries("/", "managed_indices.json", true);
                if (entries != null) {
                    while (entries.hasMoreElements()) {

                        final URL entry = entries.nextElement();
                        final String filePath = entry.getFile();
                        final Map<String, Object> managedIndicesConfigMap = JsonDefaultsUtil.loadJsonFileAsMap(bundle, filePath);

                        final Map<String, Object> managedIndexConfigMap = getManagedIndexConfig(indexAliasName, managedIndicesConfigMap);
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
     * Returns the first entry of one parsed file whose name equals the alias ignoring case, e.g.
     * alias "Orders" matches name "orders"; a null map, a missing key or unnamed entries give no
     * match.
     */
    private static Map<String, Object> getManagedIndexConfig(String indexAliasName, Map<String, Object> managedIndicesConfigMap) {

        LOG.info("getManagedIndexConfig indexAliasName=" + indexAliasName + ", managedIndicesConfigMap=...");

        if (managedIndicesConfigMap != null) {
            if (managedIndicesConfigMap.containsKey("managedIndices")) {

                final List<Map<String, Object>> managedIndices =
                        (List<Map<String, Object>>) managedIndicesConfigMap.get("managedIndices");
                for (Map<String, Object> indexConfiguration : managedIndices) {
                    String name = (String) indexConfiguration.get("name");
                    if (name != null) {
                        if (name.equalsIgnoreCase(indexAliasName)) {
                            return indexConfiguration;
                        }
                    }
                }

            }
        }

        return null;

    }

    /**
     * Uses the JsonDefaultsUtil overload without a bundle instead of scanning backend bundles,
     * then looks the alias up in that one file.
     */
    private static Map<String, Object> getManagedIndexConfigFromCoreBundle(String indexAliasName) {

        LOG.info("getManagedIndexConfigFromCoreBundle indexAliasName=" + indexAliasName);

        Map<String, Object> managedIndicesConfigMap = JsonDefaultsUtil.loadJsonFileAsMap("managed_indices.json");
        return getManagedIndexConfig(indexAliasName, managedIndicesConfigMap);

    }

    /**
     * True only if that file holds an entry for the alias, compared ignoring case; configurations
     * in backend bundles are not consulted.
     */
    public static boolean isManagedIndex(String indexAliasName) {

        Map<String, Object> indexConfiguration = getManagedIndexConfigFromCoreBundle(indexAliasName);
        return indexConfiguration != null;

    }

    /**
     * Delegates with a null index name and addAlias true, returning the service's result.
     */
    public static String createManagedIndex(ElasticsearchService es, String indexAliasName) throws ElasticsearchRelatedException {

        LOG.info("createManagedIndex es=..., indexAliasName=" + indexAliasName);

        return createManagedIndex(es, indexAliasName, null, true);

    }

    /**
     * When addAlias is false the alias only selects the configuration and null is passed as alias
     * to createIndex. Mappings stay null when the entry has none, while settings fall back to the
     * core module defaults, which may be null as well.
     */
    public static String createManagedIndex(ElasticsearchService es, String indexAliasName, String indexName, boolean addAlias) throws ElasticsearchRelatedException {

        LOG.info("createManagedIndexWithoutAlias es=..., indexAliasName=" + indexAliasName + ", indexName=" + indexName + ", addAlias=" + addAlias);

        Map<String, Object> indexConfiguration = getManagedIndexConfigFromCoreBundle(indexAliasName);

        Map<String, ?> settings = null;
        if (indexConfiguration != null) {
            if (indexConfiguration.containsKey("settings")) {
                settings = (Map<String, ?>) indexConfiguration.get("settings");
            }
        }
        if (settings == null) {
            settings = BpcIndex.getDefaultIndexSettingsFromCoreModule();
        }

        Map<String, Object> mappings = null;
        if (indexConfiguration != null) {
            if (indexConfiguration.containsKey("mappings")) {
                mappings = (Map<String, Object>) indexConfiguration.get("mappings");
            }
        }

        return es.createIndex(addAlias ? indexAliasName : null, indexName, settings, mappings);

    }

    /**
     * Looks up CoreModule through a ModuleManager service tracker closed by try-with-resources and
     * reads esIndexCreationSettings as a map. Any exception is swallowed and yields null, so index
     * creation then proceeds with null settings.
     */
    private static Map<String, ?> getDefaultIndexSettingsFromCoreModule() {

        BundleContext bundleContext = FrameworkUtil.getBundle(BpcIndex.class).getBundleContext();

        try {
            try (BpcServicesTracker<ModuleManager> moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class)) {

                CoreModule coreModule = moduleManagerTracker.getService().getModuleByClass(CoreModule.class);
                return coreModule.getConfiguration().getSettingValue("esIndexCreationSettings").asMap(null);

            }
        }
        catch (Exception ex) {
            // no default settings available
        }

        return null;

    }

}
