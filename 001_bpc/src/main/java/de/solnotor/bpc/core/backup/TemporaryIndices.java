package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Represents a set of temporary OpenSearch indices that can be created from backup snapshots.
 * This class allows easy creation and management of temporary indices using a common prefix.
 */
public class TemporaryIndices implements Iterable<String> {

	private static final Logger LOGGER = LogManager.getLogger(SnapshotIndexModelVersionManager.class);

	private final OpenSearchService oss;

	private final Map<String, String> tmpIndexNames;

	private final String prefix;

	/**
	 * The counter is shared by all instances and advanced under the class lock, so instances
	 * created concurrently get distinct prefixes.
	 */
	private static long prefixCounter = 0;

	private String existingIndexName;

	TemporaryIndices(OpenSearchService oss, List<String> indices) {
		this.oss = oss;
		// Prefix example: the third instance maps index "orders" to
		// "tmp_backup_restore_index_3_orders".
		prefix = "tmp_backup_restore_index_" + getNextPrefixCounter() + "_";
		tmpIndexNames = createTmpIndexNames(indices); // This method must be called after the determination of the prefix variable.
	}

	private synchronized static long getNextPrefixCounter() {
		// The counter wraps back to 0 before incrementing, so the returned values stay between 1
		// and Long.MAX_VALUE and never overflow.
		if (prefixCounter == Long.MAX_VALUE) {
			prefixCounter = 0;
		}
		return ++prefixCounter;
	}

	String getPrefix() {
		return prefix;
	}

	private String createTmpIndexName(String indexName) {
		return prefix + indexName;
	}

	/**
	 * A null list yields an empty map, and duplicate index names collapse into one entry.
	 */
	private Map<String, String> createTmpIndexNames(List<String> indices) {
		final Map<String, String> result = new HashMap<>();
		if (indices != null) {
			for (String index : indices) {
				result.put(index, createTmpIndexName(index));
			}
		}
		return result;
	}

	/**
	 * Returns an iterator over the names of the temporary indices.
	 *
	 * @return an iterator over the names of the temporary indices
	 */
	@Override
	@NotNull
	public Iterator<String> iterator() {
		// The iteration order is HashMap order, not the order of the input list.
		return tmpIndexNames.values().iterator();
	}

	/**
	 * Returns the number of temporary indices.
	 *
	 * @return the number of temporary indices
	 */
	int size() {
		return tmpIndexNames.size();
	}

	/**
	 * Retrieves the name of the temporary index associated with a regular index.
	 *
	 * @param indexName the name of the regular index
	 * @return the corresponding temporary index name, or null if not found
	 */
	String getTmpIndexName(String indexName) {
		return tmpIndexNames.get(indexName);
	}

	/**
	 * Retrieves the original index name associated with a temporary index.
	 *
	 * @param temporaryIndexName the name of the temporary index
	 * @return the corresponding regular index name, or null if not found
	 */
	String getIndexName(String temporaryIndexName) {
		for (var indexAndTmpIndexNames : tmpIndexNames.entrySet()) {
			final String indexName = indexAndTmpIndexNames.getKey();
			final String tmpIndexName = indexAndTmpIndexNames.getValue();
			if (tmpIndexName.equals(temporaryIndexName)) {
				return indexName;
			}
		}
		return null;
	}

	/**
	 * Checks if at least one of the temporary indices exists in OpenSearch.
	 *
	 * @return true if at least one temporary index exists, false otherwise
	 * @throws OpenSearchRelatedException if there is an issue checking for indices
	 */
	boolean existsAtLeastOneOfThem() throws OpenSearchRelatedException {
		LOGGER.info("existsAtLeastOneOfThem");
		for (String tmpIndexName : tmpIndexNames.values()) {
			if (oss.existsIndex(tmpIndexName)) {
				// Only this method sets the field, to the first temporary index found. Before a
				// true result it stays null, and later calls do not clear it.
				existingIndexName = tmpIndexName;
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the name of one existing temporary index (if any).
	 *
	 * @return the name of one existing temporary index, or null if none exist
	 */
	String getNameOfExistingTmpIndex() {
		return existingIndexName;
	}

	/**
	 * Deletes all temporary indices from OpenSearch.
	 */
	void deleteAll() {
		LOGGER.info("deleteAll");
		for (String tmpIndexName : tmpIndexNames.values()) {
			try {
				oss.deleteIndex(tmpIndexName);
			} catch (Throwable ex) {
				LOGGER.error("Failed to delete the temporary index: " + tmpIndexName, ex);
			}
		}
	}

}
