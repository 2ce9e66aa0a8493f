/*
 * Immutable JSON body naming a backend connection and a bucket, together with read and write
 * ItemRestriction values; each component is bound to the JSON key of the same name.
 */
package de.solnotor.bpc.api.filestorage;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.solnotor.bpc.api.ItemRestriction;

public record FileStorageSyncDto(
        @JsonProperty("backendConnectionId") String backendConnectionId,
        @JsonProperty("bucket") String bucket,
        @JsonProperty("readRestriction") ItemRestriction readRestriction,
        @JsonProperty("writeRestriction") ItemRestriction writeRestriction
) {
}
