package de.solnotor.bpc.core.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * tracks for which attachment indices (aliases)
 * we already ensured that the "attachments" pipeline exists.
 */
class AttachmentsPipelineExistenceCache {

    /**
     * Entries older than this count as unknown, but they are never removed from the map.
     */
    private final long ttlMillis;

    /**
     * Allow concurrent access to the cache.
     */
    private final Map<String, Long> confirmedAtMillisByIndexAlias = new ConcurrentHashMap<>();

    AttachmentsPipelineExistenceCache(long ttlMillis) {
        this.ttlMillis = ttlMillis;
    }

    /**
     * If we have recently confirmed that the pipeline exists for the given index alias,
     * we can safely skip the check to reduce overhead.
     */
    boolean isKnownToExist(String indexAlias) {
        Long confirmedAtMillis = confirmedAtMillisByIndexAlias.get(indexAlias);
        if (confirmedAtMillis == null) {
            return false;
        }
        // The comparison is strict. With ttlMillis 60000, a confirmation made 59999 ms ago is
        // still valid and one made 60000 ms ago is not; a ttl of 0 or less never reports an alias
        // as known.
        return System.currentTimeMillis() - confirmedAtMillis < ttlMillis;
    }

    /**
     * Marks that we have confirmed that the pipeline exists for the given index alias.
     * This avoids repeated checks for the same alias in a short period of time, reducing overhead.
     */
    void markExisting(String indexAlias) {
        confirmedAtMillisByIndexAlias.put(indexAlias, System.currentTimeMillis());
    }

    /**
     * Invalidates the cache entry for the given index alias, e.g., if we learned
     * that the pipeline was removed on the cluster.
     */
    void invalidate(String indexAlias) {
        // Removing the entry makes the next isKnownToExist return false whatever its age.
        confirmedAtMillisByIndexAlias.remove(indexAlias);
    }
}
