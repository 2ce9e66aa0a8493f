/*
 * Compares two maps of index descriptions, a source and a target, after dropping from each any
 * index that is hidden, not in state "open" or not BPC-conform. Indices are paired by equal name
 * first and otherwise through a shared alias, so "orders-v1" on the source and "orders-v2" on the
 * target count as the same index when both carry the alias "orders". getIndicesDiff reports names
 * missing on either side and paired indices whose document counts differ. It returns an empty map
 * when the filtered maps are equal.
 */
package de.solnotor.bpc.core.deployment;

import de.solnotor.bpc.api.service.IndexInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class DeploymentIndicesDiffer {

    private static final Logger LOG = Logger.getLogger(DeploymentIndicesDiffer.class.getName());

    /**
     * Filtered copies made in the constructor; the getters return these maps, not the ones passed
     * in.
     */
    private final Map<String, IndexInfo> sourceIndices;
    private final Map<String, IndexInfo> targetIndices;

    public DeploymentIndicesDiffer(Map<String, IndexInfo> sourceIndices, Map<String, IndexInfo> targetIndices) {
        this.sourceIndices = filterDeployableIndices(sourceIndices);
        this.targetIndices = filterDeployableIndices(targetIndices);
    }

    public Map<String, IndexInfo> getSourceIndices() {
        return sourceIndices;
    }

    public Map<String, IndexInfo> getTargetIndices() {
        return targetIndices;
    }

    public boolean isSourceAndTargetEqual() {
        LOG.info("isSourceAndTargetEqual");

        // Uses Map.equals, so the result depends on how IndexInfo defines equals; when it holds,
        // getIndicesDiff skips every other comparison.
        return sourceIndices.equals(targetIndices);
    }

    public Map<String, Object> getIndicesDiff() {
        LOG.info("getIndicesDiff");

        Map<String, Object> result = new HashMap<>();
        // Equal maps yield an empty result with none of the three keys, so callers must treat an
        // absent key as no difference.
        if (!isSourceAndTargetEqual()) {
            result.put("missingIndicesOnTarget", evalNamesOfMissingIndices(sourceIndices, targetIndices));
            // The same routine with its arguments swapped gives the indices present only on the
            // target.
            result.put("missingIndicesOnSource", evalNamesOfMissingIndices(targetIndices, sourceIndices));
            result.put("differentIndices", evalNamesOfDifferentIndices(sourceIndices, targetIndices));
        }
        return result;
    }

    /**
     * Returns the names of indices that exist on the source but not on the target.
     */
    private Set<String> evalNamesOfMissingIndices(Map<String, IndexInfo> sourceIndices,
            Map<String, IndexInfo> targetIndices) {
        LOG.info("evalNamesOfMissingIndices sourceIndices=..., targetIndices=...");

        Set<String> result = new HashSet<>();
        // An index without a same-named match on the other side is reported when none of
        // its aliases matches an index there. An index with no aliases is therefore always reported.
        for (String sourceIndexName : sourceIndices.keySet()) {
            if (targetIndices.containsKey(sourceIndexName)) {
                // the source index name exist on the target, so it is not missing on the target
                continue;
            }
            IndexInfo sourceIndexInfo = sourceIndices.get(sourceIndexName);
            boolean aliasFound = false;
            // getAliases is iterated without a null check, so it must return a collection,
            // possibly an empty one.
            for (String sourceAlias : sourceIndexInfo.getAliases()) {
                String targetIndexName = getIndexNameForAlias(sourceAlias, targetIndices);
                if (targetIndexName != null) {
                    aliasFound = true;
                }
            }
            if (!aliasFound) {
                result.add(sourceIndexName);
            }
        }
        return result;
    }

    /**
     * Returns the first target index whose aliases contain the given alias; with several matches
     * the choice follows HashMap iteration order. Returns null for a null alias, a null map or no
     * match.
     */
    private String getIndexNameForAlias(String sourceAlias, Map<String, IndexInfo> targetIndices) {
        if (sourceAlias == null || targetIndices == null) {
            return null;
        }
        for (String targetIndexName : targetIndices.keySet()) {
            IndexInfo targetIndexInfo = targetIndices.get(targetIndexName);
            for (String targetAlias : targetIndexInfo.getAliases()) {
                if (targetAlias.equals(sourceAlias)) {
                    return targetIndexName;
                }
            }
        }
        return null;
    }

    /**
     * Returns the names of indices whose doc count is different on the source vs. target.
     */
    private Set<String> evalNamesOfDifferentIndices(Map<String, IndexInfo> sourceIndices,
            Map<String, IndexInfo> targetIndices) {
        LOG.info("evalNamesOfDifferentIndices sourceIndices=..., targetIndices=...");

        Set<String> result = new HashSet<>();
        // Map<sourceIndexName, targetIndexName>
        Map<String, String> sameIndices = getIndicesThatExistOnBothSystems(sourceIndices, targetIndices);
        for (String sourceIndexName : sameIndices.keySet()) {
            String targetIndexName = sameIndices.get(sourceIndexName);
            IndexInfo sourceIndexInfo = sourceIndices.get(sourceIndexName);
            IndexInfo targetIndexInfo = targetIndices.get(targetIndexName);
            // Only document counts are compared. In the orders example, 120 docs on the source and
            // 118 on the target put "orders-v1" into the result.
            if (sourceIndexInfo.getDocsCount() != targetIndexInfo.getDocsCount()) {
                result.add(sourceIndexName);
            }
        }
        return result;
    }

    /**
     * Returns the names of indices that exist on the source AND on the target.
     */
    private Map<String, String> getIndicesThatExistOnBothSystems(Map<String, IndexInfo> sourceIndices,
                                                                 Map<String, IndexInfo> targetIndices) {
        Map<String, String> result = new HashMap<>();
        for (String sourceIndexName : sourceIndices.keySet()) {
            if (targetIndices.containsKey(sourceIndexName)) {
                // the source index name exist on the target, so it is not missing on the target
                result.put(sourceIndexName, sourceIndexName);
                continue;
            }
            IndexInfo sourceIndexInfo = sourceIndices.get(sourceIndexName);
            // When different aliases lead to different target indices, each later match overwrites
            // the earlier one, so a source index is paired with at most one target.
            for (String sourceAlias : sourceIndexInfo.getAliases()) {
                String targetIndexName = getIndexNameForAlias(sourceAlias, targetIndices);
                if (targetIndexName != null) {
                    result.put(sourceIndexName, targetIndexName);
                }
            }
        }
        return result;
    }

    /**
     * Builds a new map and leaves the caller's map unchanged. An index is kept only if it is not
     * hidden, is in state "open" and is BPC-conform.
     */
    private Map<String, IndexInfo> filterDeployableIndices(Map<String, IndexInfo> indices) {
        Map<String, IndexInfo> result = new HashMap<>();
        for (String indexName : indices.keySet()) {
            IndexInfo indexInfo = indices.get(indexName);
            if (indexInfo.isHidden() || !indexInfo.isInState("open")
                    || !indexInfo.isBpcConform()) {
                continue;
            }
            result.put(indexName, indexInfo);
        }
        return result;
    }
}
