/*
 * Collects managed index configurations keyed by alias name, either from every
 * managed_indices.json file inside an OSGi bundle or from an already parsed map. Both public
 * constructors end in createManagedIndexConfigsFromJson, which reads the "managedIndices" list and
 * keeps only entries that have an alias. The bundle path first skips bundles that are not BPC
 * backend bundles, then loads each matching file and merges the per-file results into one map. No
 * method here changes the map after construction; size, isEmpty, getAll and iteration all read the
 * same values.
 */
package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.opensearch.ManagedIndexConfig;
import de.solnotor.bpc.core.utils.BpcBundleUtil;
import de.solnotor.bpc.module.JsonDefaultsUtil;
import de.solnotor.bpc.util.StringUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.osgi.framework.Bundle;

public class ManagedIndexConfigs implements Iterable<ManagedIndexConfig>{

    /**
     * Alias name to config; a later entry with an alias already present replaces the earlier one.
     */
    private Map<String, ManagedIndexConfig>  managedIndexConfigs;

    private ManagedIndexConfigs() {}

    public ManagedIndexConfigs(Bundle bundle) {
        // A null bundle, a bundle that is not a backend bundle, or one with no matching files
        // gives an empty map, never null.
        managedIndexConfigs = loadAllManagedIndexConfigsFromBundle(bundle);
    }

    public ManagedIndexConfigs(Map<String, Object> managedIndicesConfigMap) {
        // A null map or one without a "managedIndices" key gives an empty collection.
        managedIndexConfigs = createManagedIndexConfigsFromJson(managedIndicesConfigMap);
    }

    public boolean isEmpty() {
        return managedIndexConfigs.isEmpty();
    }

    public int size() {
        return managedIndexConfigs.size();
    }

    public List<ManagedIndexConfig> getAll() {
        // Returns a copy whose order follows HashMap iteration and is not specified.
        return new ArrayList<>(managedIndexConfigs.values());
    }

    private Map<String, ManagedIndexConfig> loadAllManagedIndexConfigsFromBundle(Bundle bundle) {

        // fetch data from "managed_indices.json" files in the bundle

        // <aliasName, ManagedIndexConfig>

        Map<String, ManagedIndexConfig> managedIndexConfigsFromAllFilesInBundle = new HashMap<>();

        if (bundle == null)
            return managedIndexConfigsFromAllFilesInBundle;

        // only consider bpc backend bundles
        if (!BpcBundleUtil.isBpcBackendBundle(bundle))
            return managedIndexConfigsFromAllFilesInBundle;

        final String managedIndicesFileName = "managed_indices.json";

        Set<URL> urlsToManagedIndicesFiles = BpcBundleUtil.getFilesInBundle(bundle, managedIndicesFileName);

        if (urlsToManagedIndicesFiles.isEmpty())
            return managedIndexConfigsFromAllFilesInBundle;

        for (URL urlToManagedIndicesFile : urlsToManagedIndicesFiles) {

            // Only the path part of the URL is kept, and it is used as the file's location inside
            // the same bundle.
            String filePath = urlToManagedIndicesFile.getFile();

            Map<String, ManagedIndexConfig> managedIndexConfigsFromFile
                    = loadManagedIndexConfigsFromBundleAtFilePath(bundle, filePath);

            // The per-file load returns null only for a null bundle or an empty path; otherwise it
            // returns a map, which may be empty.
            if (managedIndexConfigsFromFile != null)
                managedIndexConfigsFromAllFilesInBundle.putAll(managedIndexConfigsFromFile);
        }

        return managedIndexConfigsFromAllFilesInBundle;
    }

    private Map<String, ManagedIndexConfig> loadManagedIndexConfigsFromBundleAtFilePath(Bundle bundle, String filePath) {

        if (bundle == null || StringUtil.isNullOrEmpty(filePath))
            return null;

        Map<String, Object> managedIndicesConfigMap = JsonDefaultsUtil.loadJsonFileAsMap(bundle, filePath);

        return createManagedIndexConfigsFromJson(managedIndicesConfigMap);
    }

    private Map<String, ManagedIndexConfig> createManagedIndexConfigsFromJson(Map<String, Object> managedIndicesConfigMap) {

        Map<String, ManagedIndexConfig>  managedIndexConfigs = new HashMap<>();

        if (managedIndicesConfigMap == null || !managedIndicesConfigMap.containsKey("managedIndices"))
            return managedIndexConfigs;

        // The unchecked cast assumes the value is a list of JSON objects read as maps.
        List<Map<String, Object>> managedIndices = (List<Map<String, Object>>) managedIndicesConfigMap.get("managedIndices");

        for (Map<String, Object> indexConfiguration : managedIndices) {

            ManagedIndexConfig managedIndexConfig = new ManagedIndexConfig(indexConfiguration);

            // Entries without an alias are dropped silently. Example: entries with aliases "a",
            // "b" and "a" leave two configs, with "a" taken from the third entry.
            if (managedIndexConfig.hasAliasName())
                managedIndexConfigs.put(managedIndexConfig.getAliasName(), managedIndexConfig);
        }

        return managedIndexConfigs;
    }

    @NotNull
    @Override
    public Iterator<ManagedIndexConfig> iterator() {
        // Iterates the live values of the internal map in HashMap order, not over a copy as getAll
        // does.
        return managedIndexConfigs.values().iterator();
    }
}
