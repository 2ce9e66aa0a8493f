/*
 * Immutable JSON result holding a total synced count and string-keyed long counts under
 * bucketResults.
 */
package de.solnotor.bpc.api.filestorage;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public record FileStorageSyncResultDto(
        @JsonProperty("totalSyncedCount") long totalSyncedCount,
        @JsonProperty("bucketResults") Map<String, Long> bucketResults
) {
}
