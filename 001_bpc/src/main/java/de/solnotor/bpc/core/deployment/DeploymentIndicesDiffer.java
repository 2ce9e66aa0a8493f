/*
 * Compares two maps from index name to IndexInfo, a source and a target, after both are narrowed
 * to open, non-hidden indices that report isBpcConform. An index on one side counts as present on
 * the other when the other side has the same name, or when one of its aliases is also an alias of
 * some index there. getIndicesDiff uses this name-or-alias match to report names missing on each
 * side and names whose document counts differ.
 */
package de.solnotor.bpc.core.deployment;

import de.solnotor.bpc.api.opensearch.IndexInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeploymentIndicesDiffer {

  private static final Logger LOGGER = LogManager.getLogger(DeploymentIndicesDiffer.class);

  /**
   * Hold only the filtered indices, and the getters return these filtered maps rather than the
   * ones passed in.
   */
  private final Map<String, IndexInfo> sourceIndices;
  private final Map<String, IndexInfo> targetIndices;

  public DeploymentIndicesDiffer(Map<String, IndexInfo> sourceIndices,
                                 Map<String, IndexInfo> targetIndices) {

    // Filtering is done once here, so every comparison and both getters see only deployable
    // indices.
    this.sourceIndices = filterDeployableIndices(sourceIndices);
    this.targetIndices = filterDeployableIndices(targetIndices);
  }

  public Map<String, IndexInfo> getSourceIndices() {
    return sourceIndices;
  }

  public Map<String, IndexInfo> getTargetIndices() {
    return targetIndices;
  }

  /**
   * Uses Map.equals, so every name must match and each pair of IndexInfo values must be equal
   * under IndexInfo's own equals.
   */
  public boolean isSourceAndTargetEqual() {
    LOGGER.info("isSourceAndTargetEqual");
    return sourceIndices.equals(targetIndices);
  }

  /**
   * Returns an empty map when the filtered sides are equal; otherwise all three keys are present.
   * Example: source {a, b} and target {a, c} with no aliases give missingIndicesOnTarget {b} and
   * missingIndicesOnSource {c}; differentIndices holds {a} only if the document counts of a
   * differ.
   */
  public Map<String, Object> getIndicesDiff() {
    LOGGER.info("getIndicesDiff");
    Map<String, Object> result = new HashMap<>();
    if (!isSourceAndTargetEqual()) {
      result.put("missingIndicesOnTarget", evalNamesOfMissingIndices(sourceIndices, targetIndices));
      // Swapping the arguments reports target names that have no counterpart on the source.
      result.put("missingIndicesOnSource", evalNamesOfMissingIndices(targetIndices, sourceIndices));
      result.put("differentIndices", evalNamesOfDifferentIndices(sourceIndices, targetIndices));
    }
    return result;
  }

  /**
   * Collects the names of the source indices that exist on the target neither by name nor by one of their aliases.
   */
  private Set<String> evalNamesOfMissingIndices(Map<String, IndexInfo> sourceIndices,
                                                Map<String, IndexInfo> targetIndices) {
    LOGGER.info("evalNamesOfMissingIndices sourceIndices=..., targetIndices=...");
    Set<String> result = new HashSet<>();

    for (String sourceIndexName : sourceIndices.keySet()) {
      if (!targetIndices.containsKey(sourceIndexName)) {

        IndexInfo sourceIndexInfo = sourceIndices.get(sourceIndexName);
        // The name is added when none of its aliases has a match on the target. An index
        // without aliases is therefore reported when its name is absent.
        boolean foundByAlias = false;
        // Example: source "x-v2" with alias "x" is not reported when target "x-v1" also lists
        // alias "x", even though the names differ.
        for (String sourceAlias : sourceIndexInfo.getAliases()) {
          String targetIndexName = getIndexNameForAlias(sourceAlias, targetIndices);
          if (targetIndexName != null) {
            foundByAlias = true;
          }
        }
        if (!foundByAlias) {
          result.add(sourceIndexName);
        }
      }
    }

    return result;
  }

  /**
   * Returns the first target index, in the map's iteration order, that lists the alias; null when
   * none does or when either argument is null. It matches alias to alias, never alias to index
   * name.
   */
  private String getIndexNameForAlias(String sourceAlias, Map<String, IndexInfo> targetIndices) {
    if (sourceAlias != null && targetIndices != null) {
      for (String targetIndexName : targetIndices.keySet()) {
        IndexInfo targetIndexInfo = targetIndices.get(targetIndexName);

        for (String targetAlias : targetIndexInfo.getAliases()) {
          if (targetAlias.equals(sourceAlias)) {
            return targetIndexName;
          }
        }
      }
    }
    return null;
  }

  private Set<String> evalNamesOfDifferentIndices(Map<String, IndexInfo> sourceIndices,
                                                  Map<String, IndexInfo> targetIndices) {
    LOGGER.info("evalNamesOfDifferentIndices sourceIndices=..., targetIndices=...");
    Set<String> result = new HashSet<>();

    Map<String, String> sameIndices = getIndicesThatExistOnBothSystems(sourceIndices, targetIndices);
    for (String sourceIndexName : sameIndices.keySet()) {
      String targetIndexName = sameIndices.get(sourceIndexName);

      IndexInfo sourceIndexInfo = sourceIndices.get(sourceIndexName);
      IndexInfo targetIndexInfo = targetIndices.get(targetIndexName);
      // Only document counts are compared, so other differences in IndexInfo do not put an index
      // in this set.
      if (sourceIndexInfo.getDocsCount() != targetIndexInfo.getDocsCount()) {
        result.add(sourceIndexName);
      }
    }

    return result;
  }

  /**
   * Maps each source name to its target counterpart: the same name when present, otherwise the
   * index found through an alias. When several aliases match, the last one checked wins.
   */
  private Map<String, String> getIndicesThatExistOnBothSystems(Map<String, IndexInfo> sourceIndices,
                                                               Map<String, IndexInfo> targetIndices) {
    Map<String, String> result = new HashMap<>();
    for (String sourceIndexName : sourceIndices.keySet()) {
      if (targetIndices.containsKey(sourceIndexName)) {
        result.put(sourceIndexName, sourceIndexName);

      } else {

        IndexInfo sourceIndexInfo = sourceIndices.get(sourceIndexName);
        for (String sourceAlias : sourceIndexInfo.getAliases()) {
          String targetIndexName = getIndexNameForAlias(sourceAlias, targetIndices);
          if (targetIndexName != null) {
            result.put(sourceIndexName, targetIndexName);
          }
        }
      }
    }
    return result;
  }

  private Map<String, IndexInfo> filterDeployableIndices(Map<String, IndexInfo> indices) {
    Map<String, IndexInfo> result = new HashMap<>();

    for (String indexName : indices.keySet()) {
      final IndexInfo indexInfo = indices.get(indexName);
      // All three checks must pass; a closed or hidden index is dropped and so never shows up as
      // missing or different.
      if (!indexInfo.isHidden() &&
          indexInfo.isInState("open") &&
          indexInfo.isBpcConform()) {

        result.put(indexName, indexInfo);
      }
    }

    return result;
  }

}
